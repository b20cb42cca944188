/*
 * Encodes and decodes a type-31 message holding a short error code, a text message and a list of
 * UserEntryBean records, which are exposed through getters. parseBody reads it from a buffer
 * positioned at the body. serialize writes the same layout of header, fields, msgId and timestamp,
 * and appendJson and toString render it as text.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class BindIdentityResponse extends Message2 {
    protected short errCode;
    protected String msg;
    protected List<UserEntryBean> userEntryList;

    @Override
    public String toJson() {
        StringBuilder jsonBuilder = new StringBuilder();
        appendJson(jsonBuilder);
        return jsonBuilder.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 buffer2, int bodyLength) throws UnsupportedEncodingException {
        // The last 16 bytes of the body are msgId and timestamp, and fields are read only while
        // position is before realEndIndex. Fields are not reset first, so a field missing from the
        // body keeps whatever value the object already had.
        int realEndIndex = buffer2.position + bodyLength - 16;
        if (buffer2.position < realEndIndex) {
            errCode = buffer2.readShort();
            if (buffer2.position < realEndIndex) {
                msg = buffer2.readString();
                if (buffer2.position < realEndIndex) {
                    // The list is an int count followed by the entries. A count of 0 yields null
                    // rather than an empty list, so an empty list round-trips to null. The initial
                    // capacity is capped at the bytes left before realEndIndex, so a large count
                    // cannot preallocate beyond the body. A negative count makes the ArrayList
                    // constructor throw IllegalArgumentException.
                    int lengthuserEntryList = buffer2.readInt();
                    if (lengthuserEntryList == 0) {
                        userEntryList = null;
                    } else {
                        userEntryList = new ArrayList<>(Math.min(lengthuserEntryList, Math.max(0, realEndIndex - buffer2.position)));
                    }
                    for (int ii = 0; ii < lengthuserEntryList; ii++) {
                        userEntryList.add(UserEntryBean.parse(buffer2));
                    }
                }
            }
        }
        buffer2.position = realEndIndex;
        msgId = buffer2.readLong();
        timestamp = buffer2.readLong();
    }


    public void appendJson(StringBuilder jsonBuilder) {
        jsonBuilder.append("{");
        jsonBuilder.append("\"BindIdentityResponse\"").append(":").append("{");
        jsonBuilder.append("\"errCode\"").append(":").append(errCode);
        jsonBuilder.append(",\"msg\"").append(":").append(Message2.quoteJson(msg));
        jsonBuilder.append(",\"userEntryList\"").append(":");
        Message2.appendList(userEntryList, jsonBuilder);
        jsonBuilder.append("}");
        jsonBuilder.append("}");
    }

    public byte[] serialize(boolean ifCompress) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = null;
        OutputStream outputStream = null;
        DeflaterOutputStream deflaterOutputStream = null;
        // Passing true turns compression off; the compressed type word -2147483617 is
        // Integer.MIN_VALUE + 31.
        boolean compress = !ifCompress && compressedTypes.containsKey(31);
        if (compress) {
            byteArrayOutputStream = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(byteArrayOutputStream, -2147483617);
            ByteBuffer2.writeInt(byteArrayOutputStream, 0);
            deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream);
            outputStream = deflaterOutputStream;
        } else {
            byteArrayOutputStream = new ByteArrayOutputStream();
            outputStream = byteArrayOutputStream;
            ByteBuffer2.writeInt(outputStream, 31);
            ByteBuffer2.writeInt(outputStream, 0);
        }
        ByteBuffer2.writeShort(outputStream, errCode);
        ByteBuffer2.writeString(outputStream, msg);
        // A null list is written as count 0, and each null entry as a single zero int in place of
        // its encoding, so exactly count items follow the count.
        int lengthuserEntryList = (userEntryList != null) ? userEntryList.size() : 0;
        ByteBuffer2.writeInt(outputStream, lengthuserEntryList);
        for (int i = 0; i < lengthuserEntryList; i++) {
            if (userEntryList.get(i) == null) {
                ByteBuffer2.writeInt(outputStream, 0);
            } else {
                userEntryList.get(i).writeTo(outputStream);
            }
        }
        ByteBuffer2.writeLong(outputStream, msgId);
        ByteBuffer2.writeLong(outputStream, timestamp);
        if (compress) {
            deflaterOutputStream.finish();
            deflaterOutputStream.close();
        }
        byte[] result = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        // Example: an errCode, a null msg and no entries give 2 + 4 + 4 body bytes plus 16 trailer
        // bytes, so the array is 34 bytes and the length is 26.
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 31;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.serialize(false);
    }

    @Override
    public short getErrCode() {
        return errCode;
    }

    public String getMsg() {
        return msg;
    }

    public List<UserEntryBean> getUserEntryList() {
        return userEntryList;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BindIdentityResponse");
        b.append("<");
        b.append("errCode").append(":").append(errCode);
        b.append(", ");
        b.append("msg").append(":").append(msg);
        b.append(", ");
        b.append("userEntryList").append(":").append(userEntryList);
        b.append(">");
        return b.toString();
    }
}
