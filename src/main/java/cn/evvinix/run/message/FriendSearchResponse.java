/*
 * Holds the reply of message type 42: an error code plus a list of SimpleUserInfoBean items.
 * parseBody decodes the body from a ByteBuffer2, and encode writes the opposite layout. That
 * layout is an int type and an int length, then the body, then msgId and timestamp as longs.
 * serialize calls encode(false), and it deflates the body after the 8-byte header when type 42 is
 * registered in compressedTypes. toJson and toString only render the current fields.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class FriendSearchResponse extends Message2
{
	protected short errCode;
	protected List<SimpleUserInfoBean> items;
	
	
	@Override
	public short getErrCode()
	{
		return errCode;
	}
	public List<SimpleUserInfoBean> getItems()
	{
		return items;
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
		// Each field is read only while the cursor is still before limit, so a shorter body leaves
		// the later fields at their defaults.
		if(buffer.position < limit)
		{
			errCode = buffer.readShort();
		}
		if(buffer.position < limit)
		{
			int size_ = buffer.readInt();
			// A zero count leaves items null rather than empty. The starting capacity is capped by
			// the bytes left divided by 4, so a count of 1000 with 40 bytes left reserves room for
			// only 10.
			items = size_ == 0 ? null : new ArrayList<SimpleUserInfoBean>(Math.max(0, Math.min(size_, (limit - buffer.position) / 4)));
			for(int i = 0; i < size_; i++)
			{
				items.add(SimpleUserInfoBean.read(buffer));
			}
		}
		// Jumping to limit skips body bytes this parser does not know, so msgId and timestamp are
		// always taken from the final 16 bytes.
		buffer.position = limit;
		msgId = buffer.readLong();
		timestamp = buffer.readLong();
	}
	
	@Override
	public String toString()
	{
		return "FriendSearchResponse<" +
		"errCode:" + errCode + ", " +
		"items:" + items +
		">";
	}
	
	@Override
	public int getType()
	{
		return 42;
	}
	
	public void appendJson(StringBuilder sb_)
	{
		sb_.append("{\"FriendSearchResponse\":{");
		sb_.append("\"errCode\":");
		sb_.append(errCode);
		sb_.append(",");
		sb_.append("\"items\":");
		appendList(items, sb_);
		sb_.append("}}");
	}
	
	public byte[] encode(boolean compress_) throws java.io.IOException
	{
		ByteArrayOutputStream baos_ = null;
		OutputStream dos_ = null;
		DeflaterOutputStream gzip_ = null;
		// Passing false, as serialize does, allows deflating when type 42 is in compressedTypes;
		// passing true always writes the plain form.
		boolean compress_flag_ = !compress_ && compressedTypes.containsKey(42);
		if(compress_flag_)
		{
			baos_ = new ByteArrayOutputStream();
			// the high bit of the type marks a deflated body
			ByteBuffer2.writeInt(baos_, 42 | -2147483648);
			ByteBuffer2.writeInt(baos_, 0);
			dos_ = gzip_ = new DeflaterOutputStream(baos_);
		}
		else
		{
			baos_ = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos_, 42);
			ByteBuffer2.writeInt(baos_, 0);
			dos_ = baos_;
		}
		ByteBuffer2.writeShort(dos_, errCode);
		// A null list is written as count 0, which parseBody reads back as null.
		int size_ = items == null ? 0 : items.size();
		ByteBuffer2.writeInt(dos_, size_);
		for(int i = 0; i < size_; i++)
		{
			if(items.get(i) == null)
			{
				// A null element is written as a zero int in its place, so the element count stays
				// correct.
				ByteBuffer2.writeInt(dos_, 0);
			}
			else
			{
				items.get(i).write(dos_);
			}
		}
		ByteBuffer2.writeLong(dos_, msgId);
		ByteBuffer2.writeLong(dos_, timestamp);
		if(compress_flag_)
		{
			// finish must run before toByteArray, or the deflated tail would be missing from res_.
			gzip_.finish();
			gzip_.close();
		}
		// The length excludes the 8 header bytes; for example, a 30-byte result stores 22.
		byte[] res_ = baos_.toByteArray();
		baos_.close();
		// fill in the length field that follows the type
		ByteBuffer2.writeInt(res_, 4, res_.length - 8);
		return res_;
	}
}
