package com.dramedex.spamrep.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dramedex.spamrep.net.AsyncRequest.Response;
import com.dramedex.spamrep.net.AsyncRequest.Response.Status;
import com.dramedex.spamrep.util.Util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the network jobs: server answers, MMS encoding and the phone and hex helpers. */
@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {
    private static Response answer(int code, String body) throws Exception {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, "");
        if (body != null) {
            response.setEntity(new StringEntity(body));
        }
        return new Response(response);
    }

    @Test
    public void statusComesFromTheHttpCodeAndTheBody() throws Exception {
        Response ok = answer(200, "{\"t\":\"res\",\"r\":\"OK\",\"tok\":\"abc\",\"after\":1700000000}");
        assertEquals(Status.OK, ok.getStatus());
        assertEquals("abc", ok.getToken());
        assertEquals(1700000000L, (long) ok.getRetryAfter());
        assertEquals(Status.UNREG, answer(200, "{\"t\":\"res\",\"r\":\"UNREG\"}").getStatus());
        assertEquals(Status.TEMPFAIL, answer(200, "{\"t\":\"res\",\"r\":\"TEMPFAIL\"}").getStatus());
        assertEquals(Status.NONE, answer(200, "{\"t\":\"res\",\"r\":\"MAYBE\"}").getStatus());
        assertEquals(Status.ERR, answer(200, "{\"t\":\"ack\"}").getStatus());
        assertEquals(Status.ERR, answer(200, "{\"r\":\"OK\"}").getStatus());
        Response text = answer(200, "42");
        assertEquals(Status.OK, text.getStatus());
        assertEquals("42", text.getBody());

        assertEquals(Status.BADREQUEST, answer(404, null).getStatus());
        assertEquals(Status.TEMPFAIL, answer(503, null).getStatus());
        assertEquals(Status.HTTPERR, answer(302, null).getStatus());
        assertEquals(Status.HTTPERR, new Response(null).getStatus());
    }

    @Test
    public void aShortBodyIsNotRead() {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "");
        BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(new ByteArrayInputStream("{\"t\":".getBytes()));
        entity.setContentLength(40);
        response.setEntity(entity);

        Response result = new Response(response);
        assertEquals(Status.OK, result.getStatus());
        assertNull(result.getBody());
    }

    @Test
    public void mmsMessageIsAnEncodedSendRequest() {
        MmsMessageBuilder builder = new MmsMessageBuilder("15551234567", "5556", "tx-1");
        builder.setSubject("Statistics ver 1");
        String json = "{\"t\":\"stat_rep\"}";
        builder.addText(json);

        String pdu = new String(builder.encode(), StandardCharsets.ISO_8859_1);
        // m-send-req, transaction id, MMS version 1.0 come first
        assertTrue(pdu.startsWith("\u008c\u0080\u0098tx-1\u0000\u008d\u0090"));
        assertTrue(pdu.contains("\u0089\u0018\u0080+15551234567/TYPE=PLMN\u0000"));
        assertTrue(pdu.contains("\u00975556/TYPE=PLMN\u0000"));
        assertTrue(pdu.contains("\u0096Statistics ver 1\u0000"));
        // Content-Type multipart/mixed, then one part: 1 header byte, the text's length, text/plain
        assertTrue(pdu.endsWith("\u0084\u00a3\u0001\u0001" + (char) json.length() + "\u0083" + json));
    }

    @Test
    public void phoneNumbersKeepDigitsFromTheFirstNonZero() {
        assertEquals("1020555", Util.stripPhone("+1 (020) 555"));
        assertEquals("4412", Util.stripPhone("00 44 12"));
        assertEquals("", Util.stripPhone("+00-0"));
    }

    @Test
    public void hexRoundTrips() {
        byte[] bytes = {0x0a, (byte) 0xff, 0};
        assertEquals("0aff00", Util.toHexString(bytes));
        assertArrayEquals(bytes, Util.fromHexString("0AFF00"));
        try {
            Util.fromHexString("abc");
            throw new AssertionError("odd length accepted");
        } catch (IllegalArgumentException expected) {
            // an odd number of characters is refused
        }
    }
}
