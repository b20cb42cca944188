/*
 * Holds one contact's profile and relationship fields and converts them between the binary wire
 * form and JSON. On the wire a bean is a length-prefixed struct. read treats a zero length as
 * null, reads fields in a fixed order while the cursor stays inside the struct, and then jumps to
 * the struct's end. write buffers all fields to learn their size, then emits the length followed
 * by the bytes, in the same order read expects. readList reads an element count followed by that
 * many structs, and appendJson and toString render the same fields as text.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain data holder with public mutable fields. It is built from read's results and has no
 * message header of its own.
 */
public class SimpleUserInfoBean implements JsonConvertible {
    // 用户id
    public long userId;
    // 用户头像URL
    public String iconUrl;
    // 昵称
    public String nickname;
    // 简拼
    public String spelling;
    // 联系人状态
    public byte contactState;
    // 备注
    public String memoName;
    // 默认备注
    public String defaultMemoName;
    // 是否忽略他的动态
    public boolean ignoreHisTimeLine;
    // 是否不让他看我的动态
    public boolean blockHimFromTimeLine;
    // 联系人类型
    public byte contactType;
    // 更新时间
    public long updateTime;
    // 性别
    public byte gender;
    // 个性签名
    public String manifesto;
    // 添加说明
    public String addExplain;
    // 最后时间戳
    public long lastTimestamp;
    // 背景图片
    public String backPicUrl;
    // 加密用户ID
    public String encryptedUserid;
    // 添加来源
    public short addOriginal;
    // 加密的企业id
    public String enterpriseIdEncrypt;
    // 企业中的昵称
    public String employeeName;

    /**
     * The parameters follow the wire order, and read passes its locals in exactly this sequence.
     */
    public SimpleUserInfoBean(long userId, String iconUrl, String nickname, String spelling, byte contactState,
                              String memoName, String defaultMemoName, boolean ignoreHisTimeLine, boolean blockHimFromTimeLine, byte contactType,
                              long updateTime, byte gender, String manifesto, String addExplain, long lastTimestamp,
                              String backPicUrl, String encryptedUserid, short addOriginal, String enterpriseIdEncrypt, String employeeName) {
        this.userId = userId;
        this.iconUrl = iconUrl;
        this.nickname = nickname;
        this.spelling = spelling;
        this.contactState = contactState;
        this.memoName = memoName;
        this.defaultMemoName = defaultMemoName;
        this.ignoreHisTimeLine = ignoreHisTimeLine;
        this.blockHimFromTimeLine = blockHimFromTimeLine;
        this.contactType = contactType;
        this.updateTime = updateTime;
        this.gender = gender;
        this.manifesto = manifesto;
        this.addExplain = addExplain;
        this.lastTimestamp = lastTimestamp;
        this.backPicUrl = backPicUrl;
        this.encryptedUserid = encryptedUserid;
        this.addOriginal = addOriginal;
        this.enterpriseIdEncrypt = enterpriseIdEncrypt;
        this.employeeName = employeeName;
    }

    public static SimpleUserInfoBean read(ByteBuffer2 is) throws UnsupportedEncodingException {
        // A zero length prefix makes read return null immediately, without consuming any field
        // bytes.
        int structLen = is.readInt();
        if (0 == structLen) {
            return null;
        }
        // structEnd marks where this struct ends in the buffer, so reads can stop there and the
        // cursor can be restored afterwards.
        int structEnd = is.position + structLen;

        long userId = 0;
        // Every field is guarded by the same bound check, so a struct shorter than the full layout
        // leaves later fields at 0, false or null. For example, structLen 8 yields only userId,
        // and everything after it keeps its default.
        if (is.position < structEnd) {
            userId = is.readLong();
        }

        String iconUrl = null;
        if (is.position < structEnd) {
            iconUrl = is.readString();
        }

        String nickname = null;
        if (is.position < structEnd) {
            nickname = is.readString();
        }

        String spelling = null;
        if (is.position < structEnd) {
            spelling = is.readString();
        }

        byte contactState = 0;
        if (is.position < structEnd) {
            contactState = is.readByte();
        }

        String memoName = null;
        if (is.position < structEnd) {
            memoName = is.readString();
        }

        String defaultMemoName = null;
        if (is.position < structEnd) {
            defaultMemoName = is.readString();
        }

        boolean ignoreHisTimeLine = false;
        if (is.position < structEnd) {
            ignoreHisTimeLine = is.readBoolean();
        }

        boolean blockHimFromTimeLine = false;
        if (is.position < structEnd) {
            blockHimFromTimeLine = is.readBoolean();
        }

        byte contactType = 0;
        if (is.position < structEnd) {
            contactType = is.readByte();
        }

        long updateTime = 0;
        if (is.position < structEnd) {
            updateTime = is.readLong();
        }

        byte gender = 0;
        if (is.position < structEnd) {
            gender = is.readByte();
        }

        String manifesto = null;
        if (is.position < structEnd) {
            manifesto = is.readString();
        }

        String addExplain = null;
        if (is.position < structEnd) {
            addExplain = is.readString();
        }

        long lastTimestamp = 0;
        if (is.position < structEnd) {
            lastTimestamp = is.readLong();
        }

        String backPicUrl = null;
        if (is.position < structEnd) {
            backPicUrl = is.readString();
        }

        String encryptedUserid = null;
        if (is.position < structEnd) {
            encryptedUserid = is.readString();
        }

        short addOriginal = 0;
        if (is.position < structEnd) {
            addOriginal = is.readShort();
        }

        String enterpriseIdEncrypt = null;
        if (is.position < structEnd) {
            enterpriseIdEncrypt = is.readString();
        }

        String employeeName = null;
        if (is.position < structEnd) {
            employeeName = is.readString();
        }

        SimpleUserInfoBean bean = new SimpleUserInfoBean(userId, iconUrl, nickname, spelling, contactState, memoName, defaultMemoName, ignoreHisTimeLine, blockHimFromTimeLine, contactType, updateTime, gender, manifesto, addExplain, lastTimestamp, backPicUrl, encryptedUserid, addOriginal, enterpriseIdEncrypt, employeeName);
        // Setting the cursor to structEnd skips any trailing bytes this code does not know, so the
        // next struct in the stream starts in the right place.
        is.position = structEnd;
        return bean;
    }

