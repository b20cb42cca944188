/*
 * Holds the user's notification and do-not-disturb settings and converts them between a
 * length-prefixed binary record and JSON. parse and writeTo share one fixed field order: six
 * booleans, the reportVoice and isNotDisturb bytes, then the start and end strings. Any change to
 * the fields must keep both methods in step. A zero length stands for an absent record and parses
 * to null, which is how enclosing messages encode a null bean.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 用户偏好设置
 */
public class UserPreferencesBean implements JsonConvertible {

    //for notification
    public boolean soundOnNewMessageDisabled;
    public boolean vibrateOnNewMessageDisabled;
    public boolean notifyForFriendDisabled;
    public boolean notifyForTimelineDisabled;
    public boolean notifyForNoticeDisabled;

    public boolean autoPauseDisabled;

    /**
     * Stored and sent as a raw byte; nothing here interprets its values.
     */
    public byte reportVoice;
    //是否开启"勿扰"模式
    public byte isNotDisturb;
    /**
     * Carried as free text with no format check in parse or writeTo. parse leaves it null when the
     * record ends before it.
     */
    public String notDisturbStartDateTime;
    public String notDisturbEndDateTime;

    public UserPreferencesBean(boolean soundOnNewMessageDisabled, boolean vibrateOnNewMessageDisabled,
                               boolean notifyForFriendDisabled, boolean notifyForTimelineDisabled,
                               boolean notifyForNoticeDisabled, boolean autoPauseDisabled,
                               byte reportVoice, byte isNotDisturb,
                               String notDisturbStartDateTime, String notDisturbEndDateTime) {
        this.soundOnNewMessageDisabled = soundOnNewMessageDisabled;
        this.vibrateOnNewMessageDisabled = vibrateOnNewMessageDisabled;
        this.notifyForFriendDisabled = notifyForFriendDisabled;
        this.notifyForTimelineDisabled = notifyForTimelineDisabled;
        this.notifyForNoticeDisabled = notifyForNoticeDisabled;
        this.autoPauseDisabled = autoPauseDisabled;
        this.reportVoice = reportVoice;
        this.isNotDisturb = isNotDisturb;
        this.notDisturbStartDateTime = notDisturbStartDateTime;
        this.notDisturbEndDateTime = notDisturbEndDateTime;
    }

    /**
     * Each field is read only while the cursor is inside the declared span, so a short record
     * gives later booleans false, bytes 0 and strings null. For example, a record that ends after
     * the six booleans yields reportVoice 0, isNotDisturb 0 and both times null.
     */
    public static UserPreferencesBean parse(ByteBuffer2 bb) throws UnsupportedEncodingException {
        UserPreferencesBean result = null;
        int dataLength = bb.readInt();
        if (dataLength != 0) {
            int endPos = bb.position + dataLength;
            boolean soundOnNewMessageDisabled =
                    bb.position < endPos ? bb.readBoolean() : false;
            boolean vibrateOnNewMessageDisabled =
                    bb.position < endPos ? bb.readBoolean() : false;
            boolean notifyForFriendDisabled =
                    bb.position < endPos ? bb.readBoolean() : false;
            boolean notifyForTimelineDisabled =
                    bb.position < endPos ? bb.readBoolean() : false;
            boolean notifyForNoticeDisabled =
                    bb.position < endPos ? bb.readBoolean() : false;
            boolean autoPauseDisabled =
                    bb.position < endPos ? bb.readBoolean() : false;
            byte reportVoice = bb.position < endPos ? bb.readByte() : 0;
            byte isNotDisturb = bb.position < endPos ? bb.readByte() : 0;
            String notDisturbStartDateTime = bb.position < endPos ? bb.readString() : null;
            String notDisturbEndDateTime = bb.position < endPos ? bb.readString() : null;
            result = new UserPreferencesBean(soundOnNewMessageDisabled, vibrateOnNewMessageDisabled,
                    notifyForFriendDisabled, notifyForTimelineDisabled, notifyForNoticeDisabled,
                    autoPauseDisabled, reportVoice, isNotDisturb,
                    notDisturbStartDateTime, notDisturbEndDateTime);
            // Moving to the span end skips trailing fields this class does not read and leaves the
            // cursor at whatever follows the record.
            bb.position = endPos;
        }
        return result;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    /**
     * Fields are written to a scratch buffer so their total size is known before the int length
     * prefix that parse relies on.
     */
    public void writeTo(OutputStream os) throws IOException {
        ByteArrayOutputStream member = new ByteArrayOutputStream();
        ByteBuffer2.writeBoolean(member, soundOnNewMessageDisabled);
        ByteBuffer2.writeBoolean(member, vibrateOnNewMessageDisabled);
        ByteBuffer2.writeBoolean(member, notifyForFriendDisabled);
        ByteBuffer2.writeBoolean(member, notifyForTimelineDisabled);
        ByteBuffer2.writeBoolean(member, notifyForNoticeDisabled);
        ByteBuffer2.writeBoolean(member, autoPauseDisabled);
        ByteBuffer2.writeByte(member, reportVoice);
        ByteBuffer2.writeByte(member, isNotDisturb);
        ByteBuffer2.writeString(member, notDisturbStartDateTime);
        ByteBuffer2.writeString(member, notDisturbEndDateTime);

        int dataLength = member.size();
        ByteBuffer2.writeInt(os, dataLength);
        // When nothing was encoded, only the zero prefix is written, and parse reads that back as
        // null.
        if (dataLength > 0) {
            byte[] bytes = member.toByteArray();
            os.write(bytes);
        }
    }

    public void appendJson(StringBuilder sb) {
        // Booleans and bytes are written as bare JSON values, while the two time strings go
        // through quoteJson so null and special characters are handled there.
        sb.append(
                "{").append(
                "\"soundOnNewMessageDisabled\":").append(soundOnNewMessageDisabled).
                append(",\"vibrateOnNewMessageDisabled\":").append(vibrateOnNewMessageDisabled).
                append(",\"notifyForFriendDisabled\":").append(notifyForFriendDisabled).
                append(",\"notifyForTimelineDisabled\":").append(notifyForTimelineDisabled).
                append(",\"notifyForNoticeDisabled\":").append(notifyForNoticeDisabled).
                append(",\"autoPauseDisabled\":").append(autoPauseDisabled).
                append(",\"reportVoice\":").append(reportVoice).
                append(",\"isNotDisturb\":").append(isNotDisturb).
                append(",\"notDisturbStartDateTime\":").append(Message2.quoteJson(notDisturbStartDateTime)).
                append(",\"notDisturbEndDateTime\":").append(Message2.quoteJson(notDisturbEndDateTime))
                .append("}");
    }

    @Override
    public String toString() {
        // Uses the same name|value; layout as UserEntryBean.toString, not JSON.
        return "UserPreferencesBean{" +
                "soundOnNewMessageDisabled|" + soundOnNewMessageDisabled +
                ";vibrateOnNewMessageDisabled|" + vibrateOnNewMessageDisabled +
                ";notifyForFriendDisabled|" + notifyForFriendDisabled +
                ";notifyForTimelineDisabled|" + notifyForTimelineDisabled +
                ";notifyForNoticeDisabled|" + notifyForNoticeDisabled +
                ";autoPauseDisabled|" + autoPauseDisabled +
                ";reportVoice|" + reportVoice +
                ";isNotDisturb|" + isNotDisturb +
                ";notDisturbStartDateTime|" + notDisturbStartDateTime +
                ";notDisturbEndDateTime|" + notDisturbEndDateTime +
                '}';
    }
}
