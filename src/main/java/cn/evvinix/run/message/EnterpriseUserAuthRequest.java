/*
 * Builds, serializes and parses the type 152 message, which carries an email address and its
 * verification code. encode writes an 8-byte header (the type, then a length filled in last), the
 * two strings and the msgId and timestamp longs. It deflates everything after the header when
 * compressedTypes holds 152 and the frame is not for a client; parseBody reads the same layout
 * back. submit registers listener under msgId with MessageHandler before handing the message to
 * SocketConnector, so it needs a non-null listener.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class EnterpriseUserAuthRequest extends Message2 {
    /**
     *\brief 注册邮箱
     */
    protected String email;
    /**
     *\brief 邮箱的验证码
     */
    protected String veriCode;

    protected TimeoutListener<EnterpriseUserAuthResponse> listener = null;


    @Override
    public String toJson() {
        StringBuilder ret = new StringBuilder();
        appendJson(ret);
        return ret.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 in, int bodyLen) throws UnsupportedEncodingException {
        // The last 16 bytes of the body are msgId and timestamp, so maxPos marks where the
        // optional fields end; e.g. position 8 and bodyLen 40 give maxPos 32, and the two longs
        // fill bytes 32 to 48.
        int maxPos = in.position + bodyLen - 16; // msgId(long) + timestamp(long) = 16

        // Each field is read only while bytes remain before maxPos, so a shorter body leaves the
        // later fields null.
        if (in.position < maxPos) {
            email = in.readString();
            if (in.position < maxPos) {
                veriCode = in.readString();
            }
        }

        // Jumping to maxPos skips any extra fields after veriCode, so the trailing longs are read
        // from the right offset.
        in.position = maxPos;
        msgId = in.readLong();
        timestamp = in.readLong();
    }


    public void appendJson(StringBuilder out) {
        out.append("{\"EnterpriseUserAuthRequest\":{\"email\":").append(quoteJson(email))
                .append(",\"veriCode\":").append(quoteJson(veriCode))
                .append("}}");
    }

    public byte[] encode(boolean forClient) throws IOException {
        // A forClient frame is never compressed.
        boolean needCompress = !forClient && Message2.compressedTypes.containsKey(152);
        OutputStream buf;
        ByteArrayOutputStream bo = null;
        DeflaterOutputStream dos = null;
        if (needCompress) {
            bo = new ByteArrayOutputStream();
            // message type with the high bit set marks a deflated body
            ByteBuffer2.writeInt(bo, -2147483496);
            // Zero placeholder for the body length, overwritten once the final size is known.
            ByteBuffer2.writeInt(bo, 0);
            dos = new DeflaterOutputStream(bo);
            buf = dos;
        } else {
            bo = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bo, 152);
            ByteBuffer2.writeInt(bo, 0);
            buf = bo;
        }

        ByteBuffer2.writeString(buf, this.email);
        ByteBuffer2.writeString(buf, this.veriCode);
        ByteBuffer2.writeLong(buf, msgId);
        ByteBuffer2.writeLong(buf, timestamp);

        if (needCompress) {
            // finish writes the deflater's remaining output into bo; without it toByteArray would
            // miss the compressed tail.
            dos.finish();
            dos.close();
        }
        // data includes the 8-byte header, so a 30-byte frame records 30 - 8 = 22 as its length.
        byte[] data = bo.toByteArray();
        bo.close();

        // writer packet's length in advance
        ByteBuffer2.writeInt(data, 4, data.length - 8);
        return data;
    }


    @Override
    public int getType() {
        return 152;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }


    @Override
    public TimeoutListener<EnterpriseUserAuthResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        // Registration comes before sendMsg, so the listener is already keyed by msgId when the
        // message goes out.
        if (listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<EnterpriseUserAuthReponse> l) first !");
        }
        MessageHandler.getInstance().addAckListener(super.msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }


    @Override
    public String toString() {
        return "EnterpriseUserAuthRequest<email:" + email + ", veriCode:" + veriCode + '>';
    }

}
