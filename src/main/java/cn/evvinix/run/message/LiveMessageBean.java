/*
 * Holds one live message entry: sender identity and icon, content type, text or emotion link,
 * timing, state, platform and an optional reply target user. write encodes the fields into a
 * scratch buffer and emits them behind an int length prefix. parse reads that prefix, decodes
 * fields up to the end it marks and skips the rest. A zero length stands for a null entry, which
 * lets message lists carry null slots. appendJson and toString give JSON and a pipe-separated
 * debug form.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class LiveMessageBean implements JsonConvertible{


    public long senderUserid;

    public String senderIconUrl;

    public String senderNickname;

    public byte senderFrom;

    public byte contentType;

    public long postTime;

    public String emotionURL;

    public String content;

    public int duration;

    public long liveMsgID;

    public byte state;

    public int senderPlatform;

    public UserBaseInfoBean replyTargetUser;




    /**
     * Takes every field in wire order; parse passes 0 or null for any field missing from a shorter
     * entry.
     */
    public LiveMessageBean(long senderUserid, String senderIconUrl, String senderNickname, byte senderFrom, byte contentType, long postTime, String emotionURL, String content, int duration, long liveMsgID, byte state, int senderPlatform, UserBaseInfoBean replyTargetUser) {
        this.senderUserid = senderUserid;
        this.senderIconUrl = senderIconUrl;
        this.senderNickname = senderNickname;
        this.senderFrom = senderFrom;
        this.contentType = contentType;
        this.postTime = postTime;
        this.emotionURL = emotionURL;
        this.content = content;
        this.duration = duration;
        this.liveMsgID = liveMsgID;
        this.state = state;
        this.senderPlatform = senderPlatform;
        this.replyTargetUser = replyTargetUser;
    }

    public static LiveMessageBean parse(ByteBuffer2 buffer) throws UnsupportedEncodingException{
        // The prefix counts only the entry's bytes, not the 4 bytes of the prefix itself, matching
        // write, which prefixes baos.size().
        int beanLength = buffer.readInt();
        // A zero length is how list encoders write a null element, so parse returns null and reads
        // nothing more for this entry.
        if(beanLength == 0){
            return null;
        }
        // beanEnd marks where this entry stops; with beanLength 40 read leaving position at 100,
        // fields below are read only while position is under 140, and any field past that gets 0
        // or null.
        int beanEnd = beanLength + buffer.position;
	    //senderUserid
	    long senderUserid = buffer.position<beanEnd?buffer.readLong():0L;
        //senderIconUrl
        String senderIconUrl = buffer.position<beanEnd?buffer.readString():null;
        //senderNickname
        String senderNickname = buffer.position<beanEnd?buffer.readString():null;
        //senderFrom
        byte senderFrom = buffer.position<beanEnd?buffer.readByte():(byte)0;
        //contentType
        byte contentType = buffer.position<beanEnd?buffer.readByte():(byte)0;
        //postTime
        long postTime = buffer.position<beanEnd?buffer.readLong():0L;
        //emotionURL
        String emotionURL = buffer.position<beanEnd?buffer.readString():null;
        //content
        String content = buffer.position<beanEnd?buffer.readString():null;
        //duration
        int duration = buffer.position<beanEnd?buffer.readInt():0;
        //liveMsgID
        long liveMsgID = buffer.position<beanEnd?buffer.readLong():0L;
        //state
        byte state = buffer.position<beanEnd?buffer.readByte():(byte)0;
        //senderPlatform
        int senderPlatform = buffer.position<beanEnd?buffer.readInt():0;
        //replyTargetUser
        UserBaseInfoBean replyTargetUser = buffer.position<beanEnd?UserBaseInfoBean.read(buffer):null;

        LiveMessageBean b = new LiveMessageBean(senderUserid, senderIconUrl, senderNickname, senderFrom, contentType, postTime, emotionURL, content, duration, liveMsgID, state, senderPlatform, replyTargetUser);
        // Moving to beanEnd skips the bytes of any fields after replyTargetUser, so the next entry
        // starts at the right place.
        buffer.position = beanEnd;
        return b;
    }

    public static List<LiveMessageBean> parseList(ByteBuffer2 buffer) throws UnsupportedEncodingException{
        // Unlike the response parsers, a zero count gives an empty list here, not null.
        int len = buffer.readInt();
        List<LiveMessageBean> list = new ArrayList<LiveMessageBean>(len);
        for(int i = 0;i<len;i++){
            // Entries with zero length are added as null elements.
            list.add(LiveMessageBean.parse(buffer));
        }
        return list;
    }

    @Override
    public String toJson(){
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    public void write(OutputStream dos) throws IOException{
        // The fields go to a separate buffer first so their total size is known before the length
        // prefix is written.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //senderUserid
        ByteBuffer2.writeLong(baos, senderUserid);
        //senderIconUrl
        ByteBuffer2.writeString(baos, senderIconUrl);
        //senderNickname
        ByteBuffer2.writeString(baos, senderNickname);
        //senderFrom
        ByteBuffer2.writeByte(baos, senderFrom);
        //contentType
        ByteBuffer2.writeByte(baos, contentType);
        //postTime
        ByteBuffer2.writeLong(baos, postTime);
        //emotionURL
        ByteBuffer2.writeString(baos, emotionURL);
        //content
        ByteBuffer2.writeString(baos, content);
        //duration
        ByteBuffer2.writeInt(baos, duration);
        //liveMsgID
        ByteBuffer2.writeLong(baos, liveMsgID);
        //state
        ByteBuffer2.writeByte(baos, state);
        //senderPlatform
        ByteBuffer2.writeInt(baos, senderPlatform);
        //replyTargetUser
        if(replyTargetUser == null){
            // A null reply target is written as an int 0 in its place.
            ByteBuffer2.writeInt(baos, 0);
        }else{
            replyTargetUser.write(baos);
        }

        // len is the body size without the prefix, which is what parse adds to its position to
        // find beanEnd.
        int len = baos.size();
        ByteBuffer2.writeInt(dos, len);
        if(len>0){
            dos.write(baos.toByteArray());
        }
    }

    public void appendJson(StringBuilder sb){
        sb.append('{');
	    //senderUserid
	    sb.append("\"senderUserid\":");
		// IDs and times are longs written as quoted JSON strings; byte and int fields are bare
		// numbers.
		sb.append('\"').append(senderUserid).append('\"');
	    sb.append(',');
	    //senderIconUrl
	    sb.append("\"senderIconUrl\":");
		sb.append(Message2.quoteJson(senderIconUrl));
	    sb.append(',');
	    //senderNickname
	    sb.append("\"senderNickname\":");
		sb.append(Message2.quoteJson(senderNickname));
	    sb.append(',');
	    //senderFrom
	    sb.append("\"senderFrom\":");
		sb.append(senderFrom);
	    sb.append(',');
	    //contentType
	    sb.append("\"contentType\":");
		sb.append(contentType);
	    sb.append(',');
	    //postTime
	    sb.append("\"postTime\":");
		sb.append('\"').append(postTime).append('\"');
	    sb.append(',');
	    //emotionURL
	    sb.append("\"emotionURL\":");
		sb.append(Message2.quoteJson(emotionURL));
	    sb.append(',');
	    //content
	    sb.append("\"content\":");
		sb.append(Message2.quoteJson(content));
	    sb.append(',');
	    //duration
	    sb.append("\"duration\":");
		sb.append(duration);
	    sb.append(',');
	    //liveMsgID
	    sb.append("\"liveMsgID\":");
		sb.append('\"').append(liveMsgID).append('\"');
	    sb.append(',');
	    //state
	    sb.append("\"state\":");
		sb.append(state);
	    sb.append(',');
	    //senderPlatform
	    sb.append("\"senderPlatform\":");
		sb.append(senderPlatform);
	    sb.append(',');
	    //replyTargetUser
	    sb.append("\"replyTargetUser\":");
        // A missing reply target is rendered as an empty object rather than null.
        if(replyTargetUser == null){
        	sb.append("{}");
        }else{
	        replyTargetUser.appendJson(sb);
        }
        sb.append('}');
    }

    @Override
    public String toString(){
        StringBuffer buf = new StringBuffer();
        buf.append("LiveMessageBean{");
        // Each field is written as name|value followed by a semicolon; with senderUserid 7 the
        // output starts LiveMessageBean{senderUserid|7;.
        buf.append("senderUserid").append('|').append(senderUserid).append(';');
	    buf.append("senderIconUrl").append('|').append(senderIconUrl).append(';');
	    buf.append("senderNickname").append('|').append(senderNickname).append(';');
	    buf.append("senderFrom").append('|').append(senderFrom).append(';');
	    buf.append("contentType").append('|').append(contentType).append(';');
	    buf.append("postTime").append('|').append(postTime).append(';');
	    buf.append("emotionURL").append('|').append(emotionURL).append(';');
	    buf.append("content").append('|').append(content).append(';');
	    buf.append("duration").append('|').append(duration).append(';');
	    buf.append("liveMsgID").append('|').append(liveMsgID).append(';');
	    buf.append("state").append('|').append(state).append(';');
	    buf.append("senderPlatform").append('|').append(senderPlatform).append(';');
	    buf.append("replyTargetUser").append('|').append(replyTargetUser);
        buf.append('}');
        return buf.toString();
    }

}