    public static List<SimpleUserInfoBean> readList(ByteBuffer2 is) throws UnsupportedEncodingException {
        // A zero-length entry is added as a null element. A count of zero or less gives an empty
        // list rather than null.
        int size = is.readInt();
        List<SimpleUserInfoBean> ret = new ArrayList<SimpleUserInfoBean>();
        for (int i = 0; i < size; i++) {
            ret.add(SimpleUserInfoBean.read(is));
        }
        return ret;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    public void write(OutputStream os) throws IOException {
        // Fields are written to a temporary buffer first, because the length prefix must come
        // before them and is known only after they are written.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // The order must match read field for field, because read finds each value by position
        // alone.
        ByteBuffer2.writeLong(bos, userId);
        ByteBuffer2.writeString(bos, iconUrl);
        ByteBuffer2.writeString(bos, nickname);
        ByteBuffer2.writeString(bos, spelling);
        ByteBuffer2.writeByte(bos, contactState);
        ByteBuffer2.writeString(bos, memoName);
        ByteBuffer2.writeString(bos, defaultMemoName);
        ByteBuffer2.writeBoolean(bos, ignoreHisTimeLine);
        ByteBuffer2.writeBoolean(bos, blockHimFromTimeLine);
        ByteBuffer2.writeByte(bos, contactType);
        ByteBuffer2.writeLong(bos, updateTime);
        ByteBuffer2.writeByte(bos, gender);
        ByteBuffer2.writeString(bos, manifesto);
        ByteBuffer2.writeString(bos, addExplain);
        ByteBuffer2.writeLong(bos, lastTimestamp);
        ByteBuffer2.writeString(bos, backPicUrl);
        ByteBuffer2.writeString(bos, encryptedUserid);
        ByteBuffer2.writeShort(bos, addOriginal);
        ByteBuffer2.writeString(bos, enterpriseIdEncrypt);
        ByteBuffer2.writeString(bos, employeeName);

        int len = bos.size();
        ByteBuffer2.writeInt(os, len);
        // A zero length would be read back as null, so body bytes are written only when there are
        // any.
        if (0 < len) {
            os.write(bos.toByteArray());
        }
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{");
        // userId, updateTime and lastTimestamp are emitted as quoted decimal strings, while the
        // byte and short fields stay bare numbers. String fields pass through Message2.quoteJson.
        sb.append("\"userid\":").append("\"").append(userId).append("\"");
        sb.append(",\"iconUrl\":").append(Message2.quoteJson(iconUrl));
        sb.append(",\"nickname\":").append(Message2.quoteJson(nickname));
        sb.append(",\"spelling\":").append(Message2.quoteJson(spelling));
        sb.append(",\"contactState\":").append(contactState);
        sb.append(",\"memoName\":").append(Message2.quoteJson(memoName));
        sb.append(",\"defaultMemoName\":").append(Message2.quoteJson(defaultMemoName));
        sb.append(",\"igoreHisTimeLine\":").append(ignoreHisTimeLine);
        sb.append(",\"blockHimFromTimeLine\":").append(blockHimFromTimeLine);
        sb.append(",\"contactType\":").append(contactType);
        sb.append(",\"updateTime\":").append("\"").append(updateTime).append("\"");
        sb.append(",\"gender\":").append(gender);
        sb.append(",\"manifesto\":").append(Message2.quoteJson(manifesto));
        sb.append(",\"addExplain\":").append(Message2.quoteJson(addExplain));
        sb.append(",\"lastTimestamp\":").append("\"").append(lastTimestamp).append("\"");
        sb.append(",\"backPicUrl\":").append(Message2.quoteJson(backPicUrl));
        sb.append(",\"encryptedUserid\":").append(Message2.quoteJson(encryptedUserid));
        sb.append(",\"add_original\":").append(addOriginal);
        sb.append(",\"enterprise_id_encrypt\":").append(Message2.quoteJson(enterpriseIdEncrypt));
        sb.append(",\"employee_name\":").append(Message2.quoteJson(employeeName));
        sb.append("}");
    }

    @Override
    public String toString() {
        // Uses "|" between each name and value and ";" between fields. Strings are concatenated
        // unquoted, so a null field prints as the word null.
        return "SimpleUserInfoBean{" +
                "userid|" + userId +
                ";iconUrl|" + iconUrl +
                ";nickname|" + nickname +
                ";spelling|" + spelling +
                ";contactState|" + contactState +
                ";memoName|" + memoName +
                ";defaultMemoName|" + defaultMemoName +
                ";igoreHisTimeLine|" + ignoreHisTimeLine +
                ";blockHimFromTimeLine|" + blockHimFromTimeLine +
                ";contactType|" + contactType +
                ";updateTime|" + updateTime +
                ";gender|" + gender +
                ";manifesto|" + manifesto +
                ";addExplain|" + addExplain +
                ";lastTimestamp|" + lastTimestamp +
                ";backPicUrl|" + backPicUrl +
                ";encryptedUserid|" + encryptedUserid +
                ";add_original|" + addOriginal +
                ";enterprise_id_encrypt|" + enterpriseIdEncrypt +
                ";employee_name|" + employeeName +
                '}';
    }
}
