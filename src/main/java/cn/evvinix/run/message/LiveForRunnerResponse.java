/*
 * Decodes and encodes the type 54 reply that carries a status code, liveID, a message offset, a
 * list of LiveMessageBean entries and commentTS. parseBody reads these fields in order, each only
 * while body bytes remain, and then the trailing msgId and timestamp. encode writes them in the
 * same order, with each entry length-prefixed by LiveMessageBean.write. Getters expose the decoded
 * values, and appendJson and toString render them.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class LiveForRunnerResponse extends Message2{

	protected short errCode;

	protected String liveID;

	protected int messageOffset;

	protected List<LiveMessageBean> contents;

	protected long commentTS;

	@Override
	public String toJson(){
		StringBuilder buf = new StringBuilder();
		appendJson(buf);
		return buf.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 buffer, int dataLength) throws UnsupportedEncodingException{
		// bodyEnd excludes the 16-byte trailer of msgId and timestamp, which is read after the
		// body.
		int bodyEnd = buffer.position + dataLength - 16;
		if(buffer.position < bodyEnd){
			//errCode
			errCode = buffer.readShort();
		}
		if(buffer.position < bodyEnd){
			//liveID
			liveID = buffer.readString();
		}
		if(buffer.position < bodyEnd){
			//messageOffset
			messageOffset = buffer.readInt();
		}
		if(buffer.position < bodyEnd){
			//contents
			int len = buffer.readInt();
			// A zero count yields null rather than an empty list, so getContents can return null
			// even after a successful parse.
			contents = len == 0 ? null : new ArrayList<LiveMessageBean>(len);
			for(int i = 0;i<len;i++){
				// LiveMessageBean.parse returns null for a zero-length entry, so the list may hold
				// null elements; encode writes such an element back as length 0.
				contents.add(LiveMessageBean.parse(buffer));
			}
			// commentTS is nested inside the contents branch, so it is read only when the contents
			// count was present and bytes still remain after the entries.
			if(buffer.position < bodyEnd){
				//commentTS
				commentTS = buffer.readLong();
			}
		}
		// Setting position to bodyEnd discards unread trailing fields and lines the buffer up on
		// msgId.
		buffer.position = bodyEnd;

		this.msgId = buffer.readLong();
		this.timestamp = buffer.readLong();
	};

	public void appendJson(StringBuilder sb){
		sb.append('{');
		sb.append("\"LiveForRunnerResponse\":");
		sb.append('{');
		sb.append("\"errCode\":");
		sb.append(errCode);
		sb.append(',');
		sb.append("\"liveID\":");
		sb.append(quoteJson(liveID));
		sb.append(',');
		sb.append("\"messageOffset\":");
		sb.append(messageOffset);
		sb.append(',');
		sb.append("\"contents\":");
		appendList(contents, sb);
		sb.append(',');
		sb.append("\"commentTS\":");
		sb.append('\"').append(commentTS).append('\"');
		sb.append('}');
		sb.append('}');
	}

	public byte[] encode(boolean noZip) throws IOException{
		// compress only when allowed and the type is registered as compressed
		boolean shouldZip = !noZip&&compressedTypes.containsKey(54);
		ByteArrayOutputStream baos = null;
		OutputStream dos  = null;
		DeflaterOutputStream ddos  = null;
		if(shouldZip){
			baos = new ByteArrayOutputStream();
			// -2147483594 is -2147483648 plus 54, the type with its sign bit set, used in place of
			// 54 only when compressing.
			ByteBuffer2.writeInt(baos, -2147483594);
			ByteBuffer2.writeInt(baos, 0);
			ddos = new DeflaterOutputStream(baos);
			dos = ddos;
		}else{
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 54);
			ByteBuffer2.writeInt(baos, 0);
			dos = baos;
		}
		//errCode
		ByteBuffer2.writeShort(dos,errCode);
		//liveID
		ByteBuffer2.writeString(dos,liveID);
		//messageOffset
		ByteBuffer2.writeInt(dos,messageOffset);
		//contents
		int len = contents!=null?contents.size():0;
		ByteBuffer2.writeInt(dos, len);
		for(int i = 0;i<len;i++){
			if(contents.get(i) == null){
				ByteBuffer2.writeInt(dos, 0);
			}else{
				contents.get(i).write(dos);
			}
		}
		//commentTS
		ByteBuffer2.writeLong(dos,commentTS);

		ByteBuffer2.writeLong(dos,msgId);
		ByteBuffer2.writeLong(dos,timestamp);

		if(shouldZip){
			ddos.finish();
			ddos.close();
		}

		byte[] b = baos.toByteArray();
		baos.close();
		// The length field becomes the body size after the 8 header bytes, which is the deflated
		// size when compressed.
		ByteBuffer2.writeInt(b, 4, b.length-8);
		return b;
	}

	@Override
	public int getType(){
		return 54;
	}

	@Override
	public byte[] serialize() throws IOException{
		return encode(false);
	}

	@Override
	public short getErrCode(){
		return errCode;
	}

	public String getLiveID(){
		return liveID;
	}

	public int getMessageOffset(){
		return messageOffset;
	}

	public List<LiveMessageBean> getContents(){
		return contents;
	}

	public long getCommentTS(){
		return commentTS;
	}

	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("LiveForRunnerResponse<");
		buf.append("errCode:").append(errCode);
		buf.append(", liveID:").append(liveID);
		buf.append(", messageOffset:").append(messageOffset);
		buf.append(", contents:").append(contents);
		buf.append(", commentTS:").append(commentTS);
		buf.append('>');
		return buf.toString();
	}
}
