/*
 * Stand-in for net.sourceforge.jmmslib, which no package registry serves: only the members that
 * com.dramedex.spamrep.net.MmsMessageBuilder calls. Encodes an MmsMessage as a binary PDU
 * (OMA MMS encapsulation over WSP): each header that was set, Content-Type last, then the
 * multipart body with each part's content type and bytes.
 */
package net.sourceforge.jmmslib;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class MmsEncoder {
    private static final List<String> MESSAGE_TYPES = Arrays.asList("m-send-req", "m-send-conf",
            "m-notification-ind", "m-notifyresp-ind", "m-retrieve-conf", "m-acknowledge-ind",
            "m-delivery-ind");
    private static final List<String> CLASSES = Arrays.asList("Personal", "Advertisement",
            "Informational", "Auto");
    private static final List<String> PRIORITIES = Arrays.asList("Low", "Normal", "High");
    private static final List<String> VISIBILITIES = Arrays.asList("Hide", "Show");
    /** The first well-known content types, by their WSP code. */
    private static final List<String> CONTENT_TYPES = Arrays.asList("*/*", "text/*",
            "text/html", "text/plain");
    private static final int MULTIPART_MIXED = 0x23;
    private static final int MULTIPART_RELATED = 0x33;

    private final MmsMessage message;
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    public MmsEncoder(MmsMessage message) {
        this.message = message;
    }

    public byte[] encodeMessage() {
        out.reset();
        final MmsMessage m = message;
        token(0x8C, MESSAGE_TYPES, m.messageType);
        if (m.transactionId != null) {
            out.write(0x98);
            text(m.transactionId);
        }
        if (m.version != null) {
            String[] v = m.version.split("\\.");
            out.write(0x8D);
            out.write(0x80 | Integer.parseInt(v[0]) << 4 | (v.length > 1 ? Integer.parseInt(v[1]) : 0));
        }
        if (m.date != null) {
            out.write(0x85);
            longInteger(m.date / 1000);
        }
        if (m.from != null) {
            byte[] address = encoded(() -> text(m.from));
            out.write(0x89);
            valueLength(address.length + 1);
            out.write(0x80); // address-present token
            out.write(address, 0, address.length);
        }
        for (String to : m.to) {
            out.write(0x97);
            text(to);
        }
        if (m.subject != null) {
            out.write(0x96);
            text(m.subject);
        }
        token(0x8A, CLASSES, m.messageClass);
        token(0x8F, PRIORITIES, m.priority);
        token(0x94, VISIBILITIES, m.senderVisibility);
        if (m.deliveryReport != null) {
            out.write(0x86);
            out.write(m.deliveryReport ? 0x80 : 0x81);
        }
        if (m.readReport != null) {
            out.write(0x90);
            out.write(m.readReport ? 0x80 : 0x81);
        }
        out.write(0x84);
        contentType(m.contentType);
        uintvar(m.parts.size());
        for (MmsPart part : m.parts) {
            byte[] headers = encoded(() -> contentType(part.contentType));
            uintvar(headers.length);
            uintvar(part.content.length);
            out.write(headers, 0, headers.length);
            out.write(part.content, 0, part.content.length);
        }
        return out.toByteArray();
    }

    /** The bytes that writer puts out, kept apart from the message so far. */
    private byte[] encoded(Runnable writer) {
        ByteArrayOutputStream message = out;
        out = new ByteArrayOutputStream();
        writer.run();
        byte[] result = out.toByteArray();
        out = message;
        return result;
    }

    private void contentType(String type) {
        int code = CONTENT_TYPES.indexOf(type);
        if ("application/vnd.wap.multipart.mixed".equals(type)) {
            code = MULTIPART_MIXED;
        } else if ("application/vnd.wap.multipart.related".equals(type)) {
            code = MULTIPART_RELATED;
        }
        if (code >= 0) {
            out.write(0x80 | code);
        } else {
            text(type == null ? "*/*" : type);
        }
    }

    private void token(int field, List<String> values, String value) {
        if (value != null) {
            int index = values.indexOf(value);
            if (index < 0) {
                throw new IllegalArgumentException("Unknown value " + value);
            }
            out.write(field);
            out.write(0x80 + index);
        }
    }

    private void text(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0 && (bytes[0] & 0x80) != 0) {
            out.write(0x7F); // quote
        }
        out.write(bytes, 0, bytes.length);
        out.write(0);
    }

    private void longInteger(long value) {
        int length = 1;
        while (length < 8 && (value >>> (8 * length)) != 0) {
            length++;
        }
        out.write(length);
        for (int i = length - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)) & 0xFF);
        }
    }

    private void valueLength(int length) {
        if (length <= 30) {
            out.write(length);
        } else {
            out.write(31);
            uintvar(length);
        }
    }

    private void uintvar(long value) {
        int shift = 0;
        while ((value >>> (shift + 7)) != 0) {
            shift += 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | (int) (value >>> shift) & 0x7F);
        }
        out.write((int) value & 0x7F);
    }
}
