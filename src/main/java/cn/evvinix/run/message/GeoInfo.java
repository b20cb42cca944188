/*
 * Holds a track summary: a list of GeoWayPoint entries, start coordinates, elevation bounds, step
 * and heart-rate point lists, and a speed. writeTo writes it as a length-prefixed body, with each
 * list sent as a count followed by its elements. read decodes that form, returns null for a zero
 * length, and stops at the given length, so missing trailing fields keep null or 0. appendJson
 * renders the floats through DecimalFormat and the lists through Message2.appendList.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

public class GeoInfo implements JsonConvertible
{
	public List<GeoWayPoint> wayPoints;
	public float startLatitude;
	public float startLongitude;
	public float elevationMax;
	public float elevationMin;
	public List<StepPointBean> stepPoints;
	public List<HeartratePointBean> heartratePoints;
	public float speed;
	
	public GeoInfo(List<GeoWayPoint> wayPoints, float startLatitude, float startLongitude, float elevationMax, float elevationMin, List<StepPointBean> stepPoints, List<HeartratePointBean> heartratePoints, float speed)
	{
		this.wayPoints = wayPoints;
		this.startLatitude = startLatitude;
		this.startLongitude = startLongitude;
		this.elevationMax = elevationMax;
		this.elevationMin = elevationMin;
		this.stepPoints = stepPoints;
		this.heartratePoints = heartratePoints;
		this.speed = speed;
	}
	
	/**
	 * Reads one length-prefixed instance; a prefix of 0 yields null.
	 */
	public static GeoInfo read(ByteBuffer2 buffer)
	{
		GeoInfo ret_ = null;
		int length = buffer.readInt();
		if(length == 0)
		{
			ret_ = null;
		}
		else
		{
			// limit bounds this body, so the guarded reads below never run past it.
			int limit = buffer.position + length;
			List<GeoWayPoint> wayPoints = null;
			if(buffer.position < limit)
			{
				// GeoWayPoint.readList reads a count followed by that many length-prefixed points.
				wayPoints = GeoWayPoint.readList(buffer);
			}
			float startLatitude = 0;
			if(buffer.position < limit)
			{
				startLatitude = buffer.readFloat();
			}
			float startLongitude = 0;
			if(buffer.position < limit)
			{
				startLongitude = buffer.readFloat();
			}
			float elevationMax = 0;
			if(buffer.position < limit)
			{
				elevationMax = buffer.readFloat();
			}
			float elevationMin = 0;
			if(buffer.position < limit)
			{
				elevationMin = buffer.readFloat();
			}
			List<StepPointBean> stepPoints = null;
			if(buffer.position < limit)
			{
				// The step and heart-rate lists are read by their own readList methods, in the
				// same order writeTo emits them.
				stepPoints = StepPointBean.readList(buffer);
			}
			List<HeartratePointBean> heartratePoints = null;
			if(buffer.position < limit)
			{
				heartratePoints = HeartratePointBean.readList(buffer);
			}
			float speed = 0;
			if(buffer.position < limit)
			{
				speed = buffer.readFloat();
			}
			ret_ = new GeoInfo(wayPoints, startLatitude, startLongitude, elevationMax, elevationMin, stepPoints, heartratePoints, speed);
			// Setting the cursor to limit skips any bytes after speed.
			buffer.position = limit;
		}
		return ret_;
	}
	
	@Override
	public String toString()
	{
		return "GeoInfoBean{" +
		"wayPoints|" + wayPoints + ";" +
		"startLatitude|" + startLatitude + ";" +
		"startLongtitude|" + startLongitude + ";" +
		"elevationMax|" + elevationMax + ";" +
		"elevationMin|" + elevationMin + ";" +
		"stepPoints|" + stepPoints + ";" +
		"heartratePoints|" + heartratePoints + ";" +
		"speed|" + speed + 
		"}";
	}
	
	public void appendJson(StringBuilder sb_)
	{
		// The format removes trailing zeros and keeps up to 17 fraction digits, so 12.5f prints as
		// "12.5".
		DecimalFormat df = new DecimalFormat("#.#################");
		sb_.append("{");
		sb_.append("\"wayPoints\":");
		Message2.appendList(wayPoints, sb_);
		sb_.append(",");
		sb_.append("\"startLatitude\":");
		sb_.append(df.format(startLatitude));
		sb_.append(",");
		// The JSON key is "startLongtitude", which is spelled differently from the field
		// startLongitude.
		sb_.append("\"startLongtitude\":");
		sb_.append(df.format(startLongitude));
		sb_.append(",");
		sb_.append("\"elevationMax\":");
		sb_.append(df.format(elevationMax));
		sb_.append(",");
		sb_.append("\"elevationMin\":");
		sb_.append(df.format(elevationMin));
		sb_.append(",");
		sb_.append("\"stepPoints\":");
		Message2.appendList(stepPoints, sb_);
		sb_.append(",");
		sb_.append("\"heartratePoints\":");
		Message2.appendList(heartratePoints, sb_);
		sb_.append(",");
		sb_.append("\"speed\":");
		sb_.append(df.format(speed));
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
	 * The body is built in memory first so its length prefix can be written before it.
	 */
	public void writeTo(OutputStream os) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// A null list is written as count 0, so readList returns an empty list for it, not null.
		int size = wayPoints == null ? 0 : wayPoints.size();
		ByteBuffer2.writeInt(baos, size);
		for(int i = 0; i < size; i++)
		{
			GeoWayPoint bean = wayPoints.get(i);
			if(bean == null)
			{
				// A null point is written as a zero length, which GeoWayPoint.read turns back into
				// null.
				ByteBuffer2.writeInt(baos, 0);
			}
			else
			{
				bean.writeTo(baos);
			}
		}
		ByteBuffer2.writeFloat(baos, startLatitude);
		ByteBuffer2.writeFloat(baos, startLongitude);
		ByteBuffer2.writeFloat(baos, elevationMax);
		ByteBuffer2.writeFloat(baos, elevationMin);
		size = stepPoints == null ? 0 : stepPoints.size();
		ByteBuffer2.writeInt(baos, size);
		for(int i = 0; i < size; i++)
		{
			StepPointBean bean = stepPoints.get(i);
			if(bean == null)
			{
				ByteBuffer2.writeInt(baos, 0);
			}
			else
			{
				// Step and heart-rate beans are written through their write method; way points use
				// writeTo.
				bean.write(baos);
			}
		}
		size = heartratePoints == null ? 0 : heartratePoints.size();
		ByteBuffer2.writeInt(baos, size);
		for(int i = 0; i < size; i++)
		{
			HeartratePointBean bean = heartratePoints.get(i);
			if(bean == null)
			{
				ByteBuffer2.writeInt(baos, 0);
			}
			else
			{
				bean.write(baos);
			}
		}
		ByteBuffer2.writeFloat(baos, speed);
		// The length prefix counts only the body bytes; a zero length writes the prefix alone.
		int length = baos.size();
		ByteBuffer2.writeInt(os, length);
		if(length > 0)os.write(baos.toByteArray());
	}
}
