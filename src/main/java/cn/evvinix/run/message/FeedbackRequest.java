/*
 * Carries a feedback submission of three strings (snapshot, content, contact) as message type 75.
 * It expects a FeedbackResponse, delivered through the TimeoutListener that submit registers by
 * msgId. encode writes the strings in declaration order followed by msgId and timestamp, and
 * parseBody reads them back in the same order, so the two methods must change together. toJson and
 * toString give readable forms of the same fields.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class FeedbackRequest extends Message2{
 // 75
    protected String snapshot;
    protected String content;
    protected String contact;
    protected TimeoutListener<FeedbackResponse> listener = null;
    public FeedbackRequest(){
    }

    /**
     * Draws a fresh msgId so that the ack listener registered in submit is stored under a key of
     * its own.
     */
    public FeedbackRequest(String snapshot,String content,String contact){
        this.msgId = generateId();
        this.snapshot = snapshot;
        this.content = content;
        this.contact = contact;
    }

    @Override
    public String toJson() {
        StringBuilder buf = new StringBuilder();
        appendJson(buf);
        return buf.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 in, int bodyLen) throws UnsupportedEncodingException {
        // Each nested check reads a field only while bytes remain before the 16-byte tail. A body
        // that ends after snapshot leaves content and contact null.
        int endPos = in.position + bodyLen - 16;
        if (in.position < endPos) {
            this.snapshot = in.readString();
            if (in.position < endPos) {
                this.content = in.readString();
                if (in.position < endPos) {
                    this.contact = in.readString();
                }
            }
        }
        // Resetting to endPos keeps the tail read at its fixed place even when trailing bytes were
        // not consumed.
        in.position = endPos;
        this.msgId = in.readLong();
        this.timestamp = in.readLong();
    }

    public void setListener(TimeoutListener<FeedbackResponse> l) {
        this.listener = l;
    }

    public void appendJson(StringBuilder buf) {
        buf.append("{\"FeedbackRequest\":{");
        // Every string value passes through quoteJson, so the quoting of user text is handled in
        // Message2 rather than here.
        buf.append("\"snapshot\":").append(Message2.quoteJson(snapshot));
        buf.append(",\"content\":").append(Message2.quoteJson(content));
        buf.append(",\"contact\":").append(Message2.quoteJson(contact));
        buf.append("}}");
    }

    public byte[] encode(boolean bypassZip) throws IOException {
        ByteArrayOutputStream baos;
        DeflaterOutputStream dos = null;
        OutputStream os;
        boolean needDeflate = !bypassZip && compressedTypes.containsKey(75);
        if (needDeflate) {            baos = new ByteArrayOutputStream();
            // 0x4b is 75 with the top bit set, the header used for a deflated body.
            ByteBuffer2.writeInt(baos, 0x8000_004b);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            os = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, 75);
            ByteBuffer2.writeInt(baos, 0);
            os = baos;
        }

        // This write order must match the read order in parseBody, since fields are read back by
        // position.
        ByteBuffer2.writeString(os, this.snapshot);
        ByteBuffer2.writeString(os, this.content);
        ByteBuffer2.writeString(os, this.contact);
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (needDeflate) {
            dos.finish();
            dos.close();
        }

        byte[] data = baos.toByteArray();
        baos.close();
        // For an uncompressed frame, the patched length equals the encoded strings plus the 16
        // tail bytes.
        ByteBuffer2.writeInt(data, 4, data.length - 8);


        return data;
    }

    @Override
    public int getType() {
        return 75;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.encode(false);
    }

    @Override
    public TimeoutListener<FeedbackResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        // Calling submit before setListener fails at once with a RuntimeException, and nothing is
        // registered or sent.
        if (listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<FeedbackResponse> l) first !");
        }
        MessageHandler.getInstance().addAckListener(msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "FeedbackRequest<snapshot:" + snapshot + ", content:" + content + ", contact:" + contact + ">";
    }

}
