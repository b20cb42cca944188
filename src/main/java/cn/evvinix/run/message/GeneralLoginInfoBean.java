/*
 * Holds a client's login details and converts them to and from a length-prefixed binary record, as
 * well as to JSON and debug text. writeToBAOS emits an int body length followed by six fields in a
 * fixed order, and readFrom consumes that same layout from a ByteArray cursor, so the two field
 * orders must be changed together.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class GeneralLoginInfoBean implements JsonConvertible {
    public String version;
    public String deviceid;
    public String mtype;
    public byte platform;
    public String deviceToken;
    public String channel;

    public GeneralLoginInfoBean(String version, String deviceid, String mtype, byte platform, String deviceToken, String channel) {
        this.version = version;
        this.deviceid = deviceid;
        this.mtype = mtype;
        this.platform = platform;
        this.deviceToken = deviceToken;
        this.channel = channel;
    }

    /* readFrom bytearray to bean */
    public static GeneralLoginInfoBean readFrom(ByteArray userba) throws UnsupportedEncodingException {
        GeneralLoginInfoBean bean;
        int len = userba.readInt();
        // A zero length yields null with nothing more consumed, so a record written with an empty
        // body reads back as null.
        if (len == 0)
            bean = null;
        else {
            String version;
            String deviceid;
            String mtype;
            byte platform;
            String deviceToken;
            String channel;

            // Each field is read only while the cursor is still before end; if the record stops
            // early, for example after the first three strings, platform becomes 0 and deviceToken
            // and channel become null.
            int end = userba.m_iReadCursor + len;

            version = (userba.m_iReadCursor < end) ? userba.readString() : null;
            deviceid = (userba.m_iReadCursor < end) ? userba.readString() : null;
            mtype = (userba.m_iReadCursor < end) ? userba.readString() : null;
            platform = (userba.m_iReadCursor < end) ? userba.readByte() : (byte) 0;
            deviceToken = (userba.m_iReadCursor < end) ? userba.readString() : null;
            channel = (userba.m_iReadCursor < end) ? userba.readString() : null;

            bean = new GeneralLoginInfoBean(version, deviceid, mtype, platform, deviceToken, channel);

            // Jumping to end skips any bytes past the six known fields, so the next record is read
            // from its own start.
            userba.m_iReadCursor = end;
        }

        return bean;
    }

    public static List<GeneralLoginInfoBean> readArrFrom(ByteArray userba) throws UnsupportedEncodingException {
        // Reads an int count and then that many records; a zero or negative count gives an empty
        // list, and records of length 0 are kept as null entries.
        int len = userba.readInt();

        List<GeneralLoginInfoBean> list = new ArrayList<GeneralLoginInfoBean>();
        for (int i = 0; i < len; i++) {
            list.add(GeneralLoginInfoBean.readFrom(userba));
        }

        return list;
    }

    /* writeTo bytearray from bean */
    public void writeToBAOS(OutputStream userba) throws IOException {
        // Fields are written to a scratch buffer first so their total size is known before the
        // length prefix goes to userba.
        ByteArrayOutputStream ba = new ByteArrayOutputStream();

        ByteArray.stringToBAOS(ba, version);

        ByteArray.stringToBAOS(ba, deviceid);

        ByteArray.stringToBAOS(ba, mtype);

        ByteArray.byteToBAOS(ba, platform);

        ByteArray.stringToBAOS(ba, deviceToken);

        ByteArray.stringToBAOS(ba, channel);

        int len = ba.size();
        ByteArray.intToBAOS(userba, len);
        if (len > 0)
            userba.write(ba.toByteArray());
    }

    @Override
    public String toJson() {
        // The platform byte is concatenated as a signed decimal, so stored values above 127 print
        // as negative numbers.
        return "{\"version\":" + Message.escapeForJson(version) + ",\"deviceid\":" + Message.escapeForJson(deviceid) + ",\"mtype\":" + Message.escapeForJson(mtype) + ",\"platform\":" + platform + ",\"deviceToken\":" + Message.escapeForJson(deviceToken) + ",\"channel\":" + Message.escapeForJson(channel) + "}";
    }

    @Override
    public String toString(){
        return "GeneralLoginInfoBean{version|"+version+";deviceid|"+deviceid+";mtype|"+mtype+";platform|"+platform+";deviceToken|"+deviceToken+";channel|"+channel+"}";
    }
}
