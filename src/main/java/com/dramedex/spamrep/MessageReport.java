/*
 * Holds one reported message (SMS, MMS or email) with its abuse verdict and turns it into JSON. A
 * report is built from explicit fields, copied from another report, or parsed from a JSON message
 * description. For MMS that description is kept in mJSON and rendered into a multipart MIME body
 * by setJSONBody. The two nested enums pair each constant with a byte code used in the JSON
 * output. Id and address-book flag start at fixed defaults and change through setters, while the
 * protected report-state fields have no setters here.
 */
package com.dramedex.spamrep;

import com.dramedex.spamrep.util.EnumConverter;
import com.dramedex.spamrep.util.ReverseEnumMap;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReport {
  /**
   * Byte codes 0 to 2 are what toJSON writes as msgType. convert(Byte) maps a code back through
   * lookup and falls back to SMS for any code lookup does not resolve, so it never returns null.
   */
  public enum MsgType implements EnumConverter<MsgType, Byte> {
    SMS(0),
    MMS(1),
    EMAIL(2);

    private static ReverseEnumMap<MsgType, Byte> lookup = new ReverseEnumMap<MsgType, Byte>(MsgType.class);
    private final Byte value;

    MsgType(int value) {
      this.value = (byte) value;
    }

    @Override
    public Byte convert() {
      return value;
    }

    @Override
    public MsgType convert(Byte value) {
      MsgType type = lookup.get(value);
      if (type != null) {
        return type;
      } else {
        return SMS;
      }
    }
  }

  /**
   * Follows the same pattern as MsgType with codes 0 to 3, and an unresolved code maps to
   * LEGITIMATE.
   */
  public enum AbuseType implements EnumConverter<AbuseType, Byte> {
    LEGITIMATE(0),
    SPAM(1),
    MALWARE(2),
    PHISHING(3);

    private static ReverseEnumMap<AbuseType, Byte> lookup = new ReverseEnumMap<AbuseType, Byte>(AbuseType.class);
    private final Byte value;

    AbuseType(int value) {
      this.value = (byte) value;
    }

    @Override
    public Byte convert() {
      return value;
    }

    @Override
    public AbuseType convert(Byte value) {
      AbuseType type = lookup.get(value);
      if (type != null) {
        return type;
      } else {
        return LEGITIMATE;
      }
    }
  }

  protected MsgType mMsgType;
  protected AbuseType mAbuse;
  /**
   * Stays -1 until setId assigns one.
   */
  protected int mId;
  protected UUID mUUID;
  protected String mSender;
  protected String mSCA;
  protected String mBody;
  /**
   * Boxed, and toString and toJSON call methods on it directly, so it must be non-null before
   * either is used.
   */
  protected Long mTimestamp;
  /**
   * Non-null only for MMS reports built from JSON; getBodyText uses it to tell those apart from
   * reports with a plain body.
   */
  protected JSONObject mJSON;
  // reporter
  protected boolean mSent = false;
  protected int mLastErr;
  protected Long mReportTime;
  protected boolean mInAddressBook;
  protected JSONArray mAttachments;

  /**
   * Copies field references, so the copy shares the same UUID, JSONObject and attachments
   * JSONArray with r instead of duplicating them.
   */
  public MessageReport(MessageReport r) {
    this.mMsgType = r.mMsgType;
    this.mAbuse = r.mAbuse;
    this.mId = r.mId;
    this.mUUID = r.mUUID;
    this.mSender = r.mSender;
    this.mSCA = r.mSCA;
    this.mBody = r.mBody;
    this.mJSON = r.mJSON;
    this.mTimestamp = r.mTimestamp;
    this.mSent = r.mSent;
    this.mLastErr = r.mLastErr;
    this.mReportTime = r.mReportTime;
    this.mInAddressBook = r.mInAddressBook;
    this.mAttachments = r.mAttachments;
  }

  public MessageReport(MsgType msgType, AbuseType abuse, String sender,
                       String sca, String body, Long timestamp) {
    this.mMsgType = msgType;
    this.mAbuse = abuse;
    this.mSender = sender;
    this.mSCA = sca;
    this.mBody = body;
    this.mJSON = null;
    this.mTimestamp = timestamp;
    // Each new report gets a random UUID, which setJSONBody also uses as the MIME boundary.
    this.mUUID = UUID.randomUUID();
    this.mId = -1;
    this.mLastErr = 0;
    this.mReportTime = 0l;
    this.mInAddressBook = false;
    this.mAttachments = null;
  }

  /**
   * getString and getLong throw JSONException when sender or timestamp is missing, and so does the
   * body lookup for SMS. sca is optional and becomes "" when absent. For EMAIL neither branch
   * runs, so mBody and mJSON stay null.
   */
  MessageReport(MsgType type, AbuseType abuse, JSONObject msgInfo)
      throws JSONException {
    this.mMsgType = type;
    this.mAbuse = abuse;

    mUUID = UUID.randomUUID();

    // there are required fields regardless of MsgType
    mSender = msgInfo.getString("sender");
    mTimestamp = msgInfo.getLong("timestamp");
    mSCA = msgInfo.optString("sca", "");

    mId = -1;
    mLastErr = 0;
    mReportTime = 0l;
    mInAddressBook = false;
    mAttachments = null;

    if (type == MsgType.SMS) {
      mBody = msgInfo.getString("body");
      mJSON = null;
    } else if (type == MsgType.MMS) {
      mJSON = msgInfo;
      try {
        setJSONBody();
      } catch (OutOfMemoryError e) {
        mBody = "";
      }
    }
  }

  /**
   * Builds mBody as multipart MIME from mJSON, with the report UUID as boundary. A SMIL object
   * gives a multipart.related header plus a SMIL part; otherwise a multipart.mixed header and an
   * opening boundary line are written. An optional text/plain part follows, then each attachment
   * as base64, then a closing "--boundary--". The attachments array and each attachment's type and
   * data are required, and a missing one throws JSONException out of the method.
   */
  protected void setJSONBody() throws JSONException {
    StringBuilder sb = new StringBuilder(4096);
    JSONObject body = null;
    String boundary = null;

    // optional cid value
    String cid = mJSON.optString("cid", null);
    if (cid != null) {
      sb.append("Content-Id:<").append(cid).append(">\n");
    }
    // the body text is just a mime version of the JSON data

    // boundary will be used for each portion
    boundary = mUUID.toString();
    body = mJSON.optJSONObject("application/smil");
    if (body != null)
    {
      // construct header
      sb.append("Content-Type: application/vnd.wap.multipart.related;\n");
      sb.append("    type=\"application/smil\";start=\"<smil>\";\n");
      sb.append("    boundary=\"").append(boundary).append("\"\n");
      sb.append("Content-Transfer-Encoding: binary\n\n");

      // construct part
      sb.append("--").append(boundary);

      sb.append("\nContent-Type: application/smil\n");
      sb.append("Content-Disposition: inline");
      String filename = body.optString("filename", null);
      if (filename != null) {
        sb.append(";filename=\"").append(filename).append("\"");
      }
      sb.append("\nContent-Transfer-Encoding: 7bit\n");
      cid = body.optString("cid", null);
      if (cid != null) {
        sb.append("Content-ID: ").append(cid).append("\n");
      }

      // getString makes "data" mandatory for the SMIL part; the trailing boundary line opens
      // whatever part comes next.
      sb.append("\n").append(body.getString("data"));
      sb.append("\n\n--").append(boundary).append("\n");
    } else {
      // construct header noting that parts will follow
      sb.append("Content-Type:application/vnd.wap.multipart.mixed;\n");
      sb.append("    boundary=\"").append(boundary).append("\"\n");
      sb.append("Content-Transfer-Encoding: binary\n\n");
      sb.append("--").append(boundary).append("\n");
    }

    body = mJSON.optJSONObject("text/plain");
    if (body != null) {
      // construct part
      sb.append("Content-Type: text/plain\n");
      sb.append("Content-Disposition: inline");
      String filename = body.optString("filename", null);
      if (filename != null) {
        sb.append(";filename=\"").append(filename).append("\"");
      }
      sb.append("\nContent-Transfer-Encoding: 7bit\n");
      cid = body.optString("cid", null);
      if (cid != null) {
        sb.append("Content-ID: ").append(cid).append("\n");
      }

      sb.append("\n").append(body.getString("data"));
      sb.append("\n\n--").append(boundary).append("\n");
    }

    // Kept on the report so toJSON can export the raw attachments.
    mAttachments = mJSON.getJSONArray("attachments");
    for (int i = 0; i < mAttachments.length(); i++) {
      // Each part is built in its own builder and appended only when complete, so an
      // OutOfMemoryError while building one drops just that attachment instead of leaving half a
      // part in sb.
      try {
        body = mAttachments.getJSONObject(i);
        StringBuilder part = new StringBuilder(4096);
        String type = body.getString("type");
        part.append("Content-Type: ").append(type).append("\n");
        part.append("Content-Disposition: inline");
        String filename = body.optString("filename", null);
        if (filename != null) {
          part.append(";filename=\"").append(filename).append("\"");
        }
        part.append("\nContent-Transfer-Encoding: base64\n");
        cid = body.optString("cid", null);
        if (cid != null) {
          part.append("Content-ID: ").append(cid).append("\n");
        }

        part.append("\n").append(body.getString("data"));
        // Only attachments before the last get a separator, because the closing boundary below
        // ends the last one. With two attachments, the first is followed by "--B" and the second
        // directly by "--B--".
        if (i + 1 < mAttachments.length()) {
          part.append("\n\n--").append(boundary).append("\n");
        }
        sb.append(part);
      } catch (OutOfMemoryError e) {
      }
    }
    sb.append("\n\n--").append(boundary).append("--\n");

    mBody = sb.toString();
  }

  public void setId(int id) {
    this.mId = id;
  }

  public void setInAddressBook(boolean value) {
    this.mInAddressBook = value;
  }

  public String getMsgType() {
    return this.mMsgType.toString().toLowerCase();
  }

  /**
   * LEGITIMATE is reported as "legit" and the others as their lowercased names, such as "spam".
   */
  public String getAbuseType() {
    if (this.mAbuse == AbuseType.LEGITIMATE) {
      return "legit";
    }
    return this.mAbuse.toString().toLowerCase();
  }

  public int getId() {
    return this.mId;
  }

  public String getSender() {
    return this.mSender;
  }

  public String getSCA() {
    return this.mSCA;
  }

  /**
   * For MMS the text comes from the "data" key of the text/plain object. This gives "" when that
   * key is absent and null when there is no text/plain object.
   */
  public String getBodyText() {
    // Reports without mJSON return the stored body; MMS reports skip the MIME text and read the
    // plain text straight from the JSON.
    if (this.mJSON == null) {
      return this.mBody;
    }

    JSONObject body = this.mJSON.optJSONObject("text/plain");
    if (body != null) {
      return body.optString("data");
    } else {
      return null;
    }
  }

  public Long getTimestamp() {
    return this.mTimestamp;
  }

  public String getUUID() {
    return this.mUUID.toString();
  }

  public boolean isSent() {
    return this.mSent;
  }

  public boolean getInAddressBook() {
    return mInAddressBook;
  }

  public Long getReportTime() {
    // Treats an unset report time as 0.
    if (mReportTime == null) {
      return 0l;
    }
    return mReportTime;
  }

  /**
   * The reported field shows "yes" once sent, otherwise the last error code, e.g. "err 0" with the
   * default mLastErr.
   */
  public String toString() {
    return "MessageReport - ID: " + String.valueOf(this.mId) + " uuid: "
        + this.mUUID + " from: " + this.mSender + " SCA: " + this.mSCA
        + " msgtime: " + mTimestamp.toString() + " sendtime: "
        + ((mReportTime != null) ? mReportTime.toString() : "n/a")
        + " reported: " + (this.mSent ? "yes" : "err " + Integer.toString(this.mLastErr))
        + " body: " + this.mBody;
  }

  public JSONObject toJSON() {
    JSONObject result = new JSONObject();
    try {
      // msgType is written as its byte code (MMS gives 1), while abuse is the enum name such as
      // "SPAM", unlike the lowercased strings from getMsgType and getAbuseType.
      result.put("msgType", this.mMsgType.convert());
      result.put("abuse", this.mAbuse.toString());
      result.put("id", this.mId);
      result.put("uuid", this.mUUID.toString());
      result.put("sender", this.mSender);
      result.put("sca", this.mSCA);
      // Goes through getBodyText, so MMS reports export the plain text rather than the generated
      // MIME body.
      result.put("body", this.getBodyText());
      result.put("inaddressbook", this.mInAddressBook);
      result.put("timestamp", this.mTimestamp.longValue());
      result.put("reporttime", this.mReportTime);
      result.put("hasAttachments", (mAttachments != null) && (mAttachments.length() > 0));
      // A null mAttachments leaves this key out, since JSONObject.put with a null value removes
      // the key.
      result.put("attachments", this.mAttachments);
    } catch (JSONException e) {
      // ignore on error - just return data accumulated so far
    }
    return result;
  }
}
