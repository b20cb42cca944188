/*
 * Decodes and encodes the type-56 reply holding an error code, a voices list, an emotionTS and an
 * emotions list of LiveMessageBean. parseBody reads these in that order while bytes remain before
 * the 16-byte trailer, then reads msgId and timestamp from it. encode writes the same order after
 * an 8-byte header and back-fills the length. It deflates the body when type 56 is in
 * compressedTypes and the encode is not direct. The getters return the stored lists themselves.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class LiveEmotionsForRunnerResponse extends Message2 {
    protected short errCode;
    protected List<LiveMessageBean> voices;
    protected long emotionTS;
    protected List<LiveMessageBean> emotions;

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
        // Each guard lets a short body stop early; with only the trailer present, errCode and
        // emotionTS stay 0 and both lists stay null.
        if (ps.position < end) {
            this.errCode = ps.readShort();
        }
        if (ps.position < end) {
            int size = ps.readInt();
            // A count of 0 gives null, so an empty voices list does not round-trip as empty.
            if (size == 0) {
                this.voices = null;
            } else {
                // Preallocation is bounded by the remaining bytes divided by 4: a count of 1000
                // with 80 bytes left reserves 20 slots. A negative count reserves 0 and adds
                // nothing.
                this.voices = new ArrayList<LiveMessageBean>(Math.max(0, Math.min(size, (end - ps.position) / 4)));
                for (int i = 0; i < size; i++) {
                    this.voices.add(LiveMessageBean.parse(ps));
                }
            }
        }
        // emotionTS sits between the two lists, so it is read only after every voice record is
        // consumed.
        if (ps.position < end) {
            this.emotionTS = ps.readLong();
        }
        if (ps.position < end) {
            int size = ps.readInt();
            if (size == 0) {
                this.emotions = null;
            } else {
                this.emotions = new ArrayList<LiveMessageBean>(Math.max(0, Math.min(size, (end - ps.position) / 4)));
                for (int i = 0; i < size; i++) {
                    this.emotions.add(LiveMessageBean.parse(ps));
                }
            }
        }
        // Jumping to end realigns on the trailer however far the list parsing got.
        ps.position = end;
        this.msgId = ps.readLong();
        this.timestamp = ps.readLong();
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"LiveEmotionsForRunnerResponse\":{");
        sb.append("\"errCode\":").append(this.errCode);
        sb.append(",\"voices\":");
        Message2.appendList(this.voices, sb);
        // emotionTS is quoted to appear as a JSON string.
        sb.append(",\"emotionTS\":").append("\"").append(this.emotionTS).append("\"");
        sb.append(",\"emotions\":");
        Message2.appendList(this.emotions, sb);
        sb.append("}}");
    }

    public byte[] encode(boolean asDirectMessage) throws IOException {
        boolean useCompress;
        if (!asDirectMessage && compressedTypes.containsKey(56)) {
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
            ByteBuffer2.writeInt(bao,-2147483592);
            ByteBuffer2.writeInt(bao, 0);
            lo = dos = new DeflaterOutputStream(bao);
        } else {
            bao = new ByteArrayOutputStream();
            lo = bao;
            ByteBuffer2.writeInt(lo,56);
            ByteBuffer2.writeInt(lo, 0);
        }

        ByteBuffer2.writeShort(lo, this.errCode);
        // size is reused for both lists; it is recomputed from each list before that list's count
        // is written.
        int size;
        if (this.voices != null) {
            size = this.voices.size();
        } else {
            size = 0;
        }
        ByteBuffer2.writeInt(lo, size);
        for (int i = 0; i < size; i++) {
            // A null element is written as a 4-byte zero.
            if (this.voices.get(i) == null) {
                ByteBuffer2.writeInt(lo, 0);
            } else {
                this.voices.get(i).write(lo);
            }
        }
        ByteBuffer2.writeLong(lo, this.emotionTS);
        if (this.emotions != null) {
            size = this.emotions.size();
        } else {
            size = 0;
        }
        ByteBuffer2.writeInt(lo, size);
        for (int i = 0; i < size; i++) {
            if (this.emotions.get(i) == null) {
                ByteBuffer2.writeInt(lo, 0);
            } else {
                this.emotions.get(i).write(lo);
            }
        }
        ByteBuffer2.writeLong(lo, this.msgId);
        ByteBuffer2.writeLong(lo, this.timestamp);
        if (useCompress) {
            // Finishing before toByteArray ensures bao holds the full deflated stream; closing the
            // deflater also closes bao, which leaves its bytes readable.
            dos.finish();
            dos.close();
        }

        // Example: an uncompressed reply with errCode and two empty lists is 8 + 2 + 4 + 8 + 4 +
        // 16 = 42 bytes, and 34 is stored at offset 4.
        byte[] buff = bao.toByteArray();
        bao.close();
        // fill in the length placeholder
        ByteBuffer2.writeInt(buff, 4, buff.length - 8);
        return buff;
    }

    @Override
    public int getType() {
        return 56;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public short getErrCode() {
        return this.errCode;
    }

    public List<LiveMessageBean> getVoices() {
        return this.voices;
    }

    public long getEmotionTs() {
        return this.emotionTS;
    }

    public List<LiveMessageBean> getEmotions() {
        return this.emotions;
    }

    @Override
    public String toString() {
        return "LiveEmotionsForRunnerResponse<errCode:" + this.errCode + ", voices:" + this.voices + ", emotionTS:" + this.emotionTS + ", emotions:" + this.emotions + ">";
    }

}
