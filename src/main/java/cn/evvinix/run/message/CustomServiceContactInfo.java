/*
 * Holds one contact string and moves it between a size-prefixed binary record, JSON and a debug
 * string. parse and writeTo mirror each other: the string sits behind a four-byte length, so a
 * reader can skip the whole record by that length.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class CustomServiceContactInfo implements JsonConvertible{

    /*
    * 客服联系方式
    * */
    public String customServiceContact;

    public CustomServiceContactInfo(String customServiceContact){
        this.customServiceContact = customServiceContact;
    }

    public static CustomServiceContactInfo parse(ByteBuffer2 bb) throws UnsupportedEncodingException{
        // A zero size means the record is absent, and parse returns null with the cursor just past
        // the size.
        int size = bb.readInt();
        if(size == 0) {
            return null;
        }

        int oldPos = bb.position;
        int remain = oldPos + size;

        String customService = null;
        if(bb.position < remain){
            customService = bb.readString();
        }

        CustomServiceContactInfo retval = new CustomServiceContactInfo(customService);
        // Jumping to remain skips any bytes the size counted beyond the string, so the caller
        // lands on the next field.
        bb.position = remain;
        return retval;
    }

    @Override
	public String toJson(){
		StringBuilder builder = new StringBuilder();
		appendJson(builder);
		return builder.toString();
	}

    public void writeTo(OutputStream os) throws IOException {
        // The string goes to a scratch buffer first because its encoded length must be written
        // before it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteBuffer2.writeString(baos, customServiceContact);

        int size = baos.size();
        ByteBuffer2.writeInt(os, size);
        if (size > 0) {
            os.write(baos.toByteArray());
        }
    }

    public void appendJson(StringBuilder builder){
		builder.append("{").append("\"customServiceContact\":").append(Message2.quoteJson(customServiceContact)).append("}");
	}

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SystemConfigInfoBean").append('{')
                .append("customServiceContact").append('|').append(customServiceContact)
                .append('}');
        return builder.toString();
    }


}
