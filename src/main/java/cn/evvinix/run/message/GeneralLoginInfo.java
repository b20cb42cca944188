/*
 * Holds six login fields: four strings before a platform byte and two strings after it. writeTo
 * writes them as a body behind a 4-byte length, and read decodes that form back. read returns null
 * for a zero length and stops at the given length, so a body with fewer fields leaves the rest
 * null or 0. appendJson renders the fields through Message2.quoteJson.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class GeneralLoginInfo implements JsonConvertible
{
	public String version;
	public String deviceId;
	public String mType;
	public byte platform;
	public String deviceToken;
	public String channel;
	
	public GeneralLoginInfo(String version, String deviceId, String mType, byte platform, String deviceToken, String channel)
	{
		this.version = version;
		this.deviceId = deviceId;
		this.mType = mType;
		this.platform = platform;
		this.deviceToken = deviceToken;
		this.channel = channel;
	}
	
	/**
	 * Reads a length-prefixed instance; a prefix of 0 yields null, and the cursor then sits just
	 * past the prefix.
	 */
	public static GeneralLoginInfo read(ByteBuffer2 buffer) throws UnsupportedEncodingException
	{
		GeneralLoginInfo ret_ = null;
		int length = buffer.readInt();
		if(length == 0)
		{
			ret_ = null;
		}
		else
		{
			// limit marks the end of this body, so reading never runs into whatever the stream
			// holds next.
			int limit = buffer.position + length;
			String version = null;
			if(buffer.position < limit)
			{
				version = buffer.readString();
			}
			String deviceId = null;
			if(buffer.position < limit)
			{
				deviceId = buffer.readString();
			}
			String mType = null;
			if(buffer.position < limit)
			{
				mType = buffer.readString();
			}
			byte platform = 0;
			if(buffer.position < limit)
			{
				platform = buffer.readByte();
			}
			String deviceToken = null;
			if(buffer.position < limit)
			{
				deviceToken = buffer.readString();
			}
			String channel = null;
			if(buffer.position < limit)
			{
				channel = buffer.readString();
			}
			ret_ = new GeneralLoginInfo(version, deviceId, mType, platform, deviceToken, channel);
			// Setting the cursor to limit skips any trailing bytes beyond the six known fields.
			buffer.position = limit;
		}
		return ret_;
	}
	
	@Override
	public String toString()
	{
		return "GeneralLoginInfoBean{" +
		"version|" + version + ";" +
		"deviceid|" + deviceId + ";" +
		"mtype|" + mType + ";" +
		"platform|" + platform + ";" +
		"deviceToken|" + deviceToken + ";" +
		"channel|" + channel + 
		"}";
	}
	
	/**
	 * The JSON keys for deviceId and mType are "deviceid" and "mtype", which differ from the field
	 * names.
	 */
	public void appendJson(StringBuilder sb_)
	{
		sb_.append("{");
		sb_.append("\"version\":");
		sb_.append(Message2.quoteJson(version));
		sb_.append(",");
		sb_.append("\"deviceid\":");
		sb_.append(Message2.quoteJson(deviceId));
		sb_.append(",");
		sb_.append("\"mtype\":");
		sb_.append(Message2.quoteJson(mType));
		sb_.append(",");
		sb_.append("\"platform\":");
		sb_.append(platform);
		sb_.append(",");
		sb_.append("\"deviceToken\":");
		sb_.append(Message2.quoteJson(deviceToken));
		sb_.append(",");
		sb_.append("\"channel\":");
		sb_.append(Message2.quoteJson(channel));
		sb_.append("}");
	}
	
	@Override
	public String toJson()
	{
		StringBuilder sb_ = new StringBuilder();
		appendJson(sb_);
		return sb_.toString();
	}
	
	/**
	 * The body is written to a buffer first so its size is known before the length prefix. A zero
	 * size writes only the prefix, which read turns into null.
	 */
	public void writeTo(OutputStream os) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteBuffer2.writeString(baos, version);
		ByteBuffer2.writeString(baos, deviceId);
		ByteBuffer2.writeString(baos, mType);
		ByteBuffer2.writeByte(baos, platform);
		ByteBuffer2.writeString(baos, deviceToken);
		ByteBuffer2.writeString(baos, channel);
		int length = baos.size();
		ByteBuffer2.writeInt(os, length);
		if(length > 0)os.write(baos.toByteArray());
	}
}
