/*
 * Holds one album: a title, an artwork string and a list of MusicBean entries, framed on the wire
 * by an int byte length. parse reads the length, then the two strings, then the nested list
 * through MusicBean.parseList. writeTo writes the same order into a scratch buffer so the length
 * can be written first.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class AppleMusicAlbum implements JsonConvertible {

	public String title;
	public String listArtwork;
	public List<MusicBean> sounds;
		

	public AppleMusicAlbum(
		String title, String listArtwork, List<MusicBean> sounds){
		this.title = title;
		this.listArtwork = listArtwork;
		this.sounds = sounds;
	}

	
	public static AppleMusicAlbum parse(ByteBuffer2 buffer) throws UnsupportedEncodingException{
		AppleMusicAlbum item = null;
		
		int len = buffer.readInt();
		if(len == 0){
			item = null;
		}else{
			// The fields are read in order only while bytes remain before limit. A record that
			// ends after the strings leaves sounds null.
			int limit = buffer.position + len;
			
			String title = null;
			String listArtwork = null;
			List<MusicBean> sounds = null;
			
			if (buffer.position < limit)
				title = buffer.readString();
			if (buffer.position < limit)
				listArtwork = buffer.readString();
			if (buffer.position < limit)
				sounds = MusicBean.parseList(buffer);
			item = new AppleMusicAlbum(
				title, listArtwork, sounds);
			
			buffer.position = limit;
		}
		
		return item;
	}
	
	
	@Override
	public String toJson(){
		StringBuilder sb = new StringBuilder();
		this.appendJson(sb);
		return sb.toString();
	}
	
	public void writeTo(OutputStream out) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ByteBuffer2.writeString(baos, title);
			ByteBuffer2.writeString(baos, listArtwork);
			{
				// A null sounds list is written as a count of 0, and each null element as a bare
				// int 0.
				int count1 = 0;
				if(sounds != null){
					count1 = sounds.size();
				}
				ByteBuffer2.writeInt(baos, count1);
				for (int i1 = 0; i1 < count1; i1++) {
					MusicBean item = sounds.get(i1);
					if (item == null) {
						ByteBuffer2.writeInt(baos, 0);
					} else {
						item.write(baos);
					}
				}
			}
		
		int count = baos.size();
		ByteBuffer2.writeInt(out, count);
		
		if(count > 0)
			out.write(baos.toByteArray());
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{\"title\":").append(Message2.quoteJson(title)).append(",\"listArtwork\":").append(Message2.quoteJson(listArtwork)).append(",\"sounds\":");
		Message2.appendList(sounds, sb);
		sb.append("}");
	}
	

	@Override
	public String toString() {
		return "AppleMusicAlbum{title|" + title + ";listArtwork|" + listArtwork + ";sounds|" + sounds + "}";
	}

}
