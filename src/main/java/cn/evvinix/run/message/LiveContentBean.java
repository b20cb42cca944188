/*
 * Holds the state of one live session and converts it between the binary wire form, JSON and a
 * debug string. parse reads a length-prefixed record, filling each field in wire order while bytes
 * remain and defaulting the rest to 0 or null. writeTo builds the record in a scratch buffer so it
 * can emit the length prefix first. Nested beans and lists go through their own parse, write and
 * appendJson methods. Field order in writeTo must match parse exactly.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Fields are public and mutable, and the constructor stores the given lists and beans by
 * reference.
 */
public class LiveContentBean implements JsonConvertible {
    public String liveID;
    public byte state;
    public short background;
    public short figure;
    /**
     * contents and emotions may be null; writeTo then writes a count of 0, the same as for an
     * empty list.
     */
    public List<LiveMessageBean> contents;
    public int contentStartIndex;
    public ActivityDetailBean detail;
    public int wayPointStartIndex;
    /**
     * speed and elevation reach JSON through a DecimalFormat, not through Float.toString.
     */
    public float speed;
    public float elevation;
    public int heartrate;
    public List<LiveMessageBean> emotions;
    /**
     * emotionTS, ownerUserid and commentTS are longs that appendJson writes as quoted JSON
     * strings.
     */
    public long emotionTS;
    public long ownerUserid;
    public String ownerIconUrl;
    public String ownerNickname;
    public short authority;
    public long commentTS;
    public byte visibility;
    public int stepPointStartIndex;
    public int heartratePointStartIndex;
    public String userTrainId;
    public ExerciseInfoBean exercise;
    public MusicBean music;

    /**
     * Takes every field in wire order; parse calls it only once all fields are read.
     */
    public LiveContentBean(String liveID, byte state, short background, short figure, List<LiveMessageBean> contents, int contentStartIndex, ActivityDetailBean detail, int wayPointStartIndex, float speed, float elevation, int heartrate, List<LiveMessageBean> emotions, long emotionTS, long ownerUserid, String ownerIconUrl, String ownerNickname, short authority, long commentTS, byte visibility, int stepPointStartIndex, int heartratePointStartIndex, String userTrainId, ExerciseInfoBean exercise, MusicBean music) {
        this.liveID = liveID;
        this.state = state;
        this.background = background;
        this.figure = figure;
        this.contents = contents;
        this.contentStartIndex = contentStartIndex;
        this.detail = detail;
        this.wayPointStartIndex = wayPointStartIndex;
        this.speed = speed;
        this.elevation = elevation;
        this.heartrate = heartrate;
        this.emotions = emotions;
        this.emotionTS = emotionTS;
        this.ownerUserid = ownerUserid;
        this.ownerIconUrl = ownerIconUrl;
        this.ownerNickname = ownerNickname;
        this.authority = authority;
        this.commentTS = commentTS;
        this.visibility = visibility;
        this.stepPointStartIndex = stepPointStartIndex;
        this.heartratePointStartIndex = heartratePointStartIndex;
        this.userTrainId = userTrainId;
        this.exercise = exercise;
        this.music = music;
    }

