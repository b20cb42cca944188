/*
 * Writes booleans, numbers, strings and arrays as big-endian bytes to an OutputStream or into a
 * byte array, and reads them back from a wrapped byte array. Every multi-byte value is built from
 * 4-byte ints: longs and doubles are written as the high int then the low int, and floats and
 * doubles go through their raw bit patterns. Strings and arrays carry an int length prefix. Reads
 * must follow the order of the writes, because each read advances the shared m_iReadCursor by the
 * bytes it consumes.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ByteArray {

	private final byte[] bytes;

	/**
	 * Index of the next byte to read. It is public, so callers can reposition it. No read checks
	 * bounds, so reading past the end throws an index exception.
	 */
	public int m_iReadCursor = 0;

	public ByteArray(byte[] bytes) {
		// Keeps the given array reference, so later changes to that array are seen by reads.
		this.bytes = bytes;
	}

	public static void booleanToBAOS(OutputStream baos, boolean value)
			throws IOException {
		// One byte, 1 or 0; readBoolean treats any nonzero byte as true.
		baos.write(value ? 1 : 0);
	}

	public static void byteToBAOS(OutputStream baos, int value)
			throws IOException {
		baos.write((byte) value);
	}

	public static void doubleArrToBAOS(OutputStream baos, Double[] arr)
			throws IOException {
		// A null array is written as length 0, the same as an empty one, and readDoubleArr returns
		// null for both. Null elements are written as 0.0.
		int arrLength = arr != null ? arr.length : 0;
		ByteArray.intToBAOS(baos, arrLength);
		for (int k = 0; k < arrLength; k++) {
			ByteArray.doubleToBAOS(baos, arr[k] == null ? 0.0d : arr[k]);
		}
	}

	public static void doubleToBAOS(OutputStream baos, double value)
			throws IOException {
		ByteArray.longToBAOS(baos, Double.doubleToLongBits(value));
	}

	public static void floatToBAOS(OutputStream baos, float value)
			throws IOException {
		ByteArray.intToBAOS(baos, Float.floatToIntBits(value));
	}

	public static void intArrToBAOS(OutputStream baos, Integer[] arr)
			throws IOException {
		int arrLength = arr != null ? arr.length : 0;
		ByteArray.intToBAOS(baos, arrLength);
		for (int k = 0; k < arrLength; k++) {
			ByteArray.intToBAOS(baos, arr[k] == null ? 0 : arr[k].intValue());
		}
	}

	public static void intToBAOS(OutputStream baos, int value)
			throws IOException {
		// Most significant byte first; 0x01020304 writes 01 02 03 04.
		baos.write((byte) (value >> 24));
		baos.write((byte) (value >> 16));
		baos.write((byte) (value >> 8));
		baos.write((byte) (value));
	}

	public static int intToBytes(byte[] bytes, int offset, int value) {
		bytes[offset] = (byte) (value >> 24);
		bytes[offset + 1] = (byte) (value >> 16);
		bytes[offset + 2] = (byte) (value >> 8);
		bytes[offset + 3] = (byte) value;
		return offset + 4;
	}

	public static void longToBAOS(OutputStream baos, long value)
			throws IOException {
		ByteArray.intToBAOS(baos, (int) (value >> 32));
		ByteArray.intToBAOS(baos, (int) value);
	}

	public static void pointToBAOS(OutputStream baos, Double[] point)
			throws IOException {
		// Needs at least two non-null elements, since unboxing a null element throws
		// NullPointerException.
		ByteArray.doubleToBAOS(baos, point[0]);
		ByteArray.doubleToBAOS(baos, point[1]);
	}

	public static int readInt(byte[] b, int offset) {
		// Masking each shifted byte removes sign extension. Bytes FF 00 00 01 give 0xFF000001,
		// which is -16777215.
		return b[offset + 3] & 0xFF | (b[offset + 2] << 8) & 0xFF00
				| (b[offset + 1] << 16) & 0xFF0000 | (b[offset] << 24)
				& 0XFF000000;
	}

	public static short readShort(byte[] b, int offset) {
		return (short) (b[offset + 1] & 0xFF | (b[offset] << 8) & 0xFF00);
	}

	public static void shortToBAOS(OutputStream baos, short value)
			throws IOException {
		baos.write((byte) (value >> 8));
		baos.write((byte) (value));
	}

	public static void stringArrToBAOS(OutputStream baos, String[] arr)
			throws IOException {
		int arrLength = arr != null ? arr.length : 0;
		ByteArray.intToBAOS(baos, arrLength);
		for (int k = 0; k < arrLength; k++) {
			// A null element is written with length prefix 0 and is read back as "".
			ByteArray.stringToBAOS(baos, arr[k] == null ? null : arr[k]);
		}
	}

	public static void stringToBAOS(OutputStream baos, String value)
			throws IOException {
		if (value == null) {
			ByteArray.intToBAOS(baos, 0);
		} else {
			// The prefix is the UTF-8 byte count, not the char count, so "é" gets prefix 2.
			final byte[] bytes = value.getBytes("utf-8");
			ByteArray.intToBAOS(baos, bytes.length);
			baos.write(bytes);
		}
	}

	/**
	 * The instance writers return the offset just past the written bytes, so calls can be chained.
	 */
	public int byteToBytes(byte[] bytes, int offset, int b) {
		bytes[offset] = (byte) b;
		return offset + 1;
	}

	public int bytesToBytes(byte[] bytes, int offset, byte[] b, int length) {
		// A length of zero or less copies nothing and returns the offset unchanged.
		if (length > 0) {
			System.arraycopy(b, 0, bytes, offset, length);
			offset += length;
		}
		return offset;
	}

	public int doubleToBytes(byte[] bytes, int offset, double value) {
		return longToBytes(bytes, offset, Double.doubleToLongBits(value));
	}

	public int floatToBytes(byte[] bytes, int offset, float value) {
		return intToBytes(bytes, offset, Float.floatToIntBits(value));
	}

	public int longToBytes(byte[] bytes, int offset, long value) {
		offset = intToBytes(bytes, offset, (int) (value >> 32));
		offset = intToBytes(bytes, offset, (int) value);
		return offset;
	}

	public boolean readBoolean() {
		return readByte() != 0;
	}

	public byte readByte() {
		return bytes[m_iReadCursor++];
	}

	public byte[] readBytes(int length) {
		byte[] b = new byte[length];
		System.arraycopy(bytes, m_iReadCursor, b, 0, length);
		m_iReadCursor += length;
		return b;
	}

	public double readDouble() {
		return Double.longBitsToDouble(readLong());
	}

	public Double[] readDoubleArr() {
		int arrLength = readInt();
		// A length prefix of 0 yields null rather than an empty array.
		Double[] arr = arrLength == 0 ? null : new Double[arrLength];
		for (int k = 0; k < arrLength; k++) {
			arr[k] = readDouble();
		}
		return arr;
	}

	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	public int readInt() {
		final int i = readInt(bytes, m_iReadCursor);
		m_iReadCursor += 4;
		return i;
	}

	public Integer[] readIntArr() {
		int arrLength = readInt();
		Integer[] arr = arrLength == 0 ? null : new Integer[arrLength];
		for (int k = 0; k < arrLength; k++) {
			arr[k] = readInt();
		}
		return arr;
	}

	public long readLong() {
		long i32 = readInt();
		long i = readInt();
		// The masks drop the sign extension of the low int. Without them, a low int of -1 would
		// set all 64 bits.
		return i32 << 32 & 0xFFFFFFFF00000000L | i & 0x00000000FFFFFFFFL;
	}

	public Object readObject() throws IOException, ClassNotFoundException {
		Object obj = null;
		// The int size prefix is followed by that many bytes of Java serialization. A size of zero
		// or less consumes nothing more and returns null.
		int byteSize = readInt();
		if (byteSize > 0) {
			ObjectInputStream ois = new ObjectInputStream(
					new ByteArrayInputStream(bytes, m_iReadCursor, byteSize));
			m_iReadCursor += byteSize;
			obj = ois.readObject();
		}
		return obj;
	}

	public Double[] readPoint() {
		// Java evaluates array initializers left to right, so x is read before y, matching
		// pointToBAOS.
		return new Double[] { readDouble(), readDouble() };
	}

	public Double[][] readPointArr(byte[] bytes) {
		int arrLength = readInt();
		Double[][] arr = arrLength == 0 ? null : new Double[arrLength][];
		for (int k = 0; k < arrLength; k++) {
			arr[k] = readPoint();
		}
		return arr;
	}

	public short readShort() {
		final short s = readShort(bytes, m_iReadCursor);
		m_iReadCursor += 2;
		return s;
	}

	public String readString() throws UnsupportedEncodingException {
		final int byteSize = readInt();
		// A prefix of zero or less returns "" and reads no further bytes.
		if (byteSize > 0) {
			return new String(readBytes(byteSize), "utf-8");
		} else {
			return "";
		}
	}

	public String[] readStringArr() throws UnsupportedEncodingException {
		int arrLength = readInt();
		String[] arr = arrLength == 0 ? null : new String[arrLength];
		for (int k = 0; k < arrLength; k++) {
			arr[k] = readString();
		}
		return arr;
	}
}
