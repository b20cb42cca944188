/*
 * Builds, serializes and parses the type 162 request, which carries an EnterpriseUserAuthInfo
 * record and a short isForce flag and expects an EnterpriseUserAuthResponse. The two-argument
 * constructor assigns a fresh msgId; the empty one leaves the fields for parseBody to fill from an
 * incoming frame. encode writes the record, the flag, msgId and timestamp behind an 8-byte header,
 * deflating the body when compressedTypes holds 162 and forClient is false. submit needs
 * setListener15 to be called first: it registers that listener under msgId, then sends.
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

public class EnterpriseUserMultipleAuthRequest extends Message2 {

    protected TimeoutListener<EnterpriseUserAuthResponse> listener = null;

    protected EnterpriseUserAuthInfo authInfo;

    protected short isForce;

    /**
     * msgId stays at its default here until parseBody reads it from the frame.
     */
    public EnterpriseUserMultipleAuthRequest(){

    }

    public EnterpriseUserMultipleAuthRequest(EnterpriseUserAuthInfo enterpriseInfo, short isForce){
        // Each new outgoing request gets its own msgId, the key its acknowledgement listener is
        // stored under.
        super.msgId = super.generateId();
        this.authInfo = enterpriseInfo;
        this.isForce = isForce;
    }



    @Override
    public String toJson() {
        StringBuilder ret = new StringBuilder();
        appendJson(ret);
        return ret.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 in, int bodyLen) throws UnsupportedEncodingException {
        // The trailing 16 bytes are msgId and timestamp; e.g. position 8 with bodyLen 30 gives
        // maxPos 22.
        int maxPos = in.position + bodyLen - 16; // msgId(long) + timestamp(long) = 16


        if( in .position < maxPos){
            // isForce is read only after authInfo, so a body that ends after the record leaves
            // isForce at 0.
            authInfo =  EnterpriseUserAuthInfo.parse(in);
            if (in.position < maxPos) {
                isForce = in.readShort();
            }
        }


        // The jump to maxPos skips any fields after isForce and realigns on the trailer.
        in.position = maxPos;
        msgId = in.readLong();
        timestamp = in.readLong();
    }

    public void setListener15(TimeoutListener<EnterpriseUserAuthResponse> l) {
        listener = l;
    }


    public void appendJson(StringBuilder out) {

        out.append("{\"EnterpriseUserMultipleAuthRequest\":{\"authInfo\":");
            // A null record becomes {} in JSON, while the binary form uses a zero length prefix.
            if (authInfo == null) {
                out.append("{}");
            } else {
                authInfo.appendJson(out);
            }
            out.append(",\"isForce  \":").append(isForce)
                    .append("}}");
    }


    public byte[] encode(boolean forClient) throws IOException {
        boolean needCompress = !forClient && Message2.compressedTypes.containsKey(162);
        OutputStream buf;
        ByteArrayOutputStream bo = null;
        DeflaterOutputStream dos = null;
        if (needCompress) {
            bo = new ByteArrayOutputStream();
            // message type with the high bit set marks a deflated body
            ByteBuffer2.writeInt(bo, -2147483486);
            ByteBuffer2.writeInt(bo, 0);
            dos = new DeflaterOutputStream(bo);
            buf = dos;
        } else {
            bo = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bo, 162);
            ByteBuffer2.writeInt(bo, 0);
            buf = bo;
        }

        // A zero int stands in for an absent record, the same length-prefix form the nested beans
        // use for an empty body.
        if (this.authInfo == null) {
            ByteBuffer2.writeInt(buf, 0);
        } else {
            this.authInfo.writeTo(buf);
        }
        // isForce follows the record, the order parseBody expects.
        ByteBuffer2.writeShort(buf, isForce);
        ByteBuffer2.writeLong(buf, msgId);
        ByteBuffer2.writeLong(buf, timestamp);

        if (needCompress) {
            dos.finish();
            dos.close();
        }
        // The recorded length excludes the 8-byte header: a 50-byte frame stores 42.
        byte[] data = bo.toByteArray();
        bo.close();

        // writer packet's length in advance
        ByteBuffer2.writeInt(data, 4, data.length - 8);
        return data;
    }


    @Override
    public int getType() {
        return 162;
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
        // Throws instead of sending when setListener15 was never called, so a request never goes
        // out without a handler registered for its reply.
        if (listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<EnterpriseUserAuthReponse> l) first !");
        }
        MessageHandler.getInstance().addAckListener(super.msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }





    @Override
    public String toString() {
        return  "EnterpriseUserMultipleAuthRequest<authInfo:" +  authInfo + ", isForce  :" + isForce +  '>';
    }
}
