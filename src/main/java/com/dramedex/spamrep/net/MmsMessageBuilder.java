/*
 * Builds an MMS send request (m-send-req) with jmmslib: the constructor fills the headers,
 * setSubject and addText add content, and encode turns the message into the bytes that are posted
 * to the MMSC.
 */
package com.dramedex.spamrep.net;

import net.sourceforge.jmmslib.MmsEncoder;
import net.sourceforge.jmmslib.MmsMessage;
import net.sourceforge.jmmslib.MmsPart;

public final class MmsMessageBuilder {

    MmsMessage message = null;

    /**
     * Any exception while setting headers is dropped, leaving the message with only the headers
     * set before it.
     */
    MmsMessageBuilder(String sender, String receiver, String id) { 
        message = new MmsMessage();

        try {
            // Phone numbers get a leading plus, so 15550100 becomes +15550100; an address
            // containing @ or already starting with + is kept as it is.
            if (sender.contains("@") == false && sender.startsWith("+") == false) {
                sender = "+" + sender;
            }

            message.setMessageSender(sender, "/TYPE=PLMN");
            message.addMessageReceiver(receiver,"/TYPE=PLMN"); 

            message.setTransactionID(id);
            message.setMessageDate(System.currentTimeMillis()); 
            message.setMessageContentType("application/vnd.wap.multipart.mixed");
            message.setMessageType("m-send-req");
            message.setVersion("1.0");
            message.setDeliveryReport(true);
            message.setReadReply(false);
            message.setSenderVisibility("Show");
            message.setMessageClass("Personal");
            message.setMessagePriority("Normal");

        } catch (Exception e) {

        }
    }   

    public final void setSubject(String subject) {
        message.setMessageSubject(subject);
    }

    public final void addText(String text) {
        // Each call adds one text/plain part, and the text is encoded with the platform default
        // charset.
        MmsPart alternativePart = new MmsPart();
        try {
            alternativePart.setPartContent(text.getBytes());
            alternativePart.setPartContentType("text/plain");
            
            message.addPart(alternativePart);
        } catch (Exception e) {
        }   
    }

    public final byte[] encode() {
        byte[] result = null;
        MmsEncoder encoder = new MmsEncoder(message);
        
        // Returns null when encoding throws, because the exception is dropped.
        try {
            result = encoder.encodeMessage();
        } catch (Exception e) {
            
        }
        
        return result;
    }

}
