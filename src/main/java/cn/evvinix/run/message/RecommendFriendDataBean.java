/*
 * Carries a list of friend recommendations and turns it into JSON or into a length-prefixed binary
 * record. writeToBAOS buffers the body so it can write the body's byte length first. readFrom
 * reads that length, decodes the list only if body bytes remain, and then moves the ByteArray's
 * shared read cursor to the record's end so the next reader starts aligned.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class RecommendFriendDataBean implements JsonConvertible {
    public List<RecommendFriendInfoBean> recommend;

    public RecommendFriendDataBean(List<RecommendFriendInfoBean>RECOMMEND) {
        recommend = RECOMMEND;
    }

    @Override
    public String toString() {
        return "RecommendFriendDataBean{"
                + "recommend|" + recommend
                + "}";
    }

    @Override
    public String toJson() {
        return "{\"recommend\":" + Message.arrToJson(recommend) + "}";
    }


    /**
     * Reads a bare element count with no outer length, then that many records; an element whose
     * length prefix is 0 goes into the list as null.
     */
    static public List<RecommendFriendDataBean> readArrFrom(ByteArray bytearray) throws UnsupportedEncodingException {
        int len = bytearray.readInt();
        List<RecommendFriendDataBean> arr = new ArrayList();
        for(int i=0; i<len; i++) {
            RecommendFriendDataBean tempvar = RecommendFriendDataBean.readFrom(bytearray);
            arr.add(tempvar);
        }
        return arr;
    }

    static public RecommendFriendDataBean readFrom(ByteArray bytearray) throws UnsupportedEncodingException {
        int len = bytearray.readInt();
        // A zero length is the marker writeToBAOS callers write for a null record.
        if (len == 0) return null;
        // readend bounds this record from the cursor position just after the length prefix,
        // matching allLen, which counts only body bytes.
        int readend = bytearray.m_iReadCursor + len;
        List<RecommendFriendInfoBean> recommend0 = null;
            // If the body is empty, recommend stays null.
            if (bytearray.m_iReadCursor < readend) {
                recommend0 = RecommendFriendInfoBean.readArrFrom(bytearray);
            }
        RecommendFriendDataBean tempobj = new RecommendFriendDataBean(recommend0);
        // Jumping to readend skips any trailing bytes not decoded here, so the following record
        // starts in the right place.
        bytearray.m_iReadCursor = readend;
        return tempobj;
    }

    public void writeToBAOS(OutputStream os) throws IOException{
        // The body goes into a buffer first because its total byte length must be written ahead of
        // it.
        ByteArrayOutputStream tempbaos = new ByteArrayOutputStream();
        // A null list is written as count 0, so it reads back as an empty list rather than null.
        int len0 = (recommend == null) ? 0 : recommend.size();
        ByteArray.intToBAOS(tempbaos, len0);
        for(int i0=0; i0<len0; i0++) {
            RecommendFriendInfoBean temp0 = recommend.get(i0);
            // A null element becomes a bare 0 length, which readFrom turns back into null.
            if (temp0 == null)
                ByteArray.intToBAOS(tempbaos, 0);
            else
                temp0.writeToBAOS(tempbaos);
        }
        int allLen = tempbaos.size();
        ByteArray.intToBAOS(os, allLen);
        if (allLen > 0) os.write(tempbaos.toByteArray());
    }
}
