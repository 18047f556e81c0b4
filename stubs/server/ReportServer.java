/*
 * Stand-in for the reporting backend and the carrier's MMSC, which can't be had here. Listens on
 * 127.0.0.1 only:
 *   java stubs/server/ReportServer.java PORT CONFIG_JSON
 * - POST of a JSON request (reg_req, spam_rep, stat_rep): recorded and answered
 *   {"t":"res","r":"OK"}; reg_req also gets "tok", a digest of its dev_id and reg_ts. Any other
 *   body gets 400.
 * - GET <any path>srl.txt: the "srl" of CONFIG_JSON; GET <any path><srl>.config: CONFIG_JSON's
 *   bytes as hex text. The file is read at each request.
 * - POST of application/vnd.wap.mms-message (the MMSC): the m-send-req is decoded and its
 *   text/plain part handled as the JSON request above.
 */
package com.dramedex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReportServer {
    private static final List<String> TYPES = Arrays.asList("reg_req", "spam_rep", "stat_rep");

    private final HttpServer server;
    private final Path config;
    /** Every request handled, in order of arrival, as its JSON fields. */
    public final List<Map<String, Object>> requests = Collections.synchronizedList(new ArrayList<>());

    public ReportServer(int port, Path config) throws IOException {
        this.config = config;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ReportServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Listening on http://127.0.0.1:" + args[0] + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                String path = exchange.getRequestURI().getPath();
                String name = path.substring(path.lastIndexOf('/') + 1);
                byte[] file = Files.readAllBytes(config);
                String serial = String.valueOf(asMap(new Json(new String(file, StandardCharsets.UTF_8)).parse()).get("srl"));
                System.out.println("GET " + path);
                if (name.equals("srl.txt")) {
                    answer = serial;
                } else if (name.equals(serial + ".config")) {
                    answer = hex(file);
                } else {
                    code = 404;
                    answer = "";
                }
            } else {
                byte[] body = exchange.getRequestBody().readAllBytes();
                boolean mms = "application/vnd.wap.mms-message".equals(exchange.getRequestHeaders().getFirst("Content-Type"));
                answer = request(mms ? new MmsPdu(body).textPart() : new String(body, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.out.println("Bad request: " + e);
            code = 400;
            answer = "";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String request(String text) throws Exception {
        Map<String, Object> r = asMap(new Json(text).parse());
        Object type = r.get("t");
        if (!TYPES.contains(type) || !(r.get("uuid") instanceof String)) {
            throw new IllegalArgumentException("not a request: " + type);
        }
        String answer = "{\"t\":\"res\",\"r\":\"OK\"";
        String fields;
        if (type.equals("reg_req")) {
            String token = hex(MessageDigest.getInstance("SHA-1")
                    .digest((r.get("dev_id") + ":" + r.get("reg_ts")).getBytes(StandardCharsets.UTF_8)));
            answer += ",\"tok\":\"" + token + "\"";
            fields = "dev_id=" + r.get("dev_id") + " rep_adr=" + r.get("rep_adr") + " tok=" + token;
        } else if (type.equals("spam_rep")) {
            fields = "msg_type=" + r.get("msg_type") + " asrt=" + r.get("asrt") + " snd_adr=" + r.get("snd_adr");
        } else {
            fields = "spam_ok=" + r.get("spam_ok") + " legit_ok=" + r.get("legit_ok")
                    + " spam_fail=" + r.get("spam_fail") + " legit_fail=" + r.get("legit_fail");
        }
        requests.add(r);
        System.out.println(type + " " + r.get("uuid") + " " + fields);
        return answer + "}";
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("not a JSON object");
        }
        return (Map<String, Object>) value;
    }

    /** A JSON text read into maps, lists, strings, numbers, booleans and null. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object parse() {
            Object value = value();
            space();
            if (i != s.length()) {
                throw new IllegalArgumentException("trailing text at " + i);
            }
            return value;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private void expect(char c) {
            space();
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
            }
        }

        private Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                i++;
                boolean object = c == '{';
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                space();
                if (s.charAt(i) == (object ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        if (object) {
                            space();
                            String key = string();
                            expect(':');
                            map.put(key, value());
                        } else {
                            list.add(value());
                        }
                        space();
                    } while (s.charAt(i++) == ',');
                    if (s.charAt(i - 1) != (object ? '}' : ']')) {
                        throw new IllegalArgumentException("unclosed at " + (i - 1));
                    }
                }
                return object ? map : list;
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && "+-.0123456789eEtrufalsn".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String word = s.substring(start, i);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default: return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
            }
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            char c;
            while ((c = s.charAt(i++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n': b.append('\n'); break;
                        case 'r': b.append('\r'); break;
                        case 't': b.append('\t'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(c);
                    }
                } else {
                    b.append(c);
                }
            }
            return b.toString();
        }
    }

    /** An MMS PDU (OMA MMS encapsulation over WSP): headers up to Content-Type, then a multipart body. */
    private static final class MmsPdu {
        private final byte[] pdu;
        private int pos;

        MmsPdu(byte[] pdu) {
            this.pdu = pdu;
        }

        String textPart() {
            int field;
            do {
                field = next();
                if (field < 0x80) {
                    pos--;
                    skipValue(); // application header: its name, then its value
                }
                skipValue();
            } while (field != 0x84);
            long parts = uintvar();
            for (long n = 0; n < parts; n++) {
                int headers = (int) uintvar();
                int length = (int) uintvar();
                int start = pos;
                String type = contentType();
                pos = start + headers;
                if (type.equals("text/plain")) {
                    return new String(pdu, pos, length, StandardCharsets.UTF_8);
                }
                pos += length;
            }
            throw new IllegalArgumentException("no text/plain part");
        }

        private int next() {
            return pdu[pos++] & 0xFF;
        }

        private long uintvar() {
            long value = 0;
            int b;
            do {
                b = next();
                value = value << 7 | b & 0x7F;
            } while ((b & 0x80) != 0);
            return value;
        }

        private String text() {
            int start = pos;
            while (pdu[pos] != 0) {
                pos++;
            }
            return new String(pdu, start, pos++ - start, StandardCharsets.UTF_8);
        }

        /** Skips one WSP value: value-length data, text, or a one-byte short integer. */
        private void skipValue() {
            int b = pdu[pos] & 0xFF;
            if (b < 31) {
                pos += 1 + b;
            } else if (b == 31) {
                pos++;
                pos += (int) uintvar();
            } else if (b < 128) {
                text();
            } else {
                pos++;
            }
        }

        private String contentType() {
            int b = pdu[pos] & 0xFF;
            if (b <= 31) { // value-length general form: the media type comes first
                pos++;
                if (b == 31) {
                    uintvar();
                }
                b = pdu[pos] & 0xFF;
            }
            if (b >= 0x80) {
                pos++;
                return b == 0x83 ? "text/plain" : "well-known " + (b & 0x7F);
            }
            return text();
        }
    }
}