    public static LiveContentBean parse(ByteBuffer2 ps) throws UnsupportedEncodingException {
        String liveID;
        byte state;
        short background;
        short figure;
        List<LiveMessageBean> contents;
        int contentStartIndex;
        ActivityDetailBean detail;
        int wayPointStartIndex;
        float speed;
        float elevation;
        int heartrate;
        List<LiveMessageBean> emotions;
        long emotionTS;
        long ownerUserid;
        // A length of 0 is what LiveContentSyncMessage writes for a null bean, so parse returns
        // null without reading further.
        int length = ps.readInt();
        if (length == 0) {
            return null;
        }
        // end is the absolute position just past this record; for example, position 100 after the
        // prefix and length 60 give end 160.
        int end = length + ps.position;
        // Every field is guarded by position < end, so a record cut short after some field leaves
        // the later ones at 0 or null instead of reading into the next record.
        if (ps.position < end) {
            liveID = ps.readString();
        } else {
            liveID = null;
        }
        if (ps.position < end) {
            state = ps.readByte();
        } else {
            state = 0;
        }
        if (ps.position < end) {
            background = ps.readShort();
        } else {
            background = 0;
        }
        if (ps.position < end) {
            figure = ps.readShort();
        } else {
            figure = 0;
        }
        if (ps.position < end) {
            // parseList consumes its own count and elements, and the position it leaves is what
            // the next guard checks.
            contents = LiveMessageBean.parseList(ps);
        } else {
            contents = null;
        }
        if (ps.position < end) {
            contentStartIndex = ps.readInt();
        } else {
            contentStartIndex = 0;
        }
        if (ps.position < end) {
            detail = ActivityDetailBean.parse(ps);
        } else {
            detail = null;
        }
        if (ps.position < end) {
            wayPointStartIndex = ps.readInt();
        } else {
            wayPointStartIndex = 0;
        }
        if (ps.position < end) {
            speed = ps.readFloat();
        } else {
            speed = 0.0f;
        }
        if (ps.position < end) {
            elevation = ps.readFloat();
        } else {
            elevation = 0.0f;
        }
        if (ps.position < end) {
            heartrate = ps.readInt();
        } else {
            heartrate = 0;
        }
        if (ps.position < end) {
            emotions = LiveMessageBean.parseList(ps);
        } else {
            emotions = null;
        }
        if (ps.position < end) {
            emotionTS = ps.readLong();
        } else {
            emotionTS = 0;
        }
        if (ps.position < end) {
            ownerUserid = ps.readLong();
        } else {
            ownerUserid = 0;
        }
        String ownerIconUrl;
        if (ps.position < end) {
            ownerIconUrl = ps.readString();
        } else {
            ownerIconUrl = null;
        }
        String ownerNickname;
        if (ps.position < end) {
            ownerNickname = ps.readString();
        } else {
            ownerNickname = null;
        }
        short authority;
        if (ps.position < end) {
            authority = ps.readShort();
        } else {
            authority = 0;
        }
        long commentTS;
        if (ps.position < end) {
            commentTS = ps.readLong();
        } else {
            commentTS = 0;
        }
        byte visibility;
        if (ps.position < end) {
            visibility = ps.readByte();
        } else {
            visibility = 0;
        }
        int stepPointStartIndex;
        if (ps.position < end) {
            stepPointStartIndex = ps.readInt();
        } else {
            stepPointStartIndex = 0;
        }
        int heartratePointStartIndex;
        if (ps.position < end) {
            heartratePointStartIndex = ps.readInt();
        } else {
            heartratePointStartIndex = 0;
        }
        String userTrainId;
        if (ps.position < end) {
            userTrainId = ps.readString();
        } else {
            userTrainId = null;
        }
        ExerciseInfoBean exercise;
        if (ps.position < end) {
            exercise = ExerciseInfoBean.parse(ps);
        } else {
            exercise = null;
        }
        MusicBean music;
        if (ps.position < end) {
            music = MusicBean.parse(ps);
        } else {
            music = null;
        }
        // The bean is built only after all reads, so a read that throws leaves no partial object.
        LiveContentBean bean = new LiveContentBean(liveID, state, background, figure, contents, contentStartIndex, detail, wayPointStartIndex, speed, elevation, heartrate, emotions, emotionTS, ownerUserid, ownerIconUrl, ownerNickname, authority, commentTS, visibility, stepPointStartIndex, heartratePointStartIndex, userTrainId, exercise, music);
        // Resetting to end skips any bytes beyond the last known field and keeps the caller
        // aligned on the next record, even if a nested parse stopped short.
        ps.position = end;
        return bean;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    public void writeTo(OutputStream out) throws IOException {
        // The body goes into a scratch buffer first because the length prefix must precede it and
        // is known only after all fields are written.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ByteBuffer2.writeString(bout, this.liveID);
        ByteBuffer2.writeByte(bout, this.state);
        ByteBuffer2.writeShort(bout, this.background);
        ByteBuffer2.writeShort(bout, this.figure);
        int size_contents;
        if (this.contents == null) {
            size_contents = 0;
        } else {
            size_contents = this.contents.size();
        }
        ByteBuffer2.writeInt(bout, size_contents);
        for (int i = 0; i < size_contents; i++) {
            LiveMessageBean ele = this.contents.get(i);
            // A null element becomes a 4-byte zero in place of its record, so the element count
            // still matches the number of entries written.
            if (ele == null) {
                ByteBuffer2.writeInt(bout, 0);
            } else {
                ele.write(bout);
            }
        }
        ByteBuffer2.writeInt(bout, this.contentStartIndex);
        // A null detail, exercise or music is written as a 4-byte zero.
        if (this.detail == null) {
            ByteBuffer2.writeInt(bout, 0);
        } else {
            this.detail.writeTo(bout);
        }
        ByteBuffer2.writeInt(bout, this.wayPointStartIndex);
        ByteBuffer2.writeFloat(bout, this.speed);
        ByteBuffer2.writeFloat(bout, this.elevation);
        ByteBuffer2.writeInt(bout, this.heartrate);
        int size_emotions;
        if (this.emotions == null) {
            size_emotions = 0;
        } else {
            size_emotions = this.emotions.size();
        }
        ByteBuffer2.writeInt(bout, size_emotions);
        for (int i = 0; i < size_emotions; i++) {
            LiveMessageBean ele = this.emotions.get(i);
            if (ele == null) {
                ByteBuffer2.writeInt(bout, 0);
            } else {
                ele.write(bout);
            }
        }
        ByteBuffer2.writeLong(bout, this.emotionTS);
        ByteBuffer2.writeLong(bout, this.ownerUserid);
        ByteBuffer2.writeString(bout, this.ownerIconUrl);
        ByteBuffer2.writeString(bout, this.ownerNickname);
        ByteBuffer2.writeShort(bout, this.authority);
        ByteBuffer2.writeLong(bout, this.commentTS);
        ByteBuffer2.writeByte(bout, this.visibility);
        ByteBuffer2.writeInt(bout, this.stepPointStartIndex);
        ByteBuffer2.writeInt(bout, this.heartratePointStartIndex);
        ByteBuffer2.writeString(bout, this.userTrainId);
        if (this.exercise == null) {
            ByteBuffer2.writeInt(bout, 0);
        } else {
            this.exercise.writeTo(bout);
        }
        if (this.music == null) {
            ByteBuffer2.writeInt(bout, 0);
        } else {
            this.music.write(bout);
        }

        // length-prefixed body
        int buff_length = bout.size();
        // The prefix counts only the body bytes, not its own 4: a 200-byte body goes out as 4 +
        // 200 bytes.
        ByteBuffer2.writeInt(out, buff_length);
        // A zero-length body emits just the prefix 0, which parse reads back as null.
        if (buff_length > 0) {
            out.write(bout.toByteArray());
        }
    }

    public void appendJson(StringBuilder sb) {
        // The pattern prints up to 17 fraction digits with no exponent or grouping; the float is
        // widened to double first, so 0.1f prints as 0.10000000149011612 and 0f prints as 0.
        DecimalFormat f_speed = new DecimalFormat("#.#################");
        sb.append("{");
        sb.append("\"liveID\":").append(Message2.quoteJson(this.liveID));
        sb.append(",\"state\":").append(this.state);
        sb.append(",\"background\":").append(this.background);
        sb.append(",\"figure\":").append(this.figure);
        sb.append(",\"contents\":");
        Message2.appendList(this.contents, sb);
        sb.append(",\"contentStartIndex\":").append(this.contentStartIndex);
        sb.append(",\"detail\":");
        // A null nested bean is rendered as an empty object {} rather than null; exercise and
        // music below follow the same rule.
        if (this.detail == null) {
            sb.append("{}");
        } else {
            this.detail.appendJson(sb);
        }
        sb.append(",\"wayPointStartIndex\":").append(this.wayPointStartIndex);
        sb.append(",\"speed\":").append(f_speed.format(this.speed));
        sb.append(",\"elevation\":").append(f_speed.format(this.elevation));
        sb.append(",\"heartrate\":").append(this.heartrate);
        sb.append(",\"emotions\":");
        Message2.appendList(this.emotions, sb);
        sb.append(",\"emotionTS\":").append("\"").append(this.emotionTS).append("\"");
        sb.append(",\"ownerUserid\":").append("\"").append(this.ownerUserid).append("\"");
        sb.append(",\"ownerIconUrl\":").append(Message2.quoteJson(this.ownerIconUrl));
        sb.append(",\"ownerNickname\":").append(Message2.quoteJson(this.ownerNickname));
        sb.append(",\"authority\":").append(this.authority);
        sb.append(",\"commentTS\":").append("\"").append(this.commentTS).append("\"");
        sb.append(",\"visibility\":").append(this.visibility);
        sb.append(",\"stepPointStartIndex\":").append(this.stepPointStartIndex);
        sb.append(",\"heartratePointStartIndex\":").append(this.heartratePointStartIndex);
        sb.append(",\"userTrainId\":").append(Message2.quoteJson(this.userTrainId));
        sb.append(",\"exercise\":");
        if (this.exercise == null) {
            sb.append("{}");
        } else {
            this.exercise.appendJson(sb);
        }
        sb.append(",\"music\":");
        if (this.music == null) {
            sb.append("{}");
        } else {
            this.music.appendJson(sb);
        }
        sb.append("}");
    }

    @Override
    public String toString() {
        // Produces field|value debug text, not JSON; nested beans and lists print through their
        // own toString.
        return "LiveContentBean{liveID|" + this.liveID + ";state|" + this.state + ";background|" + this.background + ";figure|" + this.figure + ";contents|" + this.contents + ";contentStartIndex|" + this.contentStartIndex + ";detail|" + this.detail + ";wayPointStartIndex|" + this.wayPointStartIndex + ";speed|" + this.speed + ";elevation|" + this.elevation + ";heartrate|" + this.heartrate + ";emotions|" + this.emotions + ";emotionTS|" + this.emotionTS + ";ownerUserid|" + this.ownerUserid + ";ownerIconUrl|" + this.ownerIconUrl + ";ownerNickname|" + this.ownerNickname + ";authority|" + this.authority + ";commentTS|" + this.commentTS + ";visibility|" + this.visibility + ";stepPointStartIndex|" + this.stepPointStartIndex + ";heartratePointStartIndex|" + this.heartratePointStartIndex + ";userTrainId|" + this.userTrainId + ";exercise|" + this.exercise + ";music|" + this.music + "}";
    }
}
