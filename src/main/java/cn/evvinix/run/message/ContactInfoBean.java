/*
 * Nested record of two strings and a state byte, stored as an int length prefix followed by those
 * fields. write builds the fields in a scratch buffer so it can emit their size first. parse uses
 * that prefix to bound its reads, and parseList repeats parse for a counted run of beans.
 * appendJson renders the record as a JSON object.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ContactInfoBean implements JsonConvertible {
    //用户id
    public String contactID;
    //用户名称
    public String contactName;
    //用户关联状态
    public byte contactState;

    public ContactInfoBean(String contactID, String contactName, byte contactState) {
        this.contactID = contactID;
        this.contactName = contactName;
        this.contactState = contactState;
    }

    public static ContactInfoBean parse(ByteBuffer2 stream) throws UnsupportedEncodingException {
        ContactInfoBean theBean = null;
        int size = stream.readInt();
        // A zero length prefix yields null rather than a bean, so entries returned by parseList
        // may be null.
        if(size == 0) return theBean;

        String contactID = null;
        String contactName = null;
        byte contactState = 0;
        int start = stream.position;
        int end = start + size;

        // Each field is read only while inside the prefixed length, so a shorter record leaves
        // later fields null or 0; setting position to end afterwards skips any trailing bytes a
        // longer record carries.
        if (stream.position < end) {
                contactID = stream.readString();
        }

        if (stream.position < end) {
                contactName = stream.readString();
        }

        if (stream.position < end) {
                contactState = stream.readByte();
        }

        theBean = new ContactInfoBean(contactID,contactName,contactState);
        stream.position = end;

        return theBean;
    }

    public static List<ContactInfoBean> parseList(ByteBuffer2 stream) throws UnsupportedEncodingException {
        List<ContactInfoBean> theList = null;
        // The count is read first; a zero or negative count gives an empty list, never null, and
        // each entry may be null as parse allows.
        int size = stream.readInt();
        theList = new ArrayList<ContactInfoBean>();

        for(int i=0; i<size; ++i){
            ContactInfoBean theObj = ContactInfoBean.parse(stream);
            theList.add(theObj);
        }

        return theList;
    }

    @Override
    public String toJson(){
        StringBuilder builder = new StringBuilder();
        appendJson(builder);
        return builder.toString();
    }

    public void write(OutputStream o) throws IOException {
        // Fields go to a separate buffer first because the length prefix must precede them and is
        // only known once they are written.
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        ByteBuffer2.writeString(bytesOut, contactID);
        ByteBuffer2.writeString(bytesOut, contactName);
        ByteBuffer2.writeByte(bytesOut, contactState);

        int size = bytesOut.size();
        ByteBuffer2.writeInt(o, size);
        if(size > 0) {
            o.write(bytesOut.toByteArray());
        }
    }

    public void appendJson(StringBuilder sb){
        sb.append("{\"contactID\":").append(Message2.quoteJson(contactID));
        sb.append(",\"contactName\":").append(Message2.quoteJson(contactName));
        sb.append(",\"contactState\":").append(contactState);
        sb.append("}");
    }

    @Override
    public String toString(){
        String str = "ContactInfoBean{" +
                "contactID|" + contactID +
                ";contactName|" + contactName +
                ";contactState|" + contactState +
                '}';
        return str;
    }
}
