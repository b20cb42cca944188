/*
 * Holds a run's route samples, start position, elevation range, step and heart-rate series and a
 * speed value, and serializes them in the same length-prefixed record form as the other beans.
 * Each nested list is written as an int count followed by each element's own record, and readFrom
 * reads them back through the element classes' readArrFrom in exactly the order writeToBAOS emits
 * them. toJson renders lists through Message.arrToJson and floats through a DecimalFormat pattern.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class GeoInfoBean implements JsonConvertible {
    public List<GeoWayPointBean> wayPoints;
    public float startLatitude;
    public float startLongtitude;

// 海拔高度最大值
    public float elevationMax;
// 海拔高度最小值
    public float elevationMin;

// 步频序列
    public List<StepPointBean> stepPoints;

// 心率序列
    public List<HeartratePointBean> heartratePoints;

// 速度
    public float speed;

    public GeoInfoBean(List<GeoWayPointBean> wayPoints, float startLatitude, float startLongtitude, float elevationMax, float elevationMin, List<StepPointBean> stepPoints, List<HeartratePointBean> heartratePoints, float speed) {
        this.wayPoints = wayPoints;
        this.startLatitude = startLatitude;
        this.startLongtitude = startLongtitude;
        this.elevationMax = elevationMax;
        this.elevationMin = elevationMin;
        this.stepPoints = stepPoints;
        this.heartratePoints = heartratePoints;
        this.speed = speed;
    }

    /* readFrom bytearray to bean */
    public static GeoInfoBean readFrom(ByteArray userba)  {
        GeoInfoBean bean;
        int len = userba.readInt();
        if (len == 0)
            bean = null;
        else {
            List<GeoWayPointBean> wayPoints;
            float startLatitude;
            float startLongtitude;
            float elevationMax;
            float elevationMin;
            List<StepPointBean> stepPoints;
            List<HeartratePointBean> heartratePoints;
            float speed;

            // Fields are read only while the cursor is before end, so a record that stops after
            // wayPoints leaves every later float at 0 and both later lists null.
            int end = userba.m_iReadCursor + len;

            // A list present in the record always comes back as a non-null list, so a null list
            // that was written as count 0 reads back as an empty list rather than null.
            wayPoints = (userba.m_iReadCursor < end) ? GeoWayPointBean.readArrFrom(userba) : null;
            startLatitude = (userba.m_iReadCursor < end) ? userba.readFloat() : (float) 0;
            startLongtitude = (userba.m_iReadCursor < end) ? userba.readFloat() : (float) 0;
            elevationMax = (userba.m_iReadCursor < end) ? userba.readFloat() : (float) 0;
            elevationMin = (userba.m_iReadCursor < end) ? userba.readFloat() : (float) 0;
            stepPoints = (userba.m_iReadCursor < end) ? StepPointBean.readArrFrom(userba) : null;
            heartratePoints = (userba.m_iReadCursor < end) ? HeartratePointBean.readArrFrom(userba) : null;
            speed = (userba.m_iReadCursor < end) ? userba.readFloat() : (float) 0;

            bean = new GeoInfoBean(wayPoints, startLatitude, startLongtitude, elevationMax, elevationMin, stepPoints, heartratePoints, speed);

            // Setting the cursor to end skips any trailing bytes in this record, keeping the
            // caller aligned on the next record even if the nested reads consumed less.
            userba.m_iReadCursor = end;
        }

        return bean;
    }

    public static List<GeoInfoBean> readArrFrom(ByteArray userba)  {
        // A zero or negative count gives an empty list; entries of length 0 become null.
        int len = userba.readInt();

        List<GeoInfoBean> list = new ArrayList<GeoInfoBean>();
        for (int i = 0; i < len; i++) {
            list.add(GeoInfoBean.readFrom(userba));
        }

        return list;
    }

    /* writeTo bytearray from bean */
    public void writeToBAOS(OutputStream userba) throws IOException {
        // The body is built in a scratch buffer so its size can be written as the length prefix
        // before the bytes themselves.
        ByteArrayOutputStream ba = new ByteArrayOutputStream();

        int len;
        GeoWayPointBean wayPoints_element;

        /*** write wayPoints ***/
        len = (wayPoints == null) ? 0 : wayPoints.size();
        ByteArray.intToBAOS(ba, len);
        for (int i = 0; i < len; i++) {
            wayPoints_element = wayPoints.get(i);
            // A null element is written as a bare 0 length, which readFrom turns back into a null
            // entry at the same index.
            if (wayPoints_element == null)
                ByteArray.intToBAOS(ba, 0);
            else
                wayPoints_element.writeToBAOS(ba);
        }

        ByteArray.floatToBAOS(ba, startLatitude);

        ByteArray.floatToBAOS(ba, startLongtitude);

        ByteArray.floatToBAOS(ba, elevationMax);

        ByteArray.floatToBAOS(ba, elevationMin);

        StepPointBean stepPoints_element;

        /*** write stepPoints ***/
        len = (stepPoints == null) ? 0 : stepPoints.size();
        ByteArray.intToBAOS(ba, len);
        for (int i = 0; i < len; i++) {
            stepPoints_element = stepPoints.get(i);
            if (stepPoints_element == null)
                ByteArray.intToBAOS(ba, 0);
            else
                stepPoints_element.writeToBAOS(ba);
        }

        HeartratePointBean heartratePoints_element;

        /*** write heartratePoints ***/
        len = (heartratePoints == null) ? 0 : heartratePoints.size();
        ByteArray.intToBAOS(ba, len);
        for (int i = 0; i < len; i++) {
            heartratePoints_element = heartratePoints.get(i);
            if (heartratePoints_element == null)
                ByteArray.intToBAOS(ba, 0);
            else
                heartratePoints_element.writeToBAOS(ba);
        }

        ByteArray.floatToBAOS(ba, speed);

        len = ba.size();
        ByteArray.intToBAOS(userba, len);
        if (len > 0)
            userba.write(ba.toByteArray());
    }

    public String toJson() {
        // The pattern prints up to 17 fraction digits, drops trailing zeros and never uses an
        // exponent; floats are widened to double first, so 31.5f prints as 31.5 but 0.1f prints as
        // 0.10000000149011612.
        DecimalFormat df = new DecimalFormat("#.#################");
        return "{\"wayPoints\":" + Message.arrToJson(wayPoints) + ",\"startLatitude\":" + df.format(startLatitude) + ",\"startLongtitude\":" + df.format(startLongtitude) + ",\"elevationMax\":" + df.format(elevationMax) + ",\"elevationMin\":" + df.format(elevationMin) + ",\"stepPoints\":" + Message.arrToJson(stepPoints) + ",\"heartratePoints\":" + Message.arrToJson(heartratePoints) + ",\"speed\":" + df.format(speed) + "}";
    }

    @Override
    public String toString(){
        return "GeoInfoBean{wayPoints|"+ wayPoints +";startLatitude|"+startLatitude+";startLongtitude|"+startLongtitude+";elevationMax|"+elevationMax+";elevationMin|"+elevationMin+";stepPoints|"+ stepPoints +";heartratePoints|"+ heartratePoints +";speed|"+speed+"}";
    }
}
