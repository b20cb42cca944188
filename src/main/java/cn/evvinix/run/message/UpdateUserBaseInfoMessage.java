/*
 * Encodes and sends a type 9 message carrying one UserBaseInfoBean, and decodes the same layout.
 * The bean carries its own length prefix. A null bean is written as a zero length, which
 * UserBaseInfoBean.read turns back into null, so null survives a round trip. The public
 * constructor assigns a msgId. submit needs a listener for UpdateUserBaseInfoResponseMessage,
 * files it under that msgId with MessageHandler, and then sends through SocketConnector.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.*;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class UpdateUserBaseInfoMessage extends Message2 {

    protected UserBaseInfoBean userInfo;

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 body, int datalen)
            throws UnsupportedEncodingException {

        // msgId and timestamp take the last 16 bytes
        int restend = body.position + datalen - 16;
        // UserBaseInfoBean.read reads its own length prefix and leaves position at the end of the
        // bean.
        if (body.position < restend) {
            userInfo = UserBaseInfoBean.read(body);
        }
        // Moving to restend skips any bytes after the bean so the trailer reads line up.
        body.position = restend;

        this.msgId = body.readLong();
        this.timestamp = body.readLong();
    }

    /**
     * This must be set before submit, which throws on null.
     */
    protected TimeoutListener<UpdateUserBaseInfoResponseMessage> listener = null;

    public void appendJson(StringBuilder sb) {
        sb.append("{\"UpdateUserBaseInfoMessage\":");
        sb.append("{\"userInfo\":");
        // A null bean still yields {}, so the JSON keeps the same shape.
        if (userInfo == null) {
            sb.append("{}");
        } else {
            userInfo.appendJson(sb);
        }
        sb.append("}");
        sb.append("}");
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    public byte[] encode(boolean disableCompress) throws IOException {
        ByteArrayOutputStream bao = null;
        boolean useCompress = false;
        // Compression depends on compressedTypes unless the caller disables it.
        if (!disableCompress && compressedTypes.containsKey(TYPE))
            useCompress = true;

        OutputStream out = null;
        DeflaterOutputStream compressor = null;
        if (useCompress) {
            bao = new ByteArrayOutputStream();
            // high bit flags a compressed body
            ByteBuffer2.writeInt(bao, 0x80000000 | TYPE);
            // This is a length placeholder, replaced after all bytes are written.
            ByteBuffer2.writeInt(bao, 0);
            compressor = new DeflaterOutputStream(bao);
            out = compressor;
        } else {
            bao = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bao, TYPE);
            ByteBuffer2.writeInt(bao, 0);
            out = bao;
        }

        // This zero is the same length prefix that UserBaseInfoBean.read maps back to null.
        if (this.userInfo == null) {
            ByteBuffer2.writeInt(out, 0);
        } else {
            this.userInfo.write(out);
        }

        ByteBuffer2.writeLong(out, msgId);
        ByteBuffer2.writeLong(out, timestamp);

        if (useCompress) {
            // Finishing flushes the deflater's last bytes into bao.
            compressor.finish();
            compressor.close();
        }

        byte[] data = bao.toByteArray();
        bao.close();
        // The byte count after the 8-byte header goes into offset 4.
        ByteBuffer2.writeInt(data, 4, data.length - 8);

        return data;
    }

    @Override
    public TimeoutListener<UpdateUserBaseInfoResponseMessage> getListener() {
        return listener;
    }

    public void setListener(TimeoutListener<UpdateUserBaseInfoResponseMessage> listener) {
        this.listener = listener;
    }

    @Override
    public void submit() {
        // The check comes before registration, so a missing listener leaves nothing registered.
        if (listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<UpdateUserBaseInfoResponseMessage> l) first !");
        }
        // The listener is keyed by msgId before sending, so it is in place before a reply can be
        // matched.
        MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "UpdateUserBaseInfoMessage<userInfo:" + userInfo + ">";
    }

    public UpdateUserBaseInfoMessage(UserBaseInfoBean userInfo) {
        // Only this constructor calls generateId.
        this.msgId = super.generateId();
        this.userInfo = userInfo;
    }

    /**
     * Fields stay at their defaults until parseBody sets them.
     */
    public UpdateUserBaseInfoMessage() {

    }

    public static final int TYPE = 9;

}
