/*
 * Holds one training program's details and converts them between a length-prefixed binary record
 * and JSON text. parse reads an int byte count and then the fields in a fixed order. It stops
 * early when the count runs out. writeTo produces the same order behind the same kind of prefix,
 * so the two must change together. The friends and exercises lists are nested records read and
 * written by their own classes, and appendJson hands them to Message2.appendList.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.List;

public class TrainingProgramInfo implements JsonConvertible {
	public long trainID;
	public int trainGroup;
	public long userid;
	public String currentTrainId;
	public String trainName;
	public String helpUrl;
	public int state;
	public float startHeight;
	public float startWeight;
	public int age;
	public float targetWeight;
	public List<ExerciseFriendInfoBean> friends;
	public long createTime;
	public long startTime;
	public String backUrl;
	public List<ExerciseInfoBean> exercises;
	public float succRatio;
	public String currentTrainIdEncrypt;
	public boolean noWeight;

	public TrainingProgramInfo(long trainID, int trainGroup, long userid,
			String currentTrainId, String trainName, String helpUrl,
			int state, float startHeight, float startWeight, int age,
			float targetWeight, List<ExerciseFriendInfoBean> friends,
			long createTime, long startTime, String backUrl,
			List<ExerciseInfoBean> exercises, float succRatio,
			String currentTrainIdEncrypt, boolean noWeight) {
		super();
		this.trainID = trainID;
		this.trainGroup = trainGroup;
		this.userid = userid;
		this.currentTrainId = currentTrainId;
		this.trainName = trainName;
		this.helpUrl = helpUrl;
		this.state = state;
		this.startHeight = startHeight;
		this.startWeight = startWeight;
		this.age = age;
		this.targetWeight = targetWeight;
		this.friends = friends;
		this.createTime = createTime;
		this.startTime = startTime;
		this.backUrl = backUrl;
		this.exercises = exercises;
		this.succRatio = succRatio;
		this.currentTrainIdEncrypt = currentTrainIdEncrypt;
		this.noWeight = noWeight;
	}

	/**
	 * Returns null when the leading size is 0, the same form writeTo's callers emit for a null
	 * entry. Otherwise each field is read only while the position is still short of end. A shorter
	 * record therefore leaves the remaining fields at 0, null or false.
	 */
	public static TrainingProgramInfo parse(ByteBuffer2 in)
			throws UnsupportedEncodingException {
		TrainingProgramInfo obj = null;
		int size = in.readInt();
		if (size == 0)
			return obj;
		// end is the first byte after this record; for example, position 100 and size 40 give end
		// 140.
		int end = in.position + size;
		long trainID = in.position < end ? in.readLong() : 0;
		int trainGroup = in.position < end ? in.readInt() : 0;
		long userid = in.position < end ? in.readLong() : 0;
		String currentTrainId = in.position < end ? in.readString() : null;
		String trainName = in.position < end ? in.readString() : null;
		String helpUrl = in.position < end ? in.readString() : null;
		int state = in.position < end ? in.readInt() : 0;
		float startHeight = in.position < end ? in.readFloat() : 0;
		float startWeight = in.position < end ? in.readFloat() : 0;
		int age = in.position < end ? in.readInt() : 0;
		float targetWeight = in.position < end ? in.readFloat() : 0;
		// The nested list parser consumes the list from the current position, and every later
		// field is read from wherever it stops.
		List<ExerciseFriendInfoBean> friends = in.position < end ? ExerciseFriendInfoBean.parseList(in) : null;
		long createTime = in.position < end ? in.readLong() : 0;
		long startTime = in.position < end ? in.readLong() : 0;
		String backUrl = in.position < end ? in.readString() : null;
		List<ExerciseInfoBean> exercises = in.position < end ? ExerciseInfoBean.parseList(in) : null;
		float succRatio = in.position < end ? in.readFloat() : 0;
		String currentTrainIdEncrypt = in.position < end ? in.readString() : null;
		boolean noWeight = in.position < end ? in.readBoolean() : false;
		obj = new TrainingProgramInfo(trainID, trainGroup, userid, currentTrainId, trainName, helpUrl, state, startHeight, startWeight, age, targetWeight, friends, createTime, startTime, backUrl, exercises, succRatio, currentTrainIdEncrypt, noWeight);

		// Jumping to end skips any bytes past the last known field, so a record carrying extra
		// trailing data still leaves the buffer at the start of the next record.
		in.position = end;
		return obj;
	}

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	/**
	 * Fields are written to a scratch buffer first because the int size prefix must come before
	 * them and is only known once every field is written.
	 */
	public void writeTo(OutputStream out) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ByteBuffer2.writeLong(bout, trainID);
		ByteBuffer2.writeInt(bout, trainGroup);
		ByteBuffer2.writeLong(bout, userid);
		ByteBuffer2.writeString(bout, currentTrainId);
		ByteBuffer2.writeString(bout, trainName);
		ByteBuffer2.writeString(bout, helpUrl);
		ByteBuffer2.writeInt(bout, state);
		ByteBuffer2.writeFloat(bout, startHeight);
		ByteBuffer2.writeFloat(bout, startWeight);
		ByteBuffer2.writeInt(bout, age);
		ByteBuffer2.writeFloat(bout, targetWeight);
		{
			// A null list is written as count 0. A null entry is written as a bare 0 size, the
			// same value this class's parse treats as an absent record.
			int expectedSize = friends == null ? 0 : friends.size();
			ByteBuffer2.writeInt(bout, expectedSize);
			for (int i = 0; i < expectedSize; ++i) {
				cn.evvinix.run.message.ExerciseFriendInfoBean element = friends.get(i);
				if (element == null) {
					ByteBuffer2.writeInt(bout, 0);
				} else {
					element.writeTo(bout);
				}
			}
		}
		ByteBuffer2.writeLong(bout, createTime);
		ByteBuffer2.writeLong(bout, startTime);
		ByteBuffer2.writeString(bout, backUrl);
		{
			// Same layout as friends: a count, then one size-prefixed record per entry, with a 0
			// size for a null entry.
			int expectedSize = exercises == null ? 0 : exercises.size();
			ByteBuffer2.writeInt(bout, expectedSize);
			for (int i = 0; i < expectedSize; ++i) {
				cn.evvinix.run.message.ExerciseInfoBean element = exercises.get(i);
				if (element == null) {
					ByteBuffer2.writeInt(bout, 0);
				} else {
					element.writeTo(bout);
				}
			}
		}
		ByteBuffer2.writeFloat(bout, succRatio);
		ByteBuffer2.writeString(bout, currentTrainIdEncrypt);
		ByteBuffer2.writeBoolean(bout, noWeight);

		int size = bout.size();
		ByteBuffer2.writeInt(out, size);
		// With size 0 only the prefix is written, the form parse maps to null.
		if (size > 0) {
			out.write(bout.toByteArray());
		}
	}

	public void appendJson(StringBuilder sb) {
		// The pattern prints up to 17 fraction digits with no trailing zeros and no exponent, so
		// 70.5f becomes 70.5 and 70f becomes 70.
		DecimalFormat format = new DecimalFormat("#.#################");
		sb.append("{");

		// Long values such as ids and times are wrapped in quotes, while int values like
		// trainGroup are written bare.
		sb.append("\"trainID\":").append("\"").append(trainID).append("\"").append(",");

		sb.append("\"trainGroup\":").append(trainGroup).append(",");

		sb.append("\"userid\":").append("\"").append(userid).append("\"").append(",");

		sb.append("\"currentrainID\":").append(Message2.quoteJson(currentTrainId)).append(",");

		sb.append("\"trainName\":").append(Message2.quoteJson(trainName)).append(",");

		sb.append("\"helpUrl\":").append(Message2.quoteJson(helpUrl)).append(",");

		sb.append("\"state\":").append(state).append(",");

		sb.append("\"startHeight\":").append(format.format(startHeight)).append(",");

		sb.append("\"startWeight\":").append(format.format(startWeight)).append(",");

		sb.append("\"age\":").append(age).append(",");

		sb.append("\"targetWeight\":").append(format.format(targetWeight)).append(",");

		sb.append("\"friends\":");
		Message2.appendList(friends, sb);
		sb.append(",");

		sb.append("\"createTime\":").append("\"").append(createTime).append("\"").append(",");

		sb.append("\"startTime\":").append("\"").append(startTime).append("\"").append(",");

		sb.append("\"backUrl\":").append(Message2.quoteJson(backUrl)).append(",");

		sb.append("\"exercises\":");
		Message2.appendList(exercises, sb);
		sb.append(",");

		sb.append("\"succRatio\":").append(format.format(succRatio)).append(",");

		sb.append("\"currentrainIDEncrypt\":").append(Message2.quoteJson(currentTrainIdEncrypt)).append(",");

		// The last member has no trailing comma, which keeps the object valid JSON.
		sb.append("\"noWeight\":").append(noWeight);

		sb.append("}");
	}

	@Override
	public String toString() {
		// Produces a pipe-and-semicolon form for logs, with lists rendered through their own
		// toString.
		return "TrainingProgramInfoBean{" + "trainID|" + this.trainID + ";"
				+ "trainGroup|" + this.trainGroup + ";" + "userid|"
				+ this.userid + ";" + "currentrainID|" + this.currentTrainId
				+ ";" + "trainName|" + this.trainName + ";" + "helpUrl|"
				+ this.helpUrl + ";" + "state|" + this.state + ";"
				+ "startHeight|" + this.startHeight + ";" + "startWeight|"
				+ this.startWeight + ";" + "age|" + this.age + ";"
				+ "targetWeight|" + this.targetWeight + ";" + "friends|"
				+ this.friends + ";" + "createTime|" + this.createTime + ";"
				+ "startTime|" + this.startTime + ";" + "backUrl|"
				+ this.backUrl + ";" + "exercises|" + this.exercises + ";"
				+ "succRatio|" + this.succRatio + ";"
				+ "currentrainIDEncrypt|" + this.currentTrainIdEncrypt + ";"
				+ "noWeight|" + this.noWeight + "}";
	}
}
