/*
 * Reads big-endian primitives, strings and arrays from a byte array through a public cursor, and
 * writes the same encodings to an OutputStream through static methods. Every read advances
 * position by the bytes consumed, and message parsers also assign position directly to skip ahead.
 * An instance therefore carries mutable state and suits one reader at a time. A string is a 4-byte
 * byte count followed by UTF-8 bytes, and an array is a 4-byte element count followed by its
 * elements.
 */
package cn.evvinix.run.message;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ByteBuffer2 {
    private final byte[] buffer;
    public int position = 0;

    /**
     * The array is kept as given, not copied.
     */
    public ByteBuffer2(byte[] bytes) {
        this.buffer = bytes;
    }


    //================ read =============================================================================================

    public int readInt() {
        int r = readIntAt(buffer, position);
        position += 4;
        return r;
    }

    public Integer[] readIntegers() {
        Integer[] integers = null;
        // A count of 0 returns null, not an empty array. checkCount rejects counts that cannot fit
        // at 4 bytes each before the allocation. A negative count passes it, and the allocation
        // then throws NegativeArraySizeException.
        int len = readInt();
        checkCount(len, 4);
        if (len == 0) {
            integers = null;
        } else {
            integers = new Integer[len];
        }
        for (int i = 0; i < len; i++) {
            integers[i] = readInt();
        }
        return integers;
    }

    public String[] readStrings() throws UnsupportedEncodingException {
        String[] strings = null;
        int len = readInt();
        checkCount(len, 4);
        if (len == 0) {
            strings = null;
        } else {
            strings = new String[len];
        }
        for (int i = 0; i < len; i++) {
            strings[i] = readString();
        }
        return strings;
    }

    public long readLong() {
        long high = ((long) readInt()) << 32;
        // Masking the low half keeps a negative low int from sign-extending over the high 32 bits;
        // high 1 and low -1 give 0x1FFFFFFFF, not -1.
        long low = readInt() & 0xFFFFFFFFL;
        return high | low;
    }

    public byte readByte() {
        return buffer[position++];
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public short readShort() {
        // Bytes 0x01 0xFF give 511; bytes 0xFF 0xFF give 0xFFFF, which the cast turns into -1.
        short r = (short) ((buffer[this.position + 1] & 0xFF) | ((buffer[this.position] << 8) & 0xFF00));
        this.position += 2;
        return r;
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public byte[] readBytes(int length) {
        // A negative length passes checkCount and then fails at the allocation with
        // NegativeArraySizeException.
        checkCount(length, 1);
        byte[] array = new byte[length];
        System.arraycopy(buffer, position, array, 0, length);
        position += length;
        return array;
    }

    public String readString() throws UnsupportedEncodingException {
        // A length of 0 or less returns an empty string without reading further, so a null written
        // by writeString reads back as an empty string.
        int byteLength = readInt();
        if (byteLength <= 0) {
            return "";
        }
        return new String(readBytes(byteLength), "utf-8");
    }

    //================ write =============================================================================================

    public static int writeInt(byte[] gData, int offset, int i) {
        gData[offset] = (byte)(i>>24);
        gData[offset+1] = (byte)(i>>16);
        gData[offset+2] = (byte)(i>>8);
        gData[offset+3] = (byte)i;
        // Returns the offset just past the four bytes. Serializers use this overload to patch a
        // length into a finished array.
        return offset + 4;
    }

    public static void writeInt(OutputStream os, int i) throws IOException {
        os.write((byte)(i>>24));
        os.write((byte)(i>>16));
        os.write((byte)(i>>8));
        os.write((byte)i);
    }

    public static void writeIntegers(OutputStream os, Integer[] integers) throws IOException {
        int outLen = (integers != null) ? integers.length : 0;
        writeInt(os, outLen);
        for (int i = 0; i < outLen; ++i) {
            // Null elements are written as 0 and read back as 0.
            writeInt(os, (null == integers[i]) ? 0 : integers[i]);
        }
    }

    public static void writeStrings(OutputStream os, String[] strings) throws IOException {
        int outLen = (strings != null) ? strings.length : 0;
        writeInt(os, outLen);
        for (int i = 0; i < outLen; ++i) {
            writeString(os, (strings[i] == null) ? null : strings[i]);
        }
    }

    public static void writeLong(OutputStream os, long g) throws IOException {
        writeInt(os, (int)(g >> 32));
        writeInt(os, (int)g);
    }

    public static void writeByte(OutputStream os, int c) throws IOException {
        os.write((byte) c);
    }

    public static void writeBoolean(OutputStream os, boolean c) throws IOException {
        os.write(c ? (byte) 1 : (byte) 0);
    }

    public static void writeShort(OutputStream os, short s) throws IOException {
        os.write((byte) (s >> 8));
        os.write((byte) s);
    }

    public static void writeFloat(OutputStream os, float f) throws IOException {
        int i = Float.floatToIntBits(f);
        writeInt(os, i);
    }

    public static void writeString(OutputStream os, String s) throws IOException {
        if (s == null) {
            writeInt(os, 0);
        } else {
            byte[] bytes = s.getBytes("utf-8");
            writeInt(os, bytes.length);
            os.write(bytes);
        }
    }

    //================ helper method =============================================================================================

    public static int readIntAt(byte[] bytes, int offset) {
        // Each byte is masked after shifting because Java bytes are signed. Bytes 00 00 01 80 give
        // 384, whereas an unmasked 0x80 would sign-extend into the upper bits.
        return (bytes[offset + 3] & 0xFF) | ((bytes[offset + 2] << 8) & 0xFF00) | ((bytes[offset + 1] << 16) & 0xFF0000) | ((bytes[offset] << 24) & 0xFF000000);
    }

    public static short readShortAt(byte[] bytes, int offset) {
        return (short) ((bytes[offset + 1] & 0xFF) | ((bytes[offset] << 8) & 0xFF00));
    }

    private void checkCount(int count, int elementSize) {
        int remaining = buffer.length - position;
        // Dividing remaining by elementSize avoids the int overflow of count times elementSize; a
        // count of 0x40000000 times 4 would wrap to 0. Counts of 0 or less pass, and remaining is
        // negative once position has run past the end.
        if (count > 0 && (remaining < 0 || count > remaining / elementSize)) {
            throw new IndexOutOfBoundsException("count " + count + " exceeds remaining " + remaining);
        }
    }


}
