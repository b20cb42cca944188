/*
 * Message of type 110 carrying a list of AdvertisingInfoBean entries ahead of the inherited msgId
 * and timestamp. parseBody reads a counted list of beans, and getAds returns it. encode writes the
 * count, then each bean, or an int 0 in place of a null entry, then the trailer.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class CoopenAdvertisingResponse extends Message2 {

    /**
     * Null when the received count was zero or negative, or when the body held no list at all.
     */
    protected List<AdvertisingInfoBean> ads;

    @Override
    public String toJson(){
        StringBuilder builder = new StringBuilder();
        appendJson(builder);
        return builder.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 stream, int size) throws UnsupportedEncodingException {
        int start = stream.position;
        int end = start + size - 16;

        if (stream.position < end) {

                int theListSize = stream.readInt();
                // Capacity is capped at the bytes left divided by 4, so a huge count in a short
                // body cannot force a large allocation; with 40 bytes left and a count of 1000,
                // the list starts at capacity 10.
                ads = (theListSize <= 0)? null : new ArrayList<AdvertisingInfoBean>(Math.max(0, Math.min(theListSize, (end - stream.position) / 4)));
                // The loop also stops at end, so a count larger than the body yields fewer entries
                // instead of reading into the trailer.
                for(int j=0; j<theListSize && stream.position < end; ++j){
                    AdvertisingInfoBean theObj = AdvertisingInfoBean.parse(stream);
                    ads.add(theObj);
                }
        }
        stream.position = end;
        super.msgId = stream.readLong();
        super.timestamp = stream.readLong();

    }

    public void appendJson(StringBuilder sb){
        sb.append("{\"CoopenAdvertisingResponse\":{");

        sb.append("\"ads\":");
        appendList(ads, sb);
            sb.append("}}");
    }

    public byte[] encode(boolean compress) throws IOException {
        OutputStream out;
        ByteArrayOutputStream bytesOut;
        DeflaterOutputStream deOut = null;

        boolean doCompress = false;
        if (!compress && compressedTypes.containsKey(110)) {
            doCompress = true;
        }

        if (doCompress) {
            bytesOut = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bytesOut, -2147483538); //type
            ByteBuffer2.writeInt(bytesOut, 0); // length pending
            deOut = new DeflaterOutputStream(bytesOut);
            out = deOut;
        } else {
            bytesOut = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bytesOut, 110); //type
            ByteBuffer2.writeInt(bytesOut, 0); // length pending
            out = bytesOut;
        }

        // A null list is written as count 0, and so is an empty one; both read back as null.
        int theListSize = (ads==null)? 0 : ads.size();
        ByteBuffer2.writeInt(out, theListSize);
            for(int j=0; j<theListSize; ++j){
                if (ads.get(j) == null){
                    ByteBuffer2.writeInt(out, 0);
                }else{
                    ads.get(j).writeTo(out);
                }
            }
        ByteBuffer2.writeLong(out, super.msgId);
        ByteBuffer2.writeLong(out, super.timestamp);

        if (doCompress) {
            deOut.finish();
            deOut.close();
        }

        byte[] allBytes = bytesOut.toByteArray();
        bytesOut.close();
        ByteBuffer2.writeInt(allBytes, 4, allBytes.length - 8);
        return allBytes;
    }

    @Override
    public int getType() {
        return 110;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }


    public List<AdvertisingInfoBean> getAds() {
        return ads;
    }

    @Override
    public String toString(){
        return "CoopenAdvertisingResponse<ads:" + ads + ">";
    }
}
