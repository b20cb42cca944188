/*
 * Holds one track point: latitude, longitude, elevation, speed, a state byte and a duration.
 * writeTo writes the fields in that order behind a body length, and read reverses this. read
 * returns null for a zero length and leaves missing trailing fields at 0. readList reads a count
 * and then that many points. appendJson prints the floats without trailing zeros.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class GeoWayPoint implements JsonConvertible
{
	public float latitude;
	public float longitude;
	public float elevation;
	public float speed;
	public byte state;
	public int duration;
	
	public GeoWayPoint(float latitude, float longitude, float elevation, float speed, byte state, int duration)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.elevation = elevation;
		this.speed = speed;
		this.state = state;
		this.duration = duration;
	}
	
	/**
	 * Reads one point; a length prefix of 0 returns null, and the cursor is then left just past
	 * the prefix.
	 */
	public static GeoWayPoint read(ByteBuffer2 buffer)
	{
		GeoWayPoint ret_ = null;
		int length = buffer.readInt();
		if(length == 0)
		{
			ret_ = null;
		}
		else
		{
			int limit = buffer.position + length;
			float latitude = 0;
			// Each field is read only while the cursor is before limit; for example, a body that
			// ends after speed leaves state and duration at 0.
			if(buffer.position < limit)
			{
				latitude = buffer.readFloat();
			}
			float longitude = 0;
			if(buffer.position < limit)
			{
				longitude = buffer.readFloat();
			}
			float elevation = 0;
			if(buffer.position < limit)
			{
				elevation = buffer.readFloat();
			}
			float speed = 0;
			if(buffer.position < limit)
			{
				speed = buffer.readFloat();
			}
			byte state = 0;
			if(buffer.position < limit)
			{
				state = buffer.readByte();
			}
			int duration = 0;
			if(buffer.position < limit)
			{
				duration = buffer.readInt();
			}
			ret_ = new GeoWayPoint(latitude, longitude, elevation, speed, state, duration);
			// Jumping to limit skips any extra bytes after duration.
			buffer.position = limit;
		}
		return ret_;
	}
	/**
	 * Reads a count, then that many points. Null entries from zero-length points stay in the list.
	 * A count of 0 or less returns an empty list.
	 */
	public static List<GeoWayPoint> readList(ByteBuffer2 buffer)
	{
		int size = buffer.readInt();
		List<GeoWayPoint> list = new ArrayList<GeoWayPoint>();
		for(int i = 0; i < size; i++)
		{
			list.add(read(buffer));
		}
		return list;
	}
	
	@Override
	public String toString()
	{
		return "GeoWayPointBean{" +
		"latitude|" + latitude + ";" +
		"longitude|" + longitude + ";" +
		"elevation|" + elevation + ";" +
		"speed|" + speed + ";" +
		"state|" + state + ";" +
		"duration|" + duration + 
		"}";
	}
	
	public void appendJson(StringBuilder sb_)
	{
		// The pattern prints 31.0f as "31" and keeps up to 17 fraction digits.
		DecimalFormat df = new DecimalFormat("#.#################");
		sb_.append("{");
		sb_.append("\"latitude\":");
		sb_.append(df.format(latitude));
		sb_.append(",");
		sb_.append("\"longitude\":");
		sb_.append(df.format(longitude));
		sb_.append(",");
		sb_.append("\"elevation\":");
		sb_.append(df.format(elevation));
		sb_.append(",");
		sb_.append("\"speed\":");
		sb_.append(df.format(speed));
		sb_.append(",");
		sb_.append("\"state\":");
		sb_.append(state);
		sb_.append(",");
		sb_.append("\"duration\":");
		sb_.append(duration);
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
	 * The fields are buffered first so the body length can be written ahead of them, in the same
	 * order read expects.
	 */
	public void writeTo(OutputStream os) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteBuffer2.writeFloat(baos, latitude);
		ByteBuffer2.writeFloat(baos, longitude);
		ByteBuffer2.writeFloat(baos, elevation);
		ByteBuffer2.writeFloat(baos, speed);
		ByteBuffer2.writeByte(baos, state);
		ByteBuffer2.writeInt(baos, duration);
		int length = baos.size();
		ByteBuffer2.writeInt(os, length);
		// A zero-length body writes only the prefix, which read would decode as null.
		if(length > 0)os.write(baos.toByteArray());
	}
}
