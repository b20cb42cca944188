/*
 * Holds one route sample (position, elevation, speed, a state byte and a duration) and converts it
 * to and from a length-prefixed binary record, JSON and debug text. writeToBAOS puts the six
 * fields into a scratch buffer, writes the buffer's size as an int and then the bytes, and
 * readFrom reads the same fields in the same order, so the two orders must stay matched.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class GeoWayPointBean implements JsonConvertible {
    public float latitude;
    public float longitude;
    public float elevation;
    public float speed;
    public byte state;
    public int duration;

    public GeoWayPointBean(float latitude, float longitude, float elevation, float speed, byte state, int duration) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        this.speed = speed;
        this.state = state;
        this.duration = duration;
    }

    /* readFrom bytearray to bean */
    public static GeoWayPointBean readFrom(ByteArray userba)  {
        GeoWayPointBean bean;
        int len = userba.readInt();
        // A zero length means an absent sample and yields null, which is how a null list element
        // written by a containing bean reads back.
        if (len == 0)
            bean = null;
        else {
            float latitude;
            float longitude;
            float elevation;
            float speed;
            byte state;
            int duration;

            // Worked case: with the cursor at 40 after the length int and len 12, end is 52;
            // fields are read only while the cursor is below 52, and any field past that point
            // defaults to 0.
            int end = userba.m_iReadCursor + len;

            latitude = (userba.m_iReadCursor < end) ? userba.readFloat() : (float) 0;
            longitude = (userba.m_iReadCursor < end) ? userba.readFloat() : (float) 0;
            elevation = (userba.m_iReadCursor < end) ? userba.readFloat() : (float) 0;
            speed = (userba.m_iReadCursor < end) ? userba.readFloat() : (float) 0;
            state = (userba.m_iReadCursor < end) ? userba.readByte() : (byte) 0;
            duration = (userba.m_iReadCursor < end) ? userba.readInt() : 0;

            bean = new GeoWayPointBean(latitude, longitude, elevation, speed, state, duration);

            // Forcing the cursor to end skips unread trailing bytes, so a record longer than the
            // six known fields does not shift the following record.
            userba.m_iReadCursor = end;
        }

        return bean;
    }

    public static List<GeoWayPointBean> readArrFrom(ByteArray userba)  {
        // Reads an int count, then that many records; a count of 0 or less gives an empty list.
        int len = userba.readInt();

        List<GeoWayPointBean> list = new ArrayList<GeoWayPointBean>();
        for (int i = 0; i < len; i++) {
            list.add(GeoWayPointBean.readFrom(userba));
        }

        return list;
    }

    /* writeTo bytearray from bean */
    public void writeToBAOS(OutputStream userba) throws IOException {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();

        ByteArray.floatToBAOS(ba, latitude);

        ByteArray.floatToBAOS(ba, longitude);

        ByteArray.floatToBAOS(ba, elevation);

        ByteArray.floatToBAOS(ba, speed);

        ByteArray.byteToBAOS(ba, state);

        ByteArray.intToBAOS(ba, duration);

        // The size is taken after all six fields are written, so the prefix covers exactly the
        // body bytes that follow it.
        int len = ba.size();
        ByteArray.intToBAOS(userba, len);
        if (len > 0)
            userba.write(ba.toByteArray());
    }

    public String toJson() {
        // Floats are widened to double and printed with up to 17 fraction digits and no exponent,
        // so 0.1f appears as 0.10000000149011612; state and duration are plain signed integers.
        DecimalFormat df = new DecimalFormat("#.#################");
        return "{\"latitude\":" + df.format(latitude) + ",\"longitude\":" + df.format(longitude) + ",\"elevation\":" + df.format(elevation) + ",\"speed\":" + df.format(speed) + ",\"state\":" + state + ",\"duration\":" + duration + "}";
    }

    @Override
    public String toString(){
        return "GeoWayPointBean{latitude|"+latitude+";longitude|"+longitude+";elevation|"+elevation+";speed|"+speed+";state|"+state+";duration|"+duration+"}";
    }
}
