/*
 * Stand-in for net.sourceforge.jmmslib, which no package registry serves: only the members that
 * com.dramedex.spamrep.net.MmsMessageBuilder calls. One part of a multipart MMS body.
 */
package net.sourceforge.jmmslib;

public class MmsPart {
    String contentType;
    byte[] content = new byte[0];

    public void setPartContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setPartContent(byte[] content) {
        this.content = content;
    }
}
