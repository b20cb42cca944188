/*
 * Holds one recommended user with an activity summary and the reason for the recommendation, and
 * turns it into JSON or into a length-prefixed binary record. The three nested records are written
 * and read in one fixed order, user then summery then recommendReason, and changing that order on
 * one side alone would misalign every later field. Reading advances the ByteArray's shared cursor
 * and ends by setting it to the record's end.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class RecommendFriendInfoBean implements JsonConvertible {
    public SimpleUserInfoBean user;
    public ActivitySummeryBean summery;
    public RecommendReasonBean recommendReason;

    public RecommendFriendInfoBean(SimpleUserInfoBean USER, ActivitySummeryBean SUMMERY, RecommendReasonBean RECOMMENDREASON) {
        user = USER;
        summery = SUMMERY;
        recommendReason = RECOMMENDREASON;
    }

    @Override
    public String toString() {
        return "RecommendFriendInfoBean{"
                + "user|" + user
                + ";summery|" + summery
                + ";recommendReason|" + recommendReason
                + "}";
    }

    @Override
    public String toJson() {
        // Null fields are emitted as empty JSON objects rather than null, so all three keys are
        // always present.
        return "{\"user\":" + (user == null ? "{}" : user.toJson()) +
                ",\"summery\":" + (summery == null ? "{}" : summery.toJson()) +
                ",\"recommendReason\":" + (recommendReason == null ? "{}" : recommendReason.toJson()) +
                "}";
    }


    /**
     * Reads a bare count, then that many records; entries written as null come back as null list
     * elements.
     */
    static public List<RecommendFriendInfoBean> readArrFrom(ByteArray bytearray) throws UnsupportedEncodingException {
        int len = bytearray.readInt();
        List<RecommendFriendInfoBean> arr = new ArrayList();
        for(int i=0; i<len; i++) {
            RecommendFriendInfoBean tempvar = RecommendFriendInfoBean.readFrom(bytearray);
            arr.add(tempvar);
        }
        return arr;
    }

    static public RecommendFriendInfoBean readFrom(ByteArray bytearray) throws UnsupportedEncodingException {
        int len = bytearray.readInt();
        // Length 0 is what a null entry is written as, so it reads back as null.
        if (len == 0) return null;
        int readend = bytearray.m_iReadCursor + len;
        // Each field is decoded only while the cursor is before readend, so a shorter body leaves
        // later fields null; for example, a body holding only user yields null summery and
        // recommendReason.
        SimpleUserInfoBean user0 = bytearray.m_iReadCursor < readend ? SimpleUserInfoBean.readFrom(bytearray) : null;
        ActivitySummeryBean summery0 = bytearray.m_iReadCursor < readend ? ActivitySummeryBean.readFrom(bytearray) : null;
        RecommendReasonBean recommendReason0 = null;
            if (bytearray.m_iReadCursor < readend) {
                recommendReason0 = RecommendReasonBean.readFrom(bytearray);
            }
        RecommendFriendInfoBean tempobj = new RecommendFriendInfoBean(user0, summery0, recommendReason0);
        // Jumping to readend skips unread trailing bytes so the next record is read from the right
        // place.
        bytearray.m_iReadCursor = readend;
        return tempobj;
    }

    public void writeToBAOS(OutputStream os) throws IOException {
        // Fields go into a buffer first so the body length can be written before them.
        ByteArrayOutputStream tempbaos = new ByteArrayOutputStream();
        // A null field is written as a bare 0 length, the same marker this class's readFrom treats
        // as a null record.
        if (user == null)
            ByteArray.intToBAOS(tempbaos, 0);
        else
            user.writeToBAOS(tempbaos);
        if (summery == null)
            ByteArray.intToBAOS(tempbaos, 0);
        else
            summery.writeToBAOS(tempbaos);
        if (recommendReason == null)
            ByteArray.intToBAOS(tempbaos, 0);
        else
            recommendReason.writeToBAOS(tempbaos);
        // allLen counts only the body bytes, not its own prefix, which matches readFrom adding len
        // to the cursor after reading that prefix.
        int allLen = tempbaos.size();
        ByteArray.intToBAOS(os, allLen);
        if (allLen > 0) os.write(tempbaos.toByteArray());
    }
}
