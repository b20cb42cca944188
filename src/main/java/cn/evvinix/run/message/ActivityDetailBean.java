/*
 * Request for a page of one user's timeline, carrying a user ID, a reference ID and an operation
 * byte. encode frames it as an 8-byte header, holding type 71 and the body length, followed by the
 * body. The body ends with msgId and timestamp in its last 16 bytes. Everything after the header
 * may be deflated. parseBody reverses this for a body of known length. submit needs setListener
 * first: it files the PagedTimelineResponse-typed listener under msgId with MessageHandler and
 * then passes the message to SocketConnector.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class ActivityDetailBean implements JsonConvertible
{
	/**
	 * Takes every field in wire order; parse builds its result through here, passing defaults for
	 * any fields a short record lacked.
	 */
	public ActivityDetailBean(long activityID, WeatherInfoBean weather, GeoInfo geoInfo,
		ActivityMetricsBean metrics, List<ActivitySnapshots> snapshots, byte activityType,
		byte gpsType, long startTime, long endTime, long syncTime, byte timeZone, long ownerID,
		boolean cheatReview, short version, byte platform, String userTrainId, int exerciseId,
		int resultState, String encryptedLiveID, String encryptedActivityID, byte tag) {
		super();
		this.activityID = activityID;
		this.weather = weather;
		this.geoInfo = geoInfo;
		this.metrics = metrics;
		this.snapshots = snapshots;
		this.activityType = activityType;
		this.gpsType = gpsType;
		this.startTime = startTime;
		this.endTime = endTime;
		this.syncTime = syncTime;
		this.timeZone = timeZone;
		this.ownerID = ownerID;
		this.cheatReview = cheatReview;
		this.version = version;
		this.platform = platform;
		this.userTrainId = userTrainId;
		this.exerciseId = exerciseId;
		this.resultState = resultState;
		this.encryptedLiveID = encryptedLiveID;
		this.encryptedActivityID = encryptedActivityID;
		this.tag = tag;
	}

	/**
	 * A length prefix of 0 is the empty-record marker and yields null. Otherwise the record spans
	 * len bytes after the prefix. For example, if position is 100 after the prefix and len is 60,
	 * nextPos is 160.
	 */
	public static ActivityDetailBean parse(final ByteBuffer2 stream)
		throws UnsupportedEncodingException {
		int len = stream.readInt();
		if (len == 0) {
			return null;
		}
		int nextPos = stream.position + len;
		ActivityDetailBean message = null;
		long activityID = 0;
		WeatherInfoBean weather = null;
		GeoInfo geoInfo = null;
		ActivityMetricsBean metrics = null;
		List<ActivitySnapshots> snapshots = null;
		byte activityType = 0;
		byte gpsType = 0;
		long startTime = 0;
		long endTime = 0;
		long syncTime = 0;
		byte timeZone = 0;
		long ownerID = 0;
		boolean cheatReview = false;
		short version = 0;
		byte platform = 0;
		String userTrainId = null;
		int exerciseId = 0;
		int resultState = 0;
		String encryptedLiveID = null;
		String encryptedActivityID = null;
		byte tag = 0;
		// Fields missing at the end of the record keep their defaults
		if (stream.position < nextPos) {
			activityID = stream.readLong();
			if (stream.position < nextPos) {
				// Nested beans and the snapshot list each consume their own encoded form. So each
				// guard only tests where the next field starts, not whether that field fits before
				// nextPos.
				weather = WeatherInfoBean.read(stream);
				if (stream.position < nextPos) {
					geoInfo = GeoInfo.read(stream);
					if (stream.position < nextPos) {
						metrics = ActivityMetricsBean.read(stream);
						if (stream.position < nextPos) {
							snapshots = ActivitySnapshots.parseList(stream);
							if (stream.position < nextPos) {
								activityType = stream.readByte();
								if (stream.position < nextPos) {
									gpsType = stream.readByte();
									if (stream.position < nextPos) {
										startTime = stream.readLong();
										if (stream.position < nextPos) {
											endTime = stream.readLong();
											if (stream.position < nextPos) {
												syncTime = stream.readLong();
												if (stream.position < nextPos) {
													timeZone = stream.readByte();
													if (stream.position < nextPos) {
														ownerID = stream.readLong();
														if (stream.position < nextPos) {
															cheatReview = stream.readBoolean();
															if (stream.position < nextPos) {
																version = stream.readShort();
																if (stream.position < nextPos) {
																	platform = stream.readByte();
																	if (stream.position < nextPos) {
																		userTrainId = stream
																			.readString();
																		if (stream.position < nextPos) {
																			exerciseId = stream
																				.readInt();
																			if (stream.position < nextPos) {
																				resultState = stream
																					.readInt();
																				if (stream.position < nextPos) {
																					encryptedLiveID = stream
																						.readString();
																					if (stream.position < nextPos) {
																						encryptedActivityID = stream
																							.readString();
																						if (stream.position < nextPos) {
																							tag = stream
																								.readByte();
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Jumps to the record's end whatever was read, so trailing bytes from fields this class
		// does not read are skipped and the caller's next read starts at the following record.
		stream.position = nextPos;
		{
			message = new ActivityDetailBean(activityID, weather, geoInfo, metrics, snapshots,
				activityType, gpsType, startTime, endTime, syncTime, timeZone, ownerID,
				cheatReview, version, platform, userTrainId, exerciseId, resultState,
				encryptedLiveID, encryptedActivityID, tag);
		}
		return message;
	}

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		appendJson(json);
		return json.toString();
	}

	/**
	 * Builds the body in a scratch buffer first, because its 4-byte length must precede it and is
	 * known only once every field is written.
	 */
	public void writeTo(final OutputStream stream) throws IOException {
		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		ByteBuffer2.writeLong(temp, this.activityID);
		// A null nested bean is written as a bare 4-byte zero in place of its record, the same
		// marker this class's parse turns back into null.
		if (this.weather == null) {
			ByteBuffer2.writeInt(temp, 0);
		}
		else {
			this.weather.writeTo(temp);
		}
		if (this.geoInfo == null) {
			ByteBuffer2.writeInt(temp, 0);
		}
		else {
			this.geoInfo.writeTo(temp);
		}
		if (this.metrics == null) {
			ByteBuffer2.writeInt(temp, 0);
		}
		else {
			this.metrics.writeTo(temp);
		}
		// The list goes out as a 4-byte count followed by each element. A null list and an empty
		// list both give count 0. A null element becomes a zero marker, so the count still matches
		// the entries written.
		int __snapshots_size = this.snapshots == null ? 0 : this.snapshots.size();
		ByteBuffer2.writeInt(temp, __snapshots_size);
		for (int __i = 0; __i < __snapshots_size; ++__i) {
			ActivitySnapshots __snapshots = this.snapshots.get(__i);
			if (__snapshots == null) {
				ByteBuffer2.writeInt(temp, 0);
			}
			else {
				__snapshots.writeTo(temp);
			}
		}
		// The scalars follow in exactly the order parse reads them; a new field belongs at the end
		// of both methods so records with fewer fields still line up.
		ByteBuffer2.writeByte(temp, this.activityType);
		ByteBuffer2.writeByte(temp, this.gpsType);
		ByteBuffer2.writeLong(temp, this.startTime);
		ByteBuffer2.writeLong(temp, this.endTime);
		ByteBuffer2.writeLong(temp, this.syncTime);
		ByteBuffer2.writeByte(temp, this.timeZone);
		ByteBuffer2.writeLong(temp, this.ownerID);
		ByteBuffer2.writeBoolean(temp, this.cheatReview);
		ByteBuffer2.writeShort(temp, this.version);
		ByteBuffer2.writeByte(temp, this.platform);
		ByteBuffer2.writeString(temp, this.userTrainId);
		ByteBuffer2.writeInt(temp, this.exerciseId);
		ByteBuffer2.writeInt(temp, this.resultState);
		ByteBuffer2.writeString(temp, this.encryptedLiveID);
		ByteBuffer2.writeString(temp, this.encryptedActivityID);
		ByteBuffer2.writeByte(temp, this.tag);
		// Length-prefixed record
		int len = temp.size();
		ByteBuffer2.writeInt(stream, len);
		if (len > 0) {
			stream.write(temp.toByteArray());
		}
	}

	/**
	 * Writes an object whose keys follow wire order. The long values are wrapped in quotes, so
	 * JSON readers that hold numbers as doubles keep all 64 bits, while bytes, shorts, ints and
	 * the boolean appear as plain literals.
	 */
	public void appendJson(StringBuilder json) {
		json.append("{\"activityID\":").append("\"").append(this.activityID).append("\"");
		json.append(",\"weather\":");
		// An absent nested bean becomes an empty object rather than JSON null, so the key always
		// maps to an object.
		if (this.weather == null) {
			json.append("{}");
		}
		else {
			this.weather.appendJson(json);
		}
		json.append(",\"geoInfo\":");
		if (this.geoInfo == null) {
			json.append("{}");
		}
		else {
			this.geoInfo.appendJson(json);
		}
		json.append(",\"metrics\":");
		if (this.metrics == null) {
			json.append("{}");
		}
		else {
			this.metrics.appendJson(json);
		}
		json.append(",\"snapshots\":");
		Message2.appendList(this.snapshots, json);
		json.append(",\"activityType\":").append(this.activityType);
		json.append(",\"gpsType\":").append(this.gpsType);
		json.append(",\"startTime\":").append("\"").append(this.startTime).append("\"");
		json.append(",\"endTime\":").append("\"").append(this.endTime).append("\"");
		json.append(",\"syncTime\":").append("\"").append(this.syncTime).append("\"");
		json.append(",\"timeZone\":").append(this.timeZone);
		json.append(",\"ownerID\":").append("\"").append(this.ownerID).append("\"");
		json.append(",\"cheatReview\":").append(this.cheatReview);
		json.append(",\"version\":").append(this.version);
		json.append(",\"platform\":").append(this.platform);
		json.append(",\"userTrainId\":").append(Message2.quoteJson(this.userTrainId));
		json.append(",\"exerciseId\":").append(this.exerciseId);
		json.append(",\"resultState\":").append(this.resultState);
		json.append(",\"encryptedLiveID\":").append(Message2.quoteJson(this.encryptedLiveID));
		json.append(",\"encryptedActivityID\":").append(
			Message2.quoteJson(this.encryptedActivityID));
		json.append(",\"tag\":").append(this.tag);
		json.append("}");
	}

	@Override
	public String toString() {
		// Debug form of name|value pairs separated by semicolons; nested beans and the list print
		// through their own toString and null prints as null.
		return "ActivityDetailBean{" + "activityID|" + this.activityID + ";" + "weather|"
			+ this.weather + ";" + "geoInfo|" + this.geoInfo + ";" + "metrics|" + this.metrics
			+ ";" + "snapshots|" + this.snapshots + ";" + "activityType|" + this.activityType + ";"
			+ "gpsType|" + this.gpsType + ";" + "startTime|" + this.startTime + ";" + "endTime|"
			+ this.endTime + ";" + "syncTime|" + this.syncTime + ";" + "timeZone|" + this.timeZone
			+ ";" + "ownerID|" + this.ownerID + ";" + "cheatReview|" + this.cheatReview + ";"
			+ "version|" + this.version + ";" + "platform|" + this.platform + ";" + "userTrainId|"
			+ this.userTrainId + ";" + "exerciseId|" + this.exerciseId + ";" + "resultState|"
			+ this.resultState + ";" + "encryptedLiveID|" + this.encryptedLiveID + ";"
			+ "encryptedActivityID|" + this.encryptedActivityID + ";" + "tag|" + this.tag + "}";
	}

	/**
	 * Public and mutable; the fields correspond one-for-one to the constructor parameters, the
	 * values parse reads and the values writeTo writes.
	 */
	public long activityID;
	public WeatherInfoBean weather;
	public GeoInfo geoInfo;
	public ActivityMetricsBean metrics;
	public List<ActivitySnapshots> snapshots;
	public byte activityType;
	public byte gpsType;
	public long startTime;
	public long endTime;
	public long syncTime;
	public byte timeZone;
	public long ownerID;
	public boolean cheatReview;
	public short version;
	public byte platform;
	public String userTrainId;
	public int exerciseId;
	public int resultState;
	public String encryptedLiveID;
	public String encryptedActivityID;
	public byte tag;
}
