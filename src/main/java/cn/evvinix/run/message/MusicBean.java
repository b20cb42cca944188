/*
 * A music track record holding an Apple Music id, a link, a preview URL, a country code, text
 * metadata and a source int, written as a length-prefixed block. write encodes the fields into a
 * temporary buffer so that their size is known, then writes the size followed by the bytes. parse
 * reads the size, reads as many fields in order as fit in the block, then moves to the block's
 * end, so blocks with fewer or extra trailing fields still parse. parseList reads a count followed
 * by that many blocks.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MusicBean implements JsonConvertible{
	
	public long appleMusicId;
	public String appleMusicLink;
	public String appleMusicPreviewUrl;
	public String appleMusicCountryCode;
	public String title;
	public String artist;
	public String albumTitle;
	public String albumArtwork;
	public int source;
	public MusicBean(long appleMusicId, String appleMusicLink, String appleMusicPreviewUrl,
			String appleMusicCountryCode, String title, String artist, String albumTitle,
			String albumArtwork, int source) {
		super();
		this.appleMusicId = appleMusicId;
		this.appleMusicLink = appleMusicLink;
		this.appleMusicPreviewUrl = appleMusicPreviewUrl;
		this.appleMusicCountryCode = appleMusicCountryCode;
		this.title = title;
		this.artist = artist;
		this.albumTitle = albumTitle;
		this.albumArtwork = albumArtwork;
		this.source = source;
	}

	public static MusicBean parse(ByteBuffer2 in) throws UnsupportedEncodingException {
		MusicBean m = null;
		int numItems = in.readInt();
		// A size of 0 stands for no record and returns null.
		if (numItems != 0) {
			// sp is the position just past this block.
			int sp = in.position + numItems;

			// Each field falls back to 0 or null once the block is used up. For example, a block
			// of size 8 yields only appleMusicId; all strings stay null and source stays 0.
			long appleMusicId = in.position < sp ? in.readLong() : 0;
			String appleMusicLink = in.position < sp ? in.readString() : null;
			String appleMusicPreviewUrl = in.position < sp ? in.readString() : null;
			String appleMusicCountryCode = in.position < sp ? in.readString() : null;
			String title = in.position < sp ? in.readString() : null;
			String artist = in.position < sp ? in.readString() : null;
			String albumTitle = in.position < sp ? in.readString() : null;
			String albumArtwork = in.position < sp ? in.readString() : null;
			int source = in.position < sp ? in.readInt() : 0;
			m = new MusicBean(appleMusicId, appleMusicLink, appleMusicPreviewUrl, appleMusicCountryCode, title, artist, albumTitle, albumArtwork, source);

			// Moving to sp skips any trailing fields this class does not read, so the next block
			// starts at the right place.
			in.position = sp;
		}
		return m;
	}

	public static List<MusicBean> parseList(ByteBuffer2 in) throws UnsupportedEncodingException {
		int size = in.readInt();
		// A negative count is rejected, but there is no upper bound. Zero gives an empty list, not
		// null, and any entry may be null if its block had size 0.
		if (size < 0) {
			throw new RuntimeException("invalid element count: " + size);
		}
		List<MusicBean> list = new ArrayList<MusicBean>();
		for (int i = 0; i < size; i++) {
			list.add(parse(in));
		}
		return list;
	}

	@Override
	public String toJson() {
		StringBuilder b = new StringBuilder();
		appendJson(b);
		return b.toString();
	}

	public void write(OutputStream out) throws IOException {
		// Encoding into a temporary buffer first is what allows the size prefix to come before the
		// fields.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		ByteBuffer2.writeLong(buffer, appleMusicId);
		ByteBuffer2.writeString(buffer, appleMusicLink);
		ByteBuffer2.writeString(buffer, appleMusicPreviewUrl);
		ByteBuffer2.writeString(buffer, appleMusicCountryCode);
		ByteBuffer2.writeString(buffer, title);
		ByteBuffer2.writeString(buffer, artist);
		ByteBuffer2.writeString(buffer, albumTitle);
		ByteBuffer2.writeString(buffer, albumArtwork);
		ByteBuffer2.writeInt(buffer, source);

		int size = buffer.size();
		ByteBuffer2.writeInt(out, size);
		if (size > 0) {
			out.write(buffer.toByteArray());
		}
	}

    
	public void appendJson(StringBuilder b) {
		// appleMusicId is written as a quoted string. Null strings become empty quoted strings
		// through quoteJson.
		b.append("{").append("\"appleMusicId\":")
			.append("\"")
			.append(appleMusicId)
			.append("\"")
			.append(",\"appleMusicLink\":")
			.append(Message2.quoteJson(appleMusicLink))
			.append(",\"appleMusicPreviewUrl\":")
			.append(Message2.quoteJson(appleMusicPreviewUrl))
			.append(",\"appleMusicCountryCode\":")
			.append(Message2.quoteJson(appleMusicCountryCode))
			.append(",\"title\":")
			.append(Message2.quoteJson(title))
			.append(",\"artist\":")
			.append(Message2.quoteJson(artist))
			.append(",\"albumTitle\":")
			.append(Message2.quoteJson(albumTitle))
			.append(",\"albumArtwork\":")
			.append(Message2.quoteJson(albumArtwork))
			.append(",\"source\":").append(source).append("}");
	}

	@Override
	public String toString() {
		return "MusicBean{" +
				"appleMusicId|" + appleMusicId +
				";appleMusicLink|" + appleMusicLink +
				";appleMusicPreviewUrl|" + appleMusicPreviewUrl +
				";appleMusicCountryCode|" + appleMusicCountryCode +
				";title|" + title +
				";artist|" + artist +
				";albumTitle|" + albumTitle +
				";albumArtwork|" + albumArtwork +
				";source|" + source +
				'}';
	}
}
