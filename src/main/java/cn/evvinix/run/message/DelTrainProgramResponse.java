/*
 * Message of type 130 whose body is a single short errCode ahead of the inherited msgId and
 * timestamp. parseBody reads it, and getErrCode overrides the Message2 accessor to return it.
 * encode writes the same layout behind the 8-byte header.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class DelTrainProgramResponse extends Message2 {

    protected short errCode;

    @Override
    public String toJson(){
        StringBuilder builder = new StringBuilder();
        appendJson(builder);
        return builder.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 stream, int size){
        int start = stream.position;
        // end stops 16 bytes early for the trailer; size 18 puts end at start + 2, exactly the
        // short, and size 16 leaves errCode at 0.
        int end = start + size - 16;

        if (stream.position < end) {
                errCode = stream.readShort();
        }
        stream.position = end;
        super.msgId = stream.readLong();
        super.timestamp = stream.readLong();

    }

    public void appendJson(StringBuilder sb){
        sb.append("{\"DelTrainProgramResponse\":{");

        sb.append("\"errCode\":").append(errCode);
        sb.append("}}");
    }

    public byte[] encode(boolean compress) throws IOException {
        OutputStream out;
        ByteArrayOutputStream bytesOut;
        DeflaterOutputStream deOut = null;

        boolean doCompress = false;
        // Compresses only when the argument is false and type 130 is in compressedTypes; serialize
        // passes false.
        if (!compress && compressedTypes.containsKey(130)) {
            doCompress = true;
        }

        if (doCompress) {
            bytesOut = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bytesOut, -2147483518); //type
            ByteBuffer2.writeInt(bytesOut, 0); // length pending
            deOut = new DeflaterOutputStream(bytesOut);
            out = deOut;
        } else {
            bytesOut = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bytesOut, 130); //type
            ByteBuffer2.writeInt(bytesOut, 0); // length pending
            out = bytesOut;
        }

        ByteBuffer2.writeShort(out, errCode);
        ByteBuffer2.writeLong(out, super.msgId);
        ByteBuffer2.writeLong(out, super.timestamp);

        if (doCompress) {
            deOut.finish();
            deOut.close();
        }

        byte[] allBytes = bytesOut.toByteArray();
        bytesOut.close();
        // Uncompressed, the length written at offset 4 is 18: one short and two longs.
        ByteBuffer2.writeInt(allBytes, 4, allBytes.length - 8);
        return allBytes;
    }

    @Override
    public int getType() {
        return 130;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }


    @Override
    public short getErrCode() {
        return errCode;
    }

    @Override
    public String toString(){
        return "DelTrainProgramResponse<errCode:" + errCode + ">";
    }
}
