/*
 * Stores five strings (entry and logo URLs, background, type name and welcome text) and moves them
 * through a length-prefixed binary record and a flat JSON object. writeTo emits a 4-byte size
 * followed by the five strings. parse reads that size, reads as many fields as fit inside it, and
 * then leaves the stream at the record's end. A size of zero makes parse return null, so callers
 * must handle a missing record.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class EnterpriseEntryInfo implements JsonConvertible {
    public String entryUrl;
    public String logoUrl;
    public String background;
    public String typeName;
    public String welcomeContent;

    public EnterpriseEntryInfo(String entryUrl, String logoUrl, String background, String typeName, String welcomeContent) {
        this.entryUrl = entryUrl;
        this.logoUrl = logoUrl;
        this.background = background;
        this.typeName = typeName;
        this.welcomeContent = welcomeContent;
    }

    public static EnterpriseEntryInfo parse(ByteBuffer2 stream)
            throws UnsupportedEncodingException {
        EnterpriseEntryInfo info = null;
        // A zero size means there is no record body, so parse returns null without reading
        // further.
        int i = stream.readInt();
        if (i == 0) {
            return info;
        }
        // j is the stream position just past this record; every read below is checked against it.
        int j = i + stream.position;
        String entryUrl = null;
        // A field is read only while bytes remain in the record, so a shorter record leaves the
        // later fields null.
        if (stream.position < j)
            entryUrl = stream.readString();
        String logoUrl = null;
        if (stream.position < j)
            logoUrl = stream.readString();
        String background = null;
        if (stream.position < j)
            background = stream.readString();
        String typeName = null;
        if (stream.position < j)
            typeName = stream.readString();
        String welcomeContent = null;
        if (stream.position < j)
            welcomeContent = stream.readString();
        info = new EnterpriseEntryInfo(entryUrl, logoUrl, background, typeName, welcomeContent);
        // Setting the position to j skips any extra bytes at the record's end, so the caller's
        // next read starts at the following data.
        stream.position = j;
        return info;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    public void writeTo(OutputStream out)
            throws IOException {
        // The fields go into a separate buffer first because their total size must be written
        // before them.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ByteBuffer2.writeString(buffer, this.entryUrl);
        ByteBuffer2.writeString(buffer, this.logoUrl);
        ByteBuffer2.writeString(buffer, this.background);
        ByteBuffer2.writeString(buffer, this.typeName);
        ByteBuffer2.writeString(buffer, this.welcomeContent);
        int i = buffer.size();
        // The size prefix covers only the field bytes; for example, a 20-byte buffer produces the
        // int 20 followed by those 20 bytes, and parse sets j 20 bytes past the prefix.
        ByteBuffer2.writeInt(out, i);
        // With a zero size nothing follows the prefix, which parse reads back as null.
        if (i > 0)
            out.write(buffer.toByteArray());
    }

    /**
     * Writes the five keys in wire order as one flat object, with each string passed through
     * Message2.quoteJson.
     */
    public void appendJson(StringBuilder sb) {
        sb.append("{\"entryUrl\":").append(Message2.quoteJson(this.entryUrl)).append(",\"logoUrl\":").append(Message2.quoteJson(this.logoUrl)).append(",\"background\":").append(Message2.quoteJson(this.background)).append(",\"typeName\":").append(Message2.quoteJson(this.typeName)).append(",\"welcomeContent\":").append(Message2.quoteJson(this.welcomeContent)).append("}");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("EnterpriseBean").append("{");
        sb.append("entryUrl").append("|").append(this.entryUrl);
        sb.append(";").append("logoUrl").append("|").append(this.logoUrl);
        sb.append(";").append("background").append("|").append(this.background);
        sb.append(";").append("typeName").append("|").append(this.typeName);
        sb.append(";").append("welcomeContent").append("|").append(this.welcomeContent);
        sb.append("}");
        return sb.toString();
    }
}
