/*
 * Holds request type 113, which carries training-group, body-measure and birth-date fields plus
 * ChoiceBean and ExerciseFriendInfoBean lists. The full constructor assigns a fresh msgId. submit
 * registers the listener under that msgId with MessageHandler, then hands the message to
 * SocketConnector, so setListener must be called before submit. encode and parseBody share one
 * layout: type, length, the body fields in declaration order, then msgId and timestamp.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class GenerateTrainingProgramRequest extends Message2
{
	protected int trainGroup;
	protected float height;
	protected float weight;
	protected int age;
	protected List<ChoiceBean> issue;
	protected List<ExerciseFriendInfoBean> friends;
	protected long startTime;
	protected short birthYear;
	protected byte birthMonth;
	protected byte birthDay;
	
	/**
	 * This is the callback for the GenerateTrainingProgramResponse reply; it stays null until
	 * setListener is called.
	 */
	protected TimeoutListener<GenerateTrainingProgramResponse> listener = null;
	public void setListener(TimeoutListener<GenerateTrainingProgramResponse> l)
	{
		listener = l;
	}
	
	@Override
	public TimeoutListener<GenerateTrainingProgramResponse> getListener()
	{
		return listener;
	}
	
	/**
	 * The listener is added under msgId before the send, so a reply carrying the same msgId can be
	 * routed to it. Without a listener, nothing is sent and a RuntimeException is thrown.
	 */
	@Override
	public void submit()
	{
		if(listener != null)
		{
			MessageHandler.getInstance().addAckListener(msgId, listener);
			SocketConnector.getInstance().sendMsg(this);
		}
		else
		{
			throw new RuntimeException("Null listener, should call setListener(Listener<GenerateTrainingProgramResponse> l) first !");
		}
	}
	
	/**
	 * This constructor does not call generateId; msgId and the other fields are filled later by
	 * parseBody.
	 */
	public GenerateTrainingProgramRequest()
	{
	}
	
	public GenerateTrainingProgramRequest(int trainGroup, float height, float weight, int age, List<ChoiceBean> issue, List<ExerciseFriendInfoBean> friends, long startTime, short birthYear, byte birthMonth, byte birthDay)
	{
		// generateId supplies the msgId that submit uses to match the reply.
		this.msgId = super.generateId();
		this.trainGroup = trainGroup;
		this.height = height;
		this.weight = weight;
		this.age = age;
		this.issue = issue;
		this.friends = friends;
		this.startTime = startTime;
		this.birthYear = birthYear;
		this.birthMonth = birthMonth;
		this.birthDay = birthDay;
	}
	
	@Override
	public byte[] serialize() throws IOException
	{
		return encode(false);
	}
	
	@Override
	public String toJson()
	{
		StringBuilder sb_ = new StringBuilder();
		appendJson(sb_);
		return sb_.toString();
	}
	
	@Override
	public void parseBody(ByteBuffer2 buffer, int length) throws UnsupportedEncodingException
	{
		// the body ends before the trailing msgId and timestamp
		int limit = buffer.position + length - 16;
		// Each field is guarded by limit, so a body that ends early keeps the remaining fields at
		// their defaults.
		if(buffer.position < limit)
		{
			trainGroup = buffer.readInt();
		}
		if(buffer.position < limit)
		{
			height = buffer.readFloat();
		}
		if(buffer.position < limit)
		{
			weight = buffer.readFloat();
		}
		if(buffer.position < limit)
		{
			age = buffer.readInt();
		}
		if(buffer.position < limit)
		{
			int size_ = buffer.readInt();
			// A zero count leaves issue null. The capacity is capped by the bytes left divided by
			// 4, so a count of 500 with 20 bytes left reserves 5 slots.
			issue = size_ == 0 ? null : new ArrayList<ChoiceBean>(Math.max(0, Math.min(size_, (limit - buffer.position) / 4)));
			for(int i = 0; i < size_; i++)
			{
				issue.add(ChoiceBean.readFrom(buffer));
			}
		}
		if(buffer.position < limit)
		{
			int size_ = buffer.readInt();
			// The friends list follows the same rules: null on zero and a capped capacity, filled
			// through ExerciseFriendInfoBean.parse.
			friends = size_ == 0 ? null : new ArrayList<ExerciseFriendInfoBean>(Math.max(0, Math.min(size_, (limit - buffer.position) / 4)));
			for(int i = 0; i < size_; i++)
			{
				friends.add(ExerciseFriendInfoBean.parse(buffer));
			}
		}
		if(buffer.position < limit)
		{
			startTime = buffer.readLong();
		}
		if(buffer.position < limit)
		{
			birthYear = buffer.readShort();
		}
		if(buffer.position < limit)
		{
			birthMonth = buffer.readByte();
		}
		if(buffer.position < limit)
		{
			birthDay = buffer.readByte();
		}
		// Jumping to limit skips unknown body bytes, so msgId and timestamp are read from the last
		// 16 bytes.
		buffer.position = limit;
		msgId = buffer.readLong();
		timestamp = buffer.readLong();
	}
	
	@Override
	public String toString()
	{
		return "GenerateTrainingProgramRequest<" +
		"trainGroup:" + trainGroup + ", " +
		"height:" + height + ", " +
		"weight:" + weight + ", " +
		"age:" + age + ", " +
		"issue:" + issue + ", " +
		"friends:" + friends + ", " +
		"startTime:" + startTime + ", " +
		"birthYear:" + birthYear + ", " +
		"birthMonth:" + birthMonth + ", " +
		"birthDay:" + birthDay +
		">";
	}
	
	@Override
	public int getType()
	{
		return 113;
	}
	public void appendJson(StringBuilder sb_)
	{
		// The pattern drops trailing zeros and prints up to 17 fraction digits, so 70.0f becomes
		// "70". The decimal separator follows the default locale's symbols.
		DecimalFormat df = new DecimalFormat("#.#################");
		sb_.append("{\"GenerateTrainingProgramRequest\":{");
		sb_.append("\"trainGroup\":");
		sb_.append(trainGroup);
		sb_.append(",");
		sb_.append("\"height\":");
		sb_.append(df.format(height));
		sb_.append(",");
		sb_.append("\"weight\":");
		sb_.append(df.format(weight));
		sb_.append(",");
		sb_.append("\"age\":");
		sb_.append(age);
		sb_.append(",");
		sb_.append("\"issue\":");
		appendList(issue, sb_);
		sb_.append(",");
		sb_.append("\"friends\":");
		appendList(friends, sb_);
		sb_.append(",");
		sb_.append("\"startTime\":");
		// startTime is written as a quoted JSON string rather than a bare number.
		sb_.append("\"").append(startTime).append("\"");
		sb_.append(",");
		sb_.append("\"birthYear\":");
		sb_.append(birthYear);
		sb_.append(",");
		sb_.append("\"birthMonth\":");
		sb_.append(birthMonth);
		sb_.append(",");
		sb_.append("\"birthDay\":");
		sb_.append(birthDay);
		sb_.append("}}");
	}
	
	public byte[] encode(boolean compress_) throws java.io.IOException
	{
		ByteArrayOutputStream baos_ = null;
		OutputStream dos_ = null;
		DeflaterOutputStream gzip_ = null;
		// Deflating happens only when compress_ is false and type 113 is registered in
		// compressedTypes; serialize passes false.
		boolean compress_flag_ = !compress_ && compressedTypes.containsKey(113);
		if(compress_flag_)
		{
			baos_ = new ByteArrayOutputStream();
			// the high bit of the type marks a deflated body
			ByteBuffer2.writeInt(baos_, 113 | -2147483648);
			ByteBuffer2.writeInt(baos_, 0);
			dos_ = gzip_ = new DeflaterOutputStream(baos_);
		}
		else
		{
			baos_ = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos_, 113);
			ByteBuffer2.writeInt(baos_, 0);
			dos_ = baos_;
		}
		ByteBuffer2.writeInt(dos_, trainGroup);
		ByteBuffer2.writeFloat(dos_, height);
		ByteBuffer2.writeFloat(dos_, weight);
		ByteBuffer2.writeInt(dos_, age);
		// A null list is written as count 0, and a null element as a zero int; parseBody turns
		// count 0 back into null.
		int size_ = issue == null ? 0 : issue.size();
		ByteBuffer2.writeInt(dos_, size_);
		for(int i = 0; i < size_; i++)
		{
			if(issue.get(i) == null)
			{
				ByteBuffer2.writeInt(dos_, 0);
			}
			else
			{
				issue.get(i).writeTo(dos_);
			}
		}
		size_ = friends == null ? 0 : friends.size();
		ByteBuffer2.writeInt(dos_, size_);
		for(int i = 0; i < size_; i++)
		{
			if(friends.get(i) == null)
			{
				ByteBuffer2.writeInt(dos_, 0);
			}
			else
			{
				friends.get(i).writeTo(dos_);
			}
		}
		ByteBuffer2.writeLong(dos_, startTime);
		ByteBuffer2.writeShort(dos_, birthYear);
		ByteBuffer2.writeByte(dos_, birthMonth);
		ByteBuffer2.writeByte(dos_, birthDay);
		// msgId and timestamp go last because parseBody reads them from the final 16 bytes of the
		// body.
		ByteBuffer2.writeLong(dos_, msgId);
		ByteBuffer2.writeLong(dos_, timestamp);
		if(compress_flag_)
		{
			// finish flushes the deflater into baos_ before the bytes are collected.
			gzip_.finish();
			gzip_.close();
		}
		// The length field covers everything after the 8-byte header; a 60-byte result stores 52.
		byte[] res_ = baos_.toByteArray();
		baos_.close();
		// fill in the length field that follows the type
		ByteBuffer2.writeInt(res_, 4, res_.length - 8);
		return res_;
	}
}
