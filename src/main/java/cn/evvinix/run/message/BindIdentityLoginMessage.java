/*
 * Holds a nested SNS identity, access and refresh tokens, an icon URL, a nickname, gender, birth
 * year, month and day, and a nested GeneralLoginInfo. It converts them to and from a
 * length-prefixed binary block, JSON and a debug string. writeTo emits a 4-byte body length and
 * then the fields in a fixed order, and readFrom consumes them in that same order, so a new field
 * must be added at the end of both. Nested values use their own read, write and appendJson code.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class BindIdentityLoginMessage implements JsonConvertible {
    public SNSUserIdentity snsUserId;
    public String accessToken;
    public String refreshToken;
    public String iconUrl;
    public String nickname;
    public byte gender;
    public short birthYear;
    public byte birthMonth;
    public byte birthDay;
    public GeneralLoginInfo info;
    public BindIdentityLoginMessage(SNSUserIdentity snsUserID, String access_token, String refresh_token, String iconUrl, String nickname, byte gender, short birthYear, byte birthMonth, byte birthDay, GeneralLoginInfo info) {
        this.snsUserId = snsUserID;
        this.accessToken = access_token;
        this.refreshToken = refresh_token;
        this.iconUrl = iconUrl;
        this.nickname = nickname;
        this.gender = gender;
        this.birthYear = birthYear;
        this.birthMonth = birthMonth;
        this.birthDay = birthDay;
        this.info = info;
    }
    /**
     * Returns null when the length prefix is zero. Otherwise endIndex marks the end of the block,
     * and each field is read only while the position is still before it, so a shorter block leaves
     * later fields at null or 0. Example: a prefix of 10 read from offset 0 leaves position 4 and
     * gives endIndex 14; once the reads reach 14, every field after that point is skipped.
     */
    public static BindIdentityLoginMessage readFrom(ByteBuffer2 buffer2) throws UnsupportedEncodingException {
        BindIdentityLoginMessage bindIdentityLoginMessage = null;
        int length = buffer2.readInt();
        if (length != 0) {
            int endIndex = buffer2.position + length;
            SNSUserIdentity snsUserID = buffer2.position < endIndex ? SNSUserIdentity.read(buffer2) : null;
            // readString returns an empty string for a zero length, so a null token written by
            // writeTo comes back as an empty string here rather than null.
            String access_token = buffer2.position < endIndex ? buffer2.readString() : null;
            String refresh_token = buffer2.position < endIndex ? buffer2.readString() : null;
            String iconUrl = buffer2.position < endIndex ? buffer2.readString() : null;
            String nickname = buffer2.position < endIndex ? buffer2.readString() : null;
            byte gender = buffer2.position < endIndex ? buffer2.readByte() : 0;
            short birthYear = buffer2.position < endIndex ? buffer2.readShort() : 0;
            byte birthMonth = buffer2.position < endIndex ? buffer2.readByte() : 0;
            byte birthDay = buffer2.position < endIndex ? buffer2.readByte() : 0;
            GeneralLoginInfo info = buffer2.position < endIndex ? GeneralLoginInfo.read(buffer2) : null;
            bindIdentityLoginMessage = new BindIdentityLoginMessage(snsUserID,access_token,refresh_token,iconUrl,nickname,gender,birthYear,birthMonth,birthDay,info);
            // Jumping to endIndex discards any bytes of the block not consumed above, so the
            // caller resumes exactly after the block.
            buffer2.position = endIndex;
        }
        return bindIdentityLoginMessage;
    }


    @Override
    public String toJson() {
        StringBuilder jsonBuilder = new StringBuilder();
        appendJson(jsonBuilder);
        return jsonBuilder.toString();
    }

    /**
     * The body goes to a temporary buffer first because its size must be written before it, and
     * the prefix counts only the body. Strings take 4 bytes plus their UTF-8 bytes, gender, month
     * and day take 1 byte each, and birthYear takes 2 bytes big-endian.
     */
    public void writeTo(OutputStream outPutStream) throws IOException {
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        // A null identity is written as a single zero int in place of its encoding, and info below
        // gets the same treatment.
        if (snsUserId == null) {
            ByteBuffer2.writeInt(temp, 0);
        } else {
            snsUserId.write(temp);
        }
        ByteBuffer2.writeString(temp, accessToken);
        ByteBuffer2.writeString(temp, refreshToken);
        ByteBuffer2.writeString(temp, iconUrl);
        ByteBuffer2.writeString(temp, nickname);
        ByteBuffer2.writeByte(temp, gender);
        ByteBuffer2.writeShort(temp, birthYear);
        ByteBuffer2.writeByte(temp, birthMonth);
        ByteBuffer2.writeByte(temp, birthDay);
        if (info == null) {
            ByteBuffer2.writeInt(temp, 0);
        } else {
            info.writeTo(temp);
        }
        int tempLength = temp.size();
        ByteBuffer2.writeInt(outPutStream, tempLength);
        if (tempLength > 0) {
            outPutStream.write(temp.toByteArray());
        }
    }

    /**
     * Keys such as snsUserID and access_token differ from the field names, null nested objects are
     * rendered as {} rather than null, and strings go through Message2.quoteJson.
     */
    public void appendJson(StringBuilder jsonBuilder) {
        jsonBuilder.append("{");
        jsonBuilder.append("\"snsUserID\":");
        if (snsUserId == null) {
            jsonBuilder.append("{}");
        } else {
            snsUserId.appendJson(jsonBuilder);
        }
        jsonBuilder.append(",\"access_token\":").append(Message2.quoteJson(accessToken));
        jsonBuilder.append(",\"refresh_token\":").append(Message2.quoteJson(refreshToken));
        jsonBuilder.append(",\"iconUrl\":").append(Message2.quoteJson(iconUrl));
        jsonBuilder.append(",\"nickname\":").append(Message2.quoteJson(nickname));
        jsonBuilder.append(",\"gender\":").append(gender);
        jsonBuilder.append(",\"birthYear\":").append(birthYear);
        jsonBuilder.append(",\"birthMonth\":").append(birthMonth);
        jsonBuilder.append(",\"birthDay\":").append(birthDay);
        jsonBuilder.append(",\"info\":");
        if (info == null) {
            jsonBuilder.append("{}");
        } else {
            info.appendJson(jsonBuilder);
        }
        jsonBuilder.append("}");
    }

    /**
     * Prints name|value pairs separated by semicolons, using each nested object's own toString.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BindIdentityLoginMessage{");
        b.append("snsUserID");
        b.append("|");
        b.append(snsUserId);
        b.append(";");
        b.append("access_token");
        b.append("|");
        b.append(accessToken);
        b.append(";");
        b.append("refresh_token");
        b.append("|");
        b.append(refreshToken);
        b.append(";");
        b.append("iconUrl");
        b.append("|");
        b.append(iconUrl);
        b.append(";");
        b.append("nickname");
        b.append("|");
        b.append(nickname);
        b.append(";");
        b.append("gender");
        b.append("|");
        b.append(gender);
        b.append(";");
        b.append("birthYear");
        b.append("|");
        b.append(birthYear);
        b.append(";");
        b.append("birthMonth");
        b.append("|");
        b.append(birthMonth);
        b.append(";");
        b.append("birthDay");
        b.append("|");
        b.append(birthDay);
        b.append(";");
        b.append("info");
        b.append("|");
        b.append(info);
        b.append("}");
        return b.toString();
    }
}
