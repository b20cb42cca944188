/*
 * A length-prefixed record of six strings describing an enterprise user, nested inside other
 * messages. writeTo buffers the strings to learn their size, then emits that size as an int
 * followed by the bytes. parse reads the size, takes the strings in the same order while inside
 * it, and leaves the stream just past the record. appendJson and toString render the same six
 * fields for JSON output and logs.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class EnterpriseUserBean implements JsonConvertible {
    public String name;
    public String pictureUrl;
    public String sex;
    public String department;
    public String position;
    public String enterpriseIdEncrypt;

    public EnterpriseUserBean(String name, String pitrueUrl, String sex, String department, String position,
        String enterpriseIdEncrypt) {
        this.name = name;
        this.pictureUrl = pitrueUrl;
        this.sex = sex;
        this.department = department;
        this.position = position;
        this.enterpriseIdEncrypt = enterpriseIdEncrypt;
    }

    public static EnterpriseUserBean parse(ByteBuffer2 in) throws UnsupportedEncodingException {
        // bodyLen counts only the bytes after this 4-byte prefix.
        final int bodyLen = in.readInt();
        EnterpriseUserBean ret = null;
        // A length of zero means no record, so null is returned and only the 4-byte prefix is
        // consumed.
        if (bodyLen != 0) {
            final int maxPos = in.position + bodyLen;
            // Each string is read only while the record still has bytes left, so a shorter record
            // leaves its trailing fields null.
            String name = in.position < maxPos ? in.readString() : null;
            String pictureUrl = in.position < maxPos ? in.readString() : null;
            String sex = in.position < maxPos ? in.readString() : null;
            String department = in.position < maxPos ? in.readString() : null;
            String position = in.position < maxPos ? in.readString() : null;
            String enterpriseIdEncrypt = in.position < maxPos ? in.readString() : null;

            ret = new EnterpriseUserBean(name, pictureUrl, sex, department, position, enterpriseIdEncrypt);
            // Moving to maxPos skips any extra fields a longer record carries, keeping the caller
            // aligned for what follows.
            in.position = maxPos;
        }
        return ret;
    }

    @Override
    public String toJson() {
        StringBuilder out = new StringBuilder();
        appendJson(out);
        return out.toString();
    }

    public void writeTo(OutputStream out) throws IOException {
        // Fields go into a scratch buffer first because the length prefix has to be written before
        // them.
        ByteArrayOutputStream boLen = new ByteArrayOutputStream();
        ByteBuffer2.writeString(boLen, this.name);
        ByteBuffer2.writeString(boLen, this.pictureUrl);
        ByteBuffer2.writeString(boLen, this.sex);
        ByteBuffer2.writeString(boLen, this.department);
        ByteBuffer2.writeString(boLen, this.position);
        ByteBuffer2.writeString(boLen, this.enterpriseIdEncrypt);

        int bodyLen = boLen.size();
        ByteBuffer2.writeInt(out, bodyLen);
        // An empty body writes only the zero prefix, which parse turns back into null.
        if (bodyLen > 0) out.write(boLen.toByteArray());
    }

    public void appendJson(StringBuilder out) {
        // The JSON keys are not the field names, so renaming a field leaves the output unchanged,
        // and editing a key here changes what JSON readers receive.
        out.append("{\"enterpriseUserName\":").append(Message2.quoteJson(name))
                .append(",\"enterpriseUserPictureUrl\":").append(Message2.quoteJson(pictureUrl))
                .append(",\"enterpriseUserSex\":").append(Message2.quoteJson(sex))
                .append(",\"enterpriseUserDepartment\":").append(Message2.quoteJson(department))
                .append(",\"enterpriseUserPosition\":").append(Message2.quoteJson(position))
                .append(",\"enterprise_id_encrypt\":").append(Message2.quoteJson(enterpriseIdEncrypt)).append("}");
    }

    @Override
    public String toString() {
        return "EnterpriseUserBean{" +
                "enterpriseUserName|" + name +
                ";enterpriseUserPictureUrl|" + pictureUrl +
                ";enterpriseUserSex|" + sex +
                ";enterpriseUserDepartment|" + department +
                ";enterpriseUserPosition|" + position +
                ";enterprise_id_encrypt|" + enterpriseIdEncrypt +
                '}';
    }
}
