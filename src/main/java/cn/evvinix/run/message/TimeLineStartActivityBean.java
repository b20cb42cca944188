/*
 * Holds the thirteen fields of a start-activity timeline entry and converts them to and from a
 * size-prefixed binary record and to JSON. write and parse agree on one field order. The nested
 * TimeLinePicLayoutBean, the TimeLineAdsBean list and the MusicBean are written inside the outer
 * record, so the outer size covers them too.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.List;

public class TimeLineStartActivityBean implements JsonConvertible{
	public String comment;
	public TimeLinePicLayoutBean photoLayout;
	public String liveID;
	public byte state;
	public int heat;
	public float distance;
	public float speed;
	public int duration;
	public List<TimeLineAdsBean> ads;
	public byte visibility;
	public String currentRainID;
	public int trainDay;
	public MusicBean music;

	public TimeLineStartActivityBean(String comment, TimeLinePicLayoutBean photoLayout, String liveID, byte state, int heat, float distance, float speed, int duration, List<TimeLineAdsBean> ads, byte visibility, String currentRainID, int trainDay, MusicBean music) {
		this.comment = comment;
		this.photoLayout = photoLayout;
		this.liveID = liveID;
		this.state = state;
		this.heat = heat;
		this.distance = distance;
		this.speed = speed;
		this.duration = duration;
		this.ads = ads;
		this.visibility = visibility;
		this.currentRainID = currentRainID;
		this.trainDay = trainDay;
		this.music = music;
	}
	
	public static TimeLineStartActivityBean parse(ByteBuffer2 in) throws UnsupportedEncodingException {
		TimeLineStartActivityBean b = null;
		// A zero size yields null. The locals start at zero or null and keep those values for any
		// field the record ends before, so a record holding only its first few fields still
		// parses.
		int sz = in.readInt();
		if (sz != 0) {
			int plimit = in.position + sz;
			String comment = null, liveID = null, currentRainID = null;
			TimeLinePicLayoutBean photoLayout = null;
			byte state = 0;
			int heat = 0, duration = 0, trainDay = 0;
			float distance = 0, speed = 0;
			MusicBean music = null;
			List<TimeLineAdsBean> ads = null;
			byte visibility = 0;
			if (in.position < plimit) {
				comment =  in.readString();
			}
			if (in.position < plimit) {
				photoLayout = TimeLinePicLayoutBean.parse(in);
			}
			if (in.position < plimit) {
				liveID =  in.readString();
			}
			if (in.position < plimit) {
				state = in.readByte();
			}
			if (in.position < plimit) {
				heat = in.readInt();
			}
			if (in.position < plimit) {
				distance = in.readFloat();
			}
			if (in.position < plimit) {
				speed = in.readFloat();
			}
			if (in.position < plimit) {
				duration = in.readInt();
			}
			if (in.position < plimit) {
				ads =  TimeLineAdsBean.parseList(in);
			}
			if (in.position < plimit) {
				visibility = in.readByte();
			}
			if (in.position < plimit) {
				currentRainID =  in.readString();
			}
			if (in.position < plimit) {
				trainDay = in.readInt();
			}
			if (in.position < plimit) {
				music =  MusicBean.parse(in);
			}
			b = new TimeLineStartActivityBean(comment, photoLayout, liveID, state, heat, distance, speed, duration, ads, visibility, currentRainID, trainDay, music);
			// Setting position to plimit puts the buffer at the record's end however far the
			// nested parses read, and it skips trailing bytes this class does not know.
			in.position = plimit;
		}
		return b;
	}


	@Override
	public String toJson() {
		final StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	public void write(OutputStream out) throws IOException {
		int sz;
		// Buffering the fields into bos lets the record's byte length be written ahead of them.
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ByteBuffer2.writeString(bos, comment);
		// A null nested bean is written as a zero size, the same marker these parse methods read
		// back as null, so the fields after it stay aligned.
		if (photoLayout == null) {
			ByteBuffer2.writeInt(bos, 0);
		} else {
			photoLayout.writeTo(bos);
		}
		ByteBuffer2.writeString(bos, liveID);
		ByteBuffer2.writeByte(bos, state);
		ByteBuffer2.writeInt(bos, heat);
		ByteBuffer2.writeFloat(bos, distance);
		ByteBuffer2.writeFloat(bos, speed);
		ByteBuffer2.writeInt(bos, duration);
		int cnt_ads = ads== null? 0: ads.size();
		ByteBuffer2.writeInt(bos, cnt_ads);
		TimeLineAdsBean b_ads;
		// Each ad is written in turn, and a null element becomes a zero size in place of its
		// record. The count written first still includes the null elements.
		for (int i=0; i<cnt_ads; i++) {
			b_ads = ads.get(i);
			if (b_ads == null) {
				ByteBuffer2.writeInt(bos, 0);
			} else {
				ads.get(i).writeTo(bos);
			}
		}
		ByteBuffer2.writeByte(bos, visibility);
		ByteBuffer2.writeString(bos, currentRainID);
		ByteBuffer2.writeInt(bos, trainDay);
		if (music == null) {
			ByteBuffer2.writeInt(bos, 0);
		} else {
			music.write(bos);
		}
		sz = bos.size();
		ByteBuffer2.writeInt(out, sz);
		if (sz > 0) {
			out.write(bos.toByteArray());
		}
	}
	
	public void appendJson(StringBuilder sb) {
		// This pattern prints up to 17 fraction digits with no trailing zeros and no exponent. The
		// float is widened to double first, so 3.5f appears as 3.5 and 0f as 0.
		final DecimalFormat floatFormat = new DecimalFormat("#.#################");
		sb.append("{\"comment\":").append(Message2.quoteJson(comment));
		// A null photoLayout, and likewise a null music, becomes an empty object {} instead of a
		// JSON null.
		sb.append(",\"photoLayout\":");if (photoLayout == null) {sb.append("{}");} else {photoLayout.appendJson(sb);}
		sb.append(",\"liveID\":").append(Message2.quoteJson(liveID));
		sb.append(",\"state\":").append(state);
		sb.append(",\"heat\":").append(heat);
		sb.append(",\"distance\":").append(floatFormat.format(distance));
		sb.append(",\"speed\":").append(floatFormat.format(speed));
		sb.append(",\"duration\":").append(duration);
		sb.append(",\"ads\":"); Message2.appendList(ads, sb);
		sb.append(",\"visibility\":").append(visibility);
		// The JSON key is spelled currentrainID with a lowercase r, unlike the field name, so
		// readers of this JSON must use that exact key.
		sb.append(",\"currentrainID\":").append(Message2.quoteJson(currentRainID));
		sb.append(",\"trainDay\":").append(trainDay);
		sb.append(",\"music\":"); if (music == null) {sb.append("{}");} else {music.appendJson(sb);}
		sb.append("}");
	}

	@Override
	public String toString() {
		return "TimeLineStartActivityBean{"
			+ "comment|" + comment
			+ ";photoLayout|" + photoLayout
			+ ";liveID|" + liveID
			+ ";state|" + state
			+ ";heat|" + heat
			+ ";distance|" + distance
			+ ";speed|" + speed
			+ ";duration|" + duration
			+ ";ads|" + ads
			+ ";visibility|" + visibility
			+ ";currentrainID|" + currentRainID
			+ ";trainDay|" + trainDay
			+ ";music|" + music
			+ "}";
	}
}
