/*
 * Carries a set of limits and thresholds as message type 98: timeline post, comment and line
 * limits, image size bounds, GPS thresholds, a URL and a user name limit. parseBody decodes them
 * in a fixed order. encode writes the same order behind an 8-byte header whose size word is
 * patched last, and appendJson renders them as a JSON object. The two binary methods must keep the
 * same field order and widths for a message to round-trip.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.zip.DeflaterOutputStream;

public class SystemPreferenceMessage extends Message2 {
	protected short timelinePostLimit;
	protected short timelineCommentLimit;
	protected short timelineMaxLines;
	protected short timelineBriefLines;
	protected short imageUploadMaxDemension;
	protected int imageMaxArea;
	/**
	 * This is null both when absent and when the received array is empty; encode writes either
	 * case as a zero length.
	 */
	protected Float[] gpsAccuracyThreshold;
	protected float gpsGapThreshold;
	protected String activityListURL;
	protected short userNameLimit;


	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		appendJson(builder);
		return builder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 bb, int bodySize) throws UnsupportedEncodingException {
		int oldPos = bb.position;

		// remain excludes the trailing 16 bytes of msgId and timestamp.
		int remain = oldPos + bodySize - 16;

		// Fields are read in nesting order only while bytes remain, so a body that stops early
		// leaves the rest at their defaults, zero or null.
		if(bb.position < remain) {
			timelinePostLimit = bb.readShort();

			if(bb.position < remain) {
				timelineCommentLimit = bb.readShort();

				if(bb.position < remain) {
					timelineMaxLines = bb.readShort();

					if(bb.position < remain) {
						timelineBriefLines = bb.readShort();

						if(bb.position < remain) {
							imageUploadMaxDemension = bb.readShort();

							if(bb.position < remain) {
								imageMaxArea = bb.readInt();

								if(bb.position < remain) {
									int arrayLen = bb.readInt();
									// The count is bounded by how many floats fit before remain.
									// With 10 bytes left at most 2 are accepted, and a negative or
									// larger count throws IllegalArgumentException before any
									// allocation.
									if(arrayLen < 0 || arrayLen > (remain - bb.position) / 4) {
										throw new IllegalArgumentException("Invalid array length: " + arrayLen);
									}
									gpsAccuracyThreshold = arrayLen == 0 ? null : new Float[arrayLen];
									for(int i = 0; i < arrayLen; i++) {
										gpsAccuracyThreshold[i] = Float.valueOf(bb.readFloat());
									}

									if(bb.position < remain) {
										gpsGapThreshold = bb.readFloat();

										// activityListURL and userNameLimit are read only after
										// gpsGapThreshold has been, and each checks remain on its
										// own.
										if(bb.position < remain) {
											activityListURL = bb.readString();
										}

										if(bb.position < remain) {
											userNameLimit = bb.readShort();
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Unread trailing fields are skipped, so msgId and timestamp come from the last 16 bytes.
		bb.position = remain;
		msgId = bb.readLong();
		timestamp = bb.readLong();
	}

	public void appendJson(StringBuilder builder) {
		// The format allows up to 17 fractional digits with no trailing zeros, so 2.5f prints as
		// 2.5 and 3.0f as 3, with no scientific notation.
		DecimalFormat numberFormat = new DecimalFormat("#.#################");
		builder.append("{").append("\"SystemPreferenceMessage\":{").append("\"timelinePostLimit\":").append(timelinePostLimit)
			.append(",").append("\"timelineCommentLimit\":").append(timelineCommentLimit)
			.append(",").append("\"timelineMaxLines\":").append(timelineMaxLines)
			.append(",").append("\"timelineBriefLines\":").append(timelineBriefLines)
			.append(",").append("\"imageUploadMaxDemension\":").append(imageUploadMaxDemension)
			.append(",").append("\"imageMaxArea\":").append(imageMaxArea)
			.append(",").append("\"gpsAccuracyThreshold\":");
				Message2.appendNumbers(gpsAccuracyThreshold, builder);
			builder.append(",").append("\"gpsGapThreshold\":").append(numberFormat.format(gpsGapThreshold))
			.append(",").append("\"activityListURL\":").append(Message2.quoteJson(activityListURL))
			.append(",").append("\"userNameLimit\":").append(userNameLimit)
			.append("}").append("}");
	}

	public byte[] encode(boolean forceUncompressed) throws IOException {
		boolean useDeflater = false;
		if(!forceUncompressed) {
			// Compression is used only when type 98 is a key in compressedTypes and the caller did
			// not force plain output.
			if(compressedTypes.containsKey(98)) {
				useDeflater = true;
			}
		}

		ByteArrayOutputStream baos = null;
		OutputStream rootStream = null;
		DeflaterOutputStream deflater = null;

		if(useDeflater) {
			baos = new ByteArrayOutputStream();
			rootStream = baos;

			// Setting the high bit tells the reader that the body after the 8-byte header is
			// deflated.
			ByteBuffer2.writeInt(rootStream, 98 | 0x80000000);
			ByteBuffer2.writeInt(rootStream, 0);	// size not known yet

			// Only the fields pass through the deflater; the two header ints were written straight
			// to baos.
			deflater = new DeflaterOutputStream(baos);
			rootStream = deflater;
		} else {
			baos = new ByteArrayOutputStream();
			rootStream = baos;

			ByteBuffer2.writeInt(rootStream, 98);
			ByteBuffer2.writeInt(rootStream, 0);	// size not known yet
		}

		OutputStream hStream = rootStream;
		ByteBuffer2.writeShort(hStream, timelinePostLimit);
		ByteBuffer2.writeShort(hStream, timelineCommentLimit);
		ByteBuffer2.writeShort(hStream, timelineMaxLines);
		ByteBuffer2.writeShort(hStream, timelineBriefLines);
		ByteBuffer2.writeShort(hStream, imageUploadMaxDemension);
		ByteBuffer2.writeInt(hStream, imageMaxArea);

		// A null array is written as length 0 with no elements.
		int arrayLen = gpsAccuracyThreshold != null ? gpsAccuracyThreshold.length : 0;
		ByteBuffer2.writeInt(hStream, arrayLen);
		for(int i = 0; i < arrayLen; i++) {
			ByteBuffer2.writeFloat(hStream, gpsAccuracyThreshold[i].floatValue());
		}

		ByteBuffer2.writeFloat(hStream, gpsGapThreshold);
		ByteBuffer2.writeString(hStream, activityListURL);
		ByteBuffer2.writeShort(hStream, userNameLimit);
		ByteBuffer2.writeLong(hStream, msgId);
		ByteBuffer2.writeLong(hStream, timestamp);

		if(useDeflater) {
			// finish must run before toByteArray so that all compressed bytes are in baos.
			deflater.finish();
			deflater.close();
		}

		byte[] content = baos.toByteArray();
		baos.close();
		// The size counts everything after the two header ints, which is the compressed length
		// when deflated, and it overwrites the zero at offset 4.
		int contentSize = content.length - 8;
		ByteBuffer2.writeInt(content, 4, contentSize);

		return content;
	}

	@Override
	public int getType() {
		return 98;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	public short getTimelinePostLimit(){
		return timelinePostLimit;
	}

	public short getTimelineCommentLimit(){
		return timelineCommentLimit;
	}

	public short getImageUploadMaxDemension(){
		return imageUploadMaxDemension;
	}

	public int getImageMaxArea(){
		return imageMaxArea;
	}

	public Float[] getGpsAccuracyThreshold(){
		return gpsAccuracyThreshold;
	}

	public float getGpsGapThreshold(){
		return gpsGapThreshold;
	}

	public String getActivityListURL() {
		return activityListURL;
	}

	public short getUserNameLimit() {
		return userNameLimit;
	}

	@Override
	public String toString() {
		return "SystemPreferenceMessage<" + "timelinePostLimit:" + timelinePostLimit + ", " + "timelineCommentLimit:" + timelineCommentLimit + ", " + "timelineMaxLines:" + timelineMaxLines + ", " + "timelineBriefLines:" + timelineBriefLines + ", " + "imageUploadMaxDemension:" + imageUploadMaxDemension + ", " + "imageMaxArea:" + imageMaxArea + ", " + "gpsAccuracyThreshold:" + gpsAccuracyThreshold + ", " + "gpsGapThreshold:" + gpsGapThreshold + ", " + "activityListURL:" + activityListURL + ", " + "userNameLimit:" + userNameLimit + ">";
	}
}
