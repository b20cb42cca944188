/*
 * A point-of-interest record holding two float coordinates, six place-name strings and a type
 * byte, converted to and from a length-prefixed binary form and to JSON. writeToBAOS writes the
 * fields in a fixed order behind their total byte count. readFrom reads that count and then the
 * same fields in the same order, but only while the ByteArray's shared read cursor stays inside
 * the counted span. A zero count yields null instead of a record.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class POIBean
  implements JsonConvertible
{
  public String address;
  public String city;
  public String country;
  public float latitude;
  public float longitude;
  public String nation;
  public String poi;
  public byte poiType;
  public String province;

  public POIBean(float lat, float lng, String n, String p, String c, String cou, String add, String pOI, byte type)
  {
    this.latitude = lat;
    this.longitude = lng;
    this.nation = n;
    this.province = p;
    this.city = c;
    this.country = cou;
    this.address = add;
    this.poi = pOI;
    this.poiType = type;
  }

  /**
   * Reads an int count and then that many records, so a zero-length record becomes a null list
   * element.
   */
  public static List<POIBean> readArrFrom(ByteArray c)
    throws UnsupportedEncodingException
  {
    int size = c.readInt();
    List<POIBean> arr = new ArrayList<POIBean>();
    for (int i = 0; i < size; i++) {
      arr.add(readFrom(c));
    }
    return arr;
  }

  public static POIBean readFrom(ByteArray c)
    throws UnsupportedEncodingException
  {
    POIBean obj = null;
    int len = c.readInt();
    if (len != 0) {
      // s1 is the absolute end of this record, such as cursor 10 plus len 20 giving 30. Each field
      // below is read only while the cursor is before s1, so a shorter record leaves its later
      // fields null or zero.
      int s1 = c.m_iReadCursor + len;
      float lat = 0.0F;
      if (c.m_iReadCursor < s1) {
        lat = c.readFloat();
      }float lng = 0.0F;
      if (c.m_iReadCursor < s1) {
        lng = c.readFloat();
      }String n = null;
      if (c.m_iReadCursor < s1) {
        n = c.readString();
      }String p = null;
      if (c.m_iReadCursor < s1) {
        p = c.readString();
      }String city = null;
      if (c.m_iReadCursor < s1) {
        city = c.readString();
      }String cou = null;
      if (c.m_iReadCursor < s1) {
        cou = c.readString();
      }String add = null;
      if (c.m_iReadCursor < s1) {
        add = c.readString();
      }String pOI = null;
      if (c.m_iReadCursor < s1) {
        pOI = c.readString();
      }byte type = 0;
      if (c.m_iReadCursor < s1) {
        type = c.readByte();
      }

      obj = new POIBean(lat, lng, n, p, city, cou, add, pOI, type);
      // Jumping to s1 skips any trailing bytes a longer record carries, so the next read starts
      // exactly after this record.
      c.m_iReadCursor = s1;
    }
    return obj;
  }

  public String toJson()
  {
    // The optional digits drop trailing zeros and print no grouping, so 1.5f is written as 1.5.
    DecimalFormat df = new DecimalFormat("#.#################");
    return "{\"latitude\":" + df.format(this.latitude) + ",\"longitude\":" + df.format(this.longitude) + ",\"nation\":" + Message.escapeForJson(this.nation) + ",\"province\":" + Message.escapeForJson(this.province) + ",\"city\":" + Message.escapeForJson(this.city) + ",\"country\":" + Message.escapeForJson(this.country) + ",\"address\":" + Message.escapeForJson(this.address) + ",\"poi\":" + Message.escapeForJson(this.poi) + ",\"poiType\":" + this.poiType + "}";
  }

  public String toString()
  {
    return "POIBean{latitude|" + this.latitude + ";longitude|" + this.longitude + ";nation|" + this.nation + ";province|" + this.province + ";city|" + this.city + ";country|" + this.country + ";address|" + this.address + ";poi|" + this.poi + ";poiType|" + this.poiType + "}";
  }

  /**
   * The fields are buffered first because their byte count must be written before them, matching
   * what readFrom expects.
   */
  public void writeToBAOS(OutputStream os)
    throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ByteArray.floatToBAOS(bos, this.latitude);
    ByteArray.floatToBAOS(bos, this.longitude);
    ByteArray.stringToBAOS(bos, this.nation);
    ByteArray.stringToBAOS(bos, this.province);
    ByteArray.stringToBAOS(bos, this.city);
    ByteArray.stringToBAOS(bos, this.country);
    ByteArray.stringToBAOS(bos, this.address);
    ByteArray.stringToBAOS(bos, this.poi);
    ByteArray.byteToBAOS(bos, this.poiType);
    int len = bos.size();
    ByteArray.intToBAOS(os, len);
    if (len > 0)
      os.write(bos.toByteArray());
  }
}
