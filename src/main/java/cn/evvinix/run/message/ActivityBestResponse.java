/*
 * Carries a status code and a list of ActivityBestBean results for message type 136, converting
 * between the wire form, JSON and a debug string. parseBody reads the body from a ByteBuffer2 and
 * then the trailing msgId and timestamp. encode writes the same fields back behind an 8-byte
 * header whose length field is filled in at the end. serialize calls encode(false), so compression
 * then depends only on whether type 136 is in compressedTypes.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class ActivityBestResponse extends Message2{

	protected short errCode;

	protected List<ActivityBestBean> bestResult;

	@Override
	public String toJson(){
		StringBuilder buf = new StringBuilder();
		appendJson(buf);
		return buf.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 buffer, int dataLength) throws UnsupportedEncodingException{
		// The last 16 bytes of the data are the two longs msgId and timestamp, so the body ends 16
		// bytes early; with position 8 and dataLength 30, bodyEnd is 22.
		int bodyEnd = buffer.position + dataLength - 16;
		if(buffer.position < bodyEnd){
			//errCode
			errCode = buffer.readShort();
		}
		if(buffer.position < bodyEnd){
			//bestResult
			int len = buffer.readInt();
			// An empty list on the wire becomes null, not an empty list, so callers of
			// getBestResult must handle null; encode writes a null list back as length 0.
			bestResult = len == 0 ? null : new ArrayList<ActivityBestBean>(len);
			for(int i = 0;i<len;i++){
				bestResult.add(ActivityBestBean.parse(buffer));
			}
		}
		// Jumping to bodyEnd skips any trailing body fields this class does not read, so the msgId
		// and timestamp reads start at the right place.
		buffer.position = bodyEnd;

		this.msgId = buffer.readLong();
		this.timestamp = buffer.readLong();
	};

	public void appendJson(StringBuilder sb){
		sb.append('{');
		sb.append("\"ActivityBestResponse\":");
		sb.append('{');
		sb.append("\"errCode\":");
		sb.append(errCode);
		sb.append(',');
		sb.append("\"bestResult\":");
		appendList(bestResult, sb);
		sb.append('}');
		sb.append('}');
	}

	public byte[] encode(boolean noZip) throws IOException{
		// compress only when allowed and the type is registered as compressed
		boolean shouldZip = !noZip&&compressedTypes.containsKey(136);
		ByteArrayOutputStream baos = null;
		OutputStream dos  = null;
		DeflaterOutputStream ddos  = null;
		if(shouldZip){
			baos = new ByteArrayOutputStream();
			// -2147483512 is -2147483648 plus 136, the type with its sign bit set; it and the zero
			// length placeholder go straight into baos before the deflater wraps it, so the header
			// stays uncompressed.
			ByteBuffer2.writeInt(baos, -2147483512);
			ByteBuffer2.writeInt(baos, 0);
			ddos = new DeflaterOutputStream(baos);
			dos = ddos;
		}else{
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 136);
			ByteBuffer2.writeInt(baos, 0);
			dos = baos;
		}
		//errCode
		ByteBuffer2.writeShort(dos,errCode);
		//bestResult
		int len = bestResult!=null?bestResult.size():0;
		ByteBuffer2.writeInt(dos, len);
		for(int i = 0;i<len;i++){
			if(bestResult.get(i) == null){
				ByteBuffer2.writeInt(dos, 0);
			}else{
				bestResult.get(i).write(dos);
			}
		}
		ByteBuffer2.writeLong(dos,msgId);
		ByteBuffer2.writeLong(dos,timestamp);

		if(shouldZip){
			// finish must run before toByteArray, or deflated bytes still buffered in ddos would
			// be missing from the result.
			ddos.finish();
			ddos.close();
		}

		byte[] b = baos.toByteArray();
		baos.close();
		// Overwrites the zero placeholder at offset 4 with the byte count after the 8-byte header,
		// which on the compressed path is the deflated size.
		ByteBuffer2.writeInt(b, 4, b.length-8);
		return b;
	}

	@Override
	public int getType(){
		return 136;
	}

	@Override
	public byte[] serialize() throws IOException{
		return encode(false);
	}

	@Override
	public short getErrCode(){
		return errCode;
	}

	public List<ActivityBestBean> getBestResult(){
		return bestResult;
	}

	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("ActivityBestResponse<");
		buf.append("errCode:").append(errCode);
		buf.append(", bestResult:").append(bestResult);
		buf.append('>');
		return buf.toString();
	}
}
