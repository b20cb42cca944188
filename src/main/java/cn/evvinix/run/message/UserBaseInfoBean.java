/*
 * Holds a user profile in public fields and converts it to and from a length-prefixed binary block
 * and JSON. write buffers all 17 fields in a scratch array to learn their size, then emits that
 * size followed by the bytes. read takes the size, reads the fields in the same order through the
 * constructor, and jumps to the block end. The constructor's parameter order, the reads in read
 * and the writes in write must stay identical, since fields are positional on the wire. A zero
 * size is read back as null, and the messages in this package write 0 for a null bean.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

public class UserBaseInfoBean implements JsonConvertible {
    
    public long userid;
    public String iconUrl;
    public String nickname;
    public byte gender;
    public short birthYear;
    public byte birthMonth;
    public byte birthDay;
    public float stature;//身高
    public float weight;//体重
    public String timelineBackUrl;
    public byte from;
    public int platform;
    public String manifesto;
    public String encryptedUserid;   
    public short backgroundCode;
    /**
     * This nested bean is written as an int 0 when null, and read back through
     * EnterpriseUserBean.parse.
     */
    public EnterpriseUserBean enterpriseUserBean;
    /**
     * This is the last field in the block. Because read jumps to the block end, fields appended
     * after it are skipped by this reader, while a field inserted earlier would shift every later
     * one.
     */
    public int identityRank;
    
    public static UserBaseInfoBean read(ByteBuffer2 data) throws UnsupportedEncodingException {
        // The prefix counts the bytes of the block that follows, not the number of fields.
        int datlen = data.readInt();
        // Zero means no bean at all, so the caller gets null rather than an object of defaults.
        if (datlen == 0) {
            return null;
        }
        int endposition = data.position + datlen;
        // Java evaluates arguments left to right, so each ternary reads the next field in wire
        // order. Once position reaches endposition, the remaining arguments get 0 or null. For a
        // block holding only the userid, every later field keeps its default.
        UserBaseInfoBean bn = new UserBaseInfoBean(
                data.position < endposition ? data.readLong(): 0,
                data.position < endposition ? data.readString():null,
                data.position < endposition ? data.readString():null,
                data.position < endposition ? data.readByte(): 0,
                data.position < endposition ? data.readShort(): 0,
                data.position < endposition ? data.readByte(): 0,
                data.position < endposition ? data.readByte(): 0,
                data.position < endposition ? data.readFloat(): 0,
                data.position < endposition ? data.readFloat(): 0,
                data.position < endposition ? data.readString():null,
                data.position < endposition ? data.readByte(): 0,
                data.position < endposition ? data.readInt(): 0,
                data.position < endposition ? data.readString():null,        
                data.position < endposition ? data.readString():null,      
                data.position < endposition ? data.readShort():0,
                data.position < endposition ? EnterpriseUserBean.parse(data): null,
                data.position < endposition ? data.readInt(): 0
        );
        
        // This resets to the block end whether the fields fell short of it or the block has extra
        // trailing bytes.
        data.position = endposition;
        return bn;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    public void write(OutputStream out) throws IOException {
        // Fields go to a scratch buffer first, because the length prefix must be known before any
        // field byte reaches out.
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        ByteBuffer2.writeLong(bao, userid);
        ByteBuffer2.writeString(bao, iconUrl);
        ByteBuffer2.writeString(bao, nickname);
        ByteBuffer2.writeByte(bao, gender);
        ByteBuffer2.writeShort(bao, birthYear);
        ByteBuffer2.writeByte(bao, birthMonth);
        ByteBuffer2.writeByte(bao, birthDay);
        ByteBuffer2.writeFloat(bao, stature);
        ByteBuffer2.writeFloat(bao, weight);
        ByteBuffer2.writeString(bao, timelineBackUrl);
        ByteBuffer2.writeByte(bao, from);
        ByteBuffer2.writeInt(bao, platform);
        ByteBuffer2.writeString(bao, manifesto);
        ByteBuffer2.writeString(bao, encryptedUserid);
        ByteBuffer2.writeShort(bao, backgroundCode);
        // A null nested bean becomes an int 0 in its place, keeping identityRank in its position.
        if (enterpriseUserBean == null) {
            ByteBuffer2.writeInt(bao, 0);
        } else {
            enterpriseUserBean.writeTo(bao);
        }
        ByteBuffer2.writeInt(bao, identityRank);
        
        // datalen counts the field bytes only, not the prefix itself, matching read, which adds it
        // to the position just after the prefix.
        int datalen = bao.size();
        ByteBuffer2.writeInt(out, datalen);
        if (datalen > 0) {
            out.write(bao.toByteArray());
        }
    }

    public void appendJson(StringBuilder sb) {
        // The pattern allows up to 17 fraction digits, drops trailing zeros and never uses an
        // exponent. For example, 170.0f prints as 170 and 62.5f as 62.5, where Float.toString
        // would give 170.0.
        DecimalFormat format = new DecimalFormat("#.#################");
        // userid is quoted, so the 64-bit value reaches JSON readers digit for digit.
        sb.append("{\"userid\":").append("\"").append(this.userid).append("\"");
        sb.append(",\"iconUrl\":").append(Message2.quoteJson(this.iconUrl));
        sb.append(",\"nickname\":").append(Message2.quoteJson(this.nickname));
        sb.append(",\"gender\":").append(this.gender);
        sb.append(",\"birthYear\":").append(this.birthYear);
        sb.append(",\"birthMonth\":").append(this.birthMonth);
        sb.append(",\"birthDay\":").append(this.birthDay);
        sb.append(",\"stature\":").append(format.format(this.stature));
        sb.append(",\"weight\":").append(format.format(this.weight));
        sb.append(",\"timelineBackUrl\":").append(Message2.quoteJson(this.timelineBackUrl));
        sb.append(",\"from\":").append(this.from);
        sb.append(",\"platform\":").append(this.platform);
        sb.append(",\"manifesto\":").append(Message2.quoteJson(this.manifesto));
        sb.append(",\"encryptedUserid\":").append(Message2.quoteJson(this.encryptedUserid));
        sb.append(",\"backgroundCode\":").append(this.backgroundCode);
        sb.append(",\"enterpriseUserBean\":");
        if (this.enterpriseUserBean == null) {
            // A null nested bean still yields {}, keeping the key present.
            sb.append("{}");
        } else {
            this.enterpriseUserBean.appendJson(sb);
        }
        sb.append(",\"identityRank\":").append(this.identityRank);
        // This closes only the bean's own object; callers supply the surrounding key, as the
        // message classes do.
        sb.append("}");
    }

    @Override
    public String toString() {
        // This is a plain-text form, not JSON: | separates each name from its value and ;
        // separates fields.
        return "UserBaseInfoBean{"
                + "userid|" + userid
                + ";iconUrl|" + iconUrl
                + ";nickname|" + nickname
                + ";gender|" + gender
                + ";birthYear|" + birthYear
                + ";birthMonth|" + birthMonth
                + ";birthDay|" + birthDay
                + ";stature|" + stature
                + ";weight|" + weight
                + ";timelineBackUrl|" + timelineBackUrl
                + ";from|" + from
                + ";platform|" + platform
                + ";manifesto|" + manifesto
                + ";encryptedUserid|" + encryptedUserid
                + ";backgroundCode|" + backgroundCode
                + ";enterpriseUserBean|" + enterpriseUserBean
                + ";identityRank|" + identityRank
                + '}';
    }

    /**
     * The parameters follow the wire order used by read and write, which lets read pass its reads
     * straight in by position.
     */
    public UserBaseInfoBean(long userid, 
            String iconUrl, 
            String nickname, 
            byte gender, 
            short birthYear, 
            byte birthMonth, 
            byte birthDay, 
            float stature, 
            float weight, 
            String timelineBackUrl, 
            byte from, 
            int platform, 
            String manifesto, 
            String encryptedUserid, 
            short backgroundCode, 
            EnterpriseUserBean enterpriseUserBean, 
            int identityRank) {
        this.userid = userid;
        this.iconUrl = iconUrl;
        this.nickname = nickname;
        this.gender = gender;
        this.birthYear = birthYear;
        this.birthMonth = birthMonth;
        this.birthDay = birthDay;
        this.stature = stature;
        this.weight = weight;
        this.timelineBackUrl = timelineBackUrl;
        this.from = from;
        this.platform = platform;
        this.manifesto = manifesto;
        this.encryptedUserid = encryptedUserid;
        this.backgroundCode = backgroundCode;
        this.enterpriseUserBean = enterpriseUserBean;
        this.identityRank = identityRank;
    }

}
