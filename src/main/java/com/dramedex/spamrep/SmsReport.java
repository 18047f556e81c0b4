/*
 * Extends MessageReport with setters that fill the inherited report fields one value at a time,
 * plus delivery tracking. markSent and markFailed each count an attempt and stamp the current time
 * in attempts and sentTime.
 */
package com.dramedex.spamrep;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an SMS report.
 */
public final class SmsReport extends MessageReport {
    private Long sentTime = Long.valueOf(0L); // Time (in UTC ms) of last Abuse Network I/O attempt.
    private Integer attempts = 0; // Number of attempts to send this Abuse Report to the Abusnet.

    /**
     * Builds an SMS spam report with null content, then resets the send state to not sent, no
     * error and no report time.
     */
    public SmsReport() {
        super(MsgType.SMS, AbuseType.SPAM, null, null, null, null);

        // Initialize the report to an initial state.
        mSent = false;
        mLastErr = 0;
        mReportTime = null;
    }
    
    public SmsReport(MessageReport rep) {
        super(rep);
    }

    /**
     * The short is narrowed to a byte before conversion, so values outside -128..127 wrap. For
     * example, 300 becomes 44.
     */
    public void setMsgType(short msgType) {
        mMsgType = mMsgType.convert(Byte.valueOf((byte) msgType));
    }
    
    public void setAbuseType(short a) {
        mAbuse = mAbuse.convert(Byte.valueOf((byte) a));
    }

    public void setSender(String sender_) {
        mSender = sender_;
    }

    public void setSca(String sca_) {
        mSCA = sca_;
    }
    
    /**
     * A null or empty body leaves the previous mBody in place. Malformed JSON sets mJSON to null,
     * dropping any earlier object, and setJSONBody runs only after a successful parse.
     */
    public void setBodyAndJson(String body_, String json_) {
        if (body_ != null && body_.length() != 0)
            mBody = body_;
        if (json_ != null && json_.length() != 0) {
            try {
                mJSON = new JSONObject(json_);
                setJSONBody();
            }
            catch (JSONException e) {
                mJSON = null;
            }
        }
    }

    public String getBody() {
        return mBody;
    }

    public AbuseType getAbuse() {
        return mAbuse;
    }

    public JSONObject getJson() {
        return mJSON;
    }
    
    public boolean hasJson() {
        if (mJSON != null) return true;
        return false;
    }

    public void setTimestamp(Long ts) {
        mTimestamp = ts;
    }
    
    /**
     * UUID.fromString throws IllegalArgumentException for text that is not in UUID form.
     */
    public void setUuid(String uu) {
        mUUID = UUID.fromString(uu);
    }

    /**
     * Any nonzero value counts as sent. A null argument throws on unboxing.
     */
    public void setSent(Short s) {
        mSent = (s.shortValue() != 0);
    }

    public void setLastErr(int e) {
        mLastErr = e;
    }

    public void setReportTime(Long rt) {
        mReportTime = rt;
    }

    public void setAttempts(Integer a) {
        attempts = a;
    }

    public void setSentTime(Long s) {
        sentTime = s;
    }

    public byte getMsgTypeCode() {
        return mMsgType.convert();
    }

    public byte getAbuseCode() {
        return mAbuse.convert();
    }

    /**
     * Unboxes sentTime, so a null passed to setSentTime makes this call throw.
     */
    public long getSentTime() {
        return sentTime;
    }

    public int getLastErr() {
        return mLastErr;
    }
    
    public int getAttempts() {
        return attempts;
    }
    
    /**
     * Shares its counting with markFailed: both add one to attempts and set sentTime to now. They
     * differ only in mSent and mLastErr.
     */
    public void markSent() {
        mSent = true;
        mLastErr = 0;
        attempts++;
        sentTime = new Date().getTime();
    }
    
    public void markFailed(int err) {
        mSent = false;
        mLastErr = err;
        attempts++;
        sentTime = new Date().getTime();
    }
    
}
