/*
 * Decodes and encodes the type-132 reply that carries an error code and a list of
 * TrainProgramResultBean entries. parseBody reads fields from a buffer positioned after the
 * header, stopping early where the body is short, and always takes msgId and timestamp from the
 * final 16 bytes. encode writes an 8-byte header (type, then length), then the body, deflated when
 * compression applies, and then back-fills the length. serialize delegates to encode(false) and
 * toJson to appendJson.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class JoinTrainProgramListResponse extends Message2 {
    protected short errCode;
    protected List<TrainProgramResultBean> trainResult;

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 ps, int bodyLength) throws UnsupportedEncodingException {
        // the last 16 bytes of the body hold msgId and timestamp
        int end = ps.position + bodyLength - 16;
        // Each field is read only while bytes remain before the trailer, so a shorter body leaves
        // errCode at 0 and trainResult null.
        if (ps.position < end) {
            this.errCode = ps.readShort();
        }
        if (ps.position < end) {
            int size = ps.readInt();
            // A count of 0 yields null rather than an empty list, so an empty list and null both
            // encode as 0 and both decode as null.
            if (size == 0) {
                this.trainResult = null;
            } else {
                // Capacity is capped at the remaining bytes divided by 4, so a corrupt count such
                // as 2,000,000,000 with 40 bytes left preallocates only 10 slots; max(0, ...)
                // keeps a negative count from throwing, and such a count runs no iterations.
                this.trainResult = new ArrayList<TrainProgramResultBean>(Math.max(0, Math.min(size, (end - ps.position) / 4)));
                for (int i = 0; i < size; i++) {
                    this.trainResult.add(TrainProgramResultBean.parse(ps));
                }
            }
        }
        // Jumping to end skips any unread bytes, so the trailer is read from the right place even
        // when fields were skipped or extra ones follow.
        ps.position = end;
        this.msgId = ps.readLong();
        this.timestamp = ps.readLong();
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"JoinTrainProgramListResponse\":{");
        sb.append("\"errCode\":").append(this.errCode);
        sb.append(",\"trainResult\":");
        Message2.appendList(this.trainResult, sb);
        sb.append("}}");
    }

    public byte[] encode(boolean asDirectMessage) throws IOException {
        boolean useCompress;
        // Compression applies only when type 132 is registered in compressedTypes and the message
        // is not encoded as a direct message.
        if (!asDirectMessage && compressedTypes.containsKey(132)) {
            useCompress = true;
        } else {
            useCompress = false;
        }
        ByteArrayOutputStream bao;
        OutputStream lo;
        DeflaterOutputStream dos = null;
        if (useCompress) {
            bao = new ByteArrayOutputStream();
            // the high bit of the type marks a compressed body
            ByteBuffer2.writeInt(bao,-2147483516);
            // Four zero bytes reserve the length slot; it is written before the deflater is
            // attached so it stays uncompressed and can be patched in place.
            ByteBuffer2.writeInt(bao, 0);
            lo = dos = new DeflaterOutputStream(bao);
        } else {
            bao = new ByteArrayOutputStream();
            lo = bao;
            ByteBuffer2.writeInt(lo,132);
            ByteBuffer2.writeInt(lo, 0);
        }

        ByteBuffer2.writeShort(lo, this.errCode);
        int size;
        if (this.trainResult != null) {
            size = this.trainResult.size();
        } else {
            size = 0;
        }
        ByteBuffer2.writeInt(lo, size);
        for (int i = 0; i < size; i++) {
            // A null entry is written as a 4-byte zero in its place.
            if (this.trainResult.get(i) == null) {
                ByteBuffer2.writeInt(lo, 0);
            } else {
                this.trainResult.get(i).writeTo(lo);
            }
        }
        ByteBuffer2.writeLong(lo, this.msgId);
        ByteBuffer2.writeLong(lo, this.timestamp);
        if (useCompress) {
            // finish flushes the remaining deflated data; close also closes bao, which is harmless
            // because a ByteArrayOutputStream keeps its bytes after close.
            dos.finish();
            dos.close();
        }

        // The stored length excludes the 8-byte header and, when compressed, counts deflated
        // bytes: a 40-byte buffer stores 32.
        byte[] buff = bao.toByteArray();
        bao.close();
        // fill in the length placeholder
        ByteBuffer2.writeInt(buff, 4, buff.length - 8);
        return buff;
    }

    @Override
    public int getType() {
        return 132;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public short getErrCode() {
        return this.errCode;
    }

    public List<TrainProgramResultBean> getTrainResult() {
        return this.trainResult;
    }

    @Override
    public String toString() {
        return "JoinTrainProgramListResponse<errCode:" + this.errCode + ", trainResult:" + this.trainResult + ">";
    }

}
