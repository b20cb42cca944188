/*
 * Sends the user's preference settings as a type 72 message wrapping one UserPreferencesBean. The
 * argument constructor assigns a new msgId. submit hands the message straight to the socket
 * connector without registering any ack listener, so no reply is tracked. parseBody and encode
 * mirror each other, and the bean is written by its own length-prefixed writeTo.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.SocketConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class UserPreferenceUpdateRequest extends Message2 {

    protected UserPreferencesBean preferences;

    public UserPreferenceUpdateRequest() {
    }

    public UserPreferenceUpdateRequest(UserPreferencesBean preferences) {
        msgId = generateId();
        this.preferences = preferences;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 bb, int packetLength) throws UnsupportedEncodingException {
        // If the body holds only the trailing msgId and timestamp, preferences stays null. A
        // nested zero length also yields null from UserPreferencesBean.parse.
        int endPos = bb.position + packetLength - 16;
        if (bb.position < endPos) {
            preferences = UserPreferencesBean.parse(bb);
        }
        bb.position = endPos;
        msgId = bb.readLong();
        timestamp = bb.readLong();
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{").
                append("\"UserPreferenceUpdateRequest\":").
                append("{").
                append("\"preferences\":");
        // A null bean is shown as an empty object rather than JSON null.
        if (preferences == null) {
            sb.append("{}");
        } else {
            preferences.appendJson(sb);
        }
        sb.append("}").
                append("}");
    }

    public byte[] encode(boolean rawData) throws IOException {

        // With compression the type word is Integer.MIN_VALUE + 72 = -2147483576.
        boolean forEncryption = !rawData && compressedTypes.containsKey(72);

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // the high bit of the type marks a compressed body
        ByteBuffer2.writeInt(bo, forEncryption ? -2147483576 : 72);
        ByteBuffer2.writeInt(bo, 0);
        OutputStream os = bo;

        DeflaterOutputStream dos = null;
        if (forEncryption) {
            dos = new DeflaterOutputStream(bo);
            os = dos;
        }

        // A null bean is written as a zero length, which UserPreferencesBean.parse reads back as
        // null.
        if (preferences == null) {
            ByteBuffer2.writeInt(os, 0);
        } else {
            preferences.writeTo(os);
        }
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (forEncryption) {
            dos.finish();
            dos.close();
        }
        byte[] result = bo.toByteArray();
        bo.close();
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 72;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public void submit() {
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "UserPreferenceUpdateRequest<preferences:" + preferences + ">";
    }
}
