/*
 * Stand-in for net.sourceforge.jmmslib, which no package registry serves: only the members that
 * com.dramedex.spamrep.net.MmsMessageBuilder calls. The header values of an MMS message
 * (OMA MMS encapsulation); null means not set.
 */
package net.sourceforge.jmmslib;

import java.util.ArrayList;
import java.util.List;

public class MmsMessage {
    String messageType;
    String transactionId;
    String version;
    Long date;
    String from;
    List<String> to = new ArrayList<String>();
    String subject;
    String messageClass;
    String priority;
    String senderVisibility;
    Boolean deliveryReport;
    Boolean readReport;
    String contentType;
    List<MmsPart> parts = new ArrayList<MmsPart>();

    public void setMessageType(String type) {
        messageType = type;
    }

    public void setTransactionID(String id) {
        transactionId = id;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setMessageDate(long millis) {
        date = millis;
    }

    public void setMessageSender(String address, String type) {
        from = address + type;
    }

    public void addMessageReceiver(String address, String type) {
        to.add(address + type);
    }

    public void setMessageSubject(String subject) {
        this.subject = subject;
    }

    public void setMessageClass(String messageClass) {
        this.messageClass = messageClass;
    }

    public void setMessagePriority(String priority) {
        this.priority = priority;
    }

    public void setSenderVisibility(String visibility) {
        senderVisibility = visibility;
    }

    public void setDeliveryReport(boolean report) {
        deliveryReport = report;
    }

    public void setReadReply(boolean report) {
        readReport = report;
    }

    public void setMessageContentType(String contentType) {
        this.contentType = contentType;
    }

    public void addPart(MmsPart part) {
        parts.add(part);
    }
}
