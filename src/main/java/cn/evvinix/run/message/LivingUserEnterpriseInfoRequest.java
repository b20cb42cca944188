/*
 * Type 174 request carrying livingUserID and enterpriseEncryptID. The two-argument constructor
 * assigns msgId, and setListener attaches a TimeoutListener for LivingUserEnterpriseInfoResponse.
 * submit then registers that listener under msgId with MessageHandler and sends through
 * SocketConnector. encode writes livingUserID, enterpriseEncryptID, msgId and timestamp, and
 * parseBody reads them back in that order.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class LivingUserEnterpriseInfoRequest extends Message2{
	
	protected TimeoutListener<LivingUserEnterpriseInfoResponse> listener = null;

	public LivingUserEnterpriseInfoRequest() {
		super();
	}

	/**
	 * Assigns a fresh msgId so submit can key the ack listener by it.
	 */
	public LivingUserEnterpriseInfoRequest(long livingUserID, String enterpriseEncryptID) {
		super();
		this.msgId = super.generateId();
		this.livingUserID = livingUserID;
		this.enterpriseEncryptID = enterpriseEncryptID;
	}

	protected long livingUserID;
	protected String enterpriseEncryptID;

	@Override
	public String toJson(){
		StringBuilder buf = new StringBuilder();
		appendJson(buf);
		return buf.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 buffer, int dataLength) throws UnsupportedEncodingException{
		// bodyEnd stops before the 16-byte msgId and timestamp trailer; if only livingUserID fits
		// before it, enterpriseEncryptID keeps its current value.
		int bodyEnd = buffer.position + dataLength - 16;
		if(buffer.position < bodyEnd){
			//livingUserID
			livingUserID = buffer.readLong();
		}
		if(buffer.position < bodyEnd){
			//enterpriseEncryptID
			enterpriseEncryptID = buffer.readString();
		}
		buffer.position = bodyEnd;

		this.msgId = buffer.readLong();
		this.timestamp = buffer.readLong();
	};

	public void setListener(TimeoutListener<LivingUserEnterpriseInfoResponse> l){
		listener = l;
	}

	public void appendJson(StringBuilder sb){
		sb.append('{');
		sb.append("\"LivingUserEnterpriseInfoRequest\":");
		sb.append('{');
		sb.append("\"livingUserID\":");
		// livingUserID is quoted as a JSON string, while enterpriseEncryptID goes through
		// quoteJson.
		sb.append('\"').append(livingUserID).append('\"');
		sb.append(',');
		sb.append("\"enterpriseEncryptID\":");
		sb.append(quoteJson(enterpriseEncryptID));
		sb.append('}');
		sb.append('}');
	}

	public byte[] encode(boolean noZip) throws IOException{
		// compress only when allowed and the type is registered as compressed
		boolean shouldZip = !noZip&&compressedTypes.containsKey(174);
		ByteArrayOutputStream baos = null;
		OutputStream dos  = null;
		DeflaterOutputStream ddos  = null;
		if(shouldZip){
			baos = new ByteArrayOutputStream();
			// -2147483474 is -2147483648 plus 174, the type with its sign bit set, written in
			// place of 174 only when compressing; the header goes in before the deflater wraps
			// baos.
			ByteBuffer2.writeInt(baos, -2147483474);
			ByteBuffer2.writeInt(baos, 0);
			ddos = new DeflaterOutputStream(baos);
			dos = ddos;
		}else{
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 174);
			ByteBuffer2.writeInt(baos, 0);
			dos = baos;
		}
		//livingUserID
		ByteBuffer2.writeLong(dos,livingUserID);
		//enterpriseEncryptID
		ByteBuffer2.writeString(dos,enterpriseEncryptID);

		ByteBuffer2.writeLong(dos,msgId);
		ByteBuffer2.writeLong(dos,timestamp);

		if(shouldZip){
			ddos.finish();
			ddos.close();
		}

		byte[] b = baos.toByteArray();
		baos.close();
		// Fills the length placeholder at offset 4 with b.length minus the 8 header bytes.
		ByteBuffer2.writeInt(b, 4, b.length-8);
		return b;
	}

	@Override
	public int getType(){
		return 174;
	}

	@Override
	public byte[] serialize() throws IOException{
		return encode(false);
	}

	@Override
	public TimeoutListener<LivingUserEnterpriseInfoResponse> getListener(){
		return listener;
	}

	@Override
	public void submit(){
		// A null listener throws a RuntimeException, and nothing is registered or sent.
		if(listener == null){
			throw new RuntimeException("Null listener, should call setListener(Listener<LivingUserEnterpriseInfoResponse> l) first !");
		}
		// The listener is registered under msgId before sendMsg is called.
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("LivingUserEnterpriseInfoRequest<");
		buf.append("livingUserID:").append(livingUserID);
		buf.append(", enterpriseEncryptID:").append(enterpriseEncryptID);
		buf.append('>');
		return buf.toString();
	}
}
