/*
 * Represents the login reply of type 4. It carries the user id inherited from UserMessage, an
 * error code, the user's base info and preferences, two list versions, the bound mobile number, an
 * upload address, several timestamps, and enterprise and customer-service details. The full
 * constructor assigns a new message id and every field, while the no-arg constructor is used for
 * decoding. parseBody reads up to seventeen fields in the same order encode writes them and stops
 * as soon as the body is used up. serialize delegates to encode, and nested beans use their own
 * writers or a zero int when null.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class LoginResponseMessage extends UserMessage {
	protected short errCode;// 错误码，0：成功；
	protected UserBaseInfoBean userInfo;// 用户信息
	protected boolean newlyCreated;// 1：新创建的账号；0：已登录过的
	protected int friendListVersion;// 好友关系版本
	protected int contactListVersion;// 联系人版本
	protected String mobileBinded;// 绑定手机号
	protected String fileUploadURL;// 自己的图片上传地址
	protected long timelineRelevantTS;// 相关时间线
	protected long activityTS;// 活动
	protected UserPreferencesBean preferences;// 用户选项偏好
	protected boolean hasNewEvent;// 有无新事件（活动、好友消息等）
	protected String currentrainID;
	protected long medalTS;
	protected EnterpriseEntryInfo enterpriseBean;// 企业信息
	protected EnterpriseUserBean enterpriseUserBean;// 企业个人信息
	protected CustomServiceContactInfo systemConfigInfoBean;// 客服信息

	public LoginResponseMessage() {
	}

	/**
	 * The enterprise and enterpriseUser arguments fill enterpriseBean and enterpriseUserBean.
	 */
	public LoginResponseMessage(long userid, short errCode,
			UserBaseInfoBean userInfo, boolean newlyCreated,
			int friendListVersion, int contactListVersion, String mobileBinded,
			String fileUploadURL, long timelineRelevantTS, long activityTS,
			UserPreferencesBean preferences, boolean hasNewEvent,
			String currentrainID, long medalTS, EnterpriseEntryInfo enterprise,
			EnterpriseUserBean enterpriseUser,
			CustomServiceContactInfo systemConfigInfoBean) {
		msgId = super.generateId();
		this.userid = userid;
		this.errCode = errCode;
		this.userInfo = userInfo;
		this.newlyCreated = newlyCreated;
		this.friendListVersion = friendListVersion;
		this.contactListVersion = contactListVersion;
		this.mobileBinded = mobileBinded;
		this.fileUploadURL = fileUploadURL;
		this.timelineRelevantTS = timelineRelevantTS;
		this.activityTS = activityTS;
		this.preferences = preferences;
		this.hasNewEvent = hasNewEvent;
		this.currentrainID = currentrainID;
		this.medalTS = medalTS;
		this.enterpriseBean = enterprise;
		this.enterpriseUserBean = enterpriseUser;
		this.systemConfigInfoBean = systemConfigInfoBean;
	}

	@Override
	public String toJson() {
		StringBuilder sBuilder = new StringBuilder();
		appendJson(sBuilder);
		return sBuilder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 stream, int bodyLength)
			throws UnsupportedEncodingException {
		// end excludes the trailing 16 bytes of id and timestamp. Each nested check below lets a
		// shorter body stop after any field, leaving the later fields at their defaults: null, 0
		// or false.
		int end = stream.position + bodyLength - 16;
		if (stream.position < end) {
			// userid
			userid = stream.readLong();
			if (stream.position < end) {
				// errCode
				errCode = stream.readShort();
				if (stream.position < end) {
					// userInfo
					userInfo = UserBaseInfoBean.read(stream);
					if (stream.position < end) {
						// newlyCreated
						newlyCreated = stream.readBoolean();
						if (stream.position < end) {
							// friendListVersion
							friendListVersion = stream.readInt();
							if (stream.position < end) {
								// contactListVersion
								contactListVersion = stream.readInt();
								if (stream.position < end) {
									// mobileBinded
									mobileBinded = stream.readString();
									if (stream.position < end) {
										// fileUploadURL
										fileUploadURL = stream.readString();
										if (stream.position < end) {
											// timelineRelevantTS
											timelineRelevantTS = stream
													.readLong();
											if (stream.position < end) {
												// activityTS
												activityTS = stream.readLong();
												if (stream.position < end) {
													// preferences
													preferences = UserPreferencesBean
															.parse(stream);
													if (stream.position < end) {
														// hasNewEvent
														hasNewEvent = stream
																.readBoolean();
														if (stream.position < end) {
															// currentrainID
															currentrainID = stream
																	.readString();
															if (stream
																	.position < end) {
																// medalTS
																medalTS = stream
																		.readLong();
																if (stream
																		.position < end) {
																	// enterpriseBean
																	enterpriseBean = EnterpriseEntryInfo
																			.parse(stream);
																	if (stream
																			.position < end) {
																		// enterpriseUserBean
																		enterpriseUserBean = EnterpriseUserBean
																				.parse(stream);
																		if (stream
																				.position < end) {
																			systemConfigInfoBean = CustomServiceContactInfo
																					.parse(stream);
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
		// Skips any trailing bytes this class does not know, so the id and timestamp stay aligned.
		stream.position = end;
		// read field MsgId
		msgId = stream.readLong();
		// read field timestamp
		timestamp = stream.readLong();
	}

	/**
	 * @param enterpriseBean
	 *            要设置的数据
	 */
	public void setEnterpriseBean(EnterpriseEntryInfo enterpriseBean) {
		this.enterpriseBean = enterpriseBean;
	}

	/**
	 * @param preferences
	 *            要设置的数据
	 */
	public void setPreferences(UserPreferencesBean preferences) {
		this.preferences = preferences;
	}

	/**
	 * @param hasNewEvent
	 *            要设置的数据
	 */
	public void setHasNewEvent(Boolean hasNewEvent) {
		this.hasNewEvent = hasNewEvent;
	}

	/**
	 * @param mobileBinded
	 *            要设置的数据
	 */
	public void setMobileBinded(String mobileBinded) {
		this.mobileBinded = mobileBinded;
	}

	/**
	 * Append the json representaion of this object to the given StringBuilder.
	 * 
	 * @param sBuilder
	 */
	@Override
	public void appendJson(StringBuilder sBuilder) {
		sBuilder.append("{");
		sBuilder.append("\"LoginResponseMessage\":{");
		// "userid":{"name":"userid","typeName":"long"} //用户Id
		sBuilder.append("\"userid\":").append('\"').append(userid)
				.append('\"');
		// ,"errCode":{"name":"errCode","typeName":"short"} //错误码，0：成功；
		sBuilder.append(",\"errCode\":").append(errCode);
		// ,"userInfo":{"name":"userInfo","typeName":"UserBaseInfoBean"}
		// //用户信息
		sBuilder.append(",\"userInfo\":");
		// Null nested beans appear as {}, so the JSON keeps every key. The same holds for
		// preferences and the three enterprise and service beans.
		if (userInfo == null) {
			sBuilder.append("{}");
		} else {
			userInfo.appendJson(sBuilder);
		}
		// ,"newlyCreated":{"name":"newlyCreated","typeName":"boolean"}
		// //1：新创建的账号；0：已登录过的
		sBuilder.append(",\"newlyCreated\":").append(newlyCreated);
		// ,"friendListVersion":{"name":"friendListVersion","typeName":"int"}
		// //好友关系版本
		sBuilder.append(",\"friendListVersion\":").append(friendListVersion);
		// ,"contactListVersion":{"name":"contactListVersion","typeName":"int"}
		// //联系人版本
		sBuilder.append(",\"contactListVersion\":").append(contactListVersion);
		// ,"mobileBinded":{"name":"mobileBinded","typeName":"String"}
		// //绑定手机号
		sBuilder.append(",\"mobileBinded\":").append(quoteJson(mobileBinded));
		// ,"fileUploadURL":{"name":"fileUploadURL","typeName":"String"}
		// //自己的图片上传地址
		sBuilder.append(",\"fileUploadURL\":").append(quoteJson(fileUploadURL));
		// ,"timelineRelevantTS":{"name":"timelineRelevantTS","typeName":"long"}
		// //相关时间线
		sBuilder.append(",\"timelineRelevantTS\":").append('\"')
				.append(timelineRelevantTS).append('\"');
		// ,"activityTS":{"name":"activityTS","typeName":"long"} //活动
		sBuilder.append(",\"activityTS\":").append('\"').append(activityTS)
				.append('\"');
		// ,"preferences":{"name":"preferences","typeName":"UserPreferencesBean"}
		// //用户选项偏好
		sBuilder.append(",\"preferences\":");
		if (preferences == null) {
			sBuilder.append("{}");
		} else {
			preferences.appendJson(sBuilder);
		}
		// ,"hasNewEvent":{"name":"hasNewEvent","typeName":"boolean"}
		// //有无新事件（活动、好友消息等）
		sBuilder.append(",\"hasNewEvent\":").append(hasNewEvent);
		// ,"currentrainID":{"name":"currentrainID","typeName":"String"}
		sBuilder.append(",\"currentrainID\":").append(quoteJson(currentrainID));
		// ,"medalTS":{"name":"medalTS","typeName":"long"}
		sBuilder.append(",\"medalTS\":").append('\"').append(medalTS)
				.append('\"');
		// ,"enterpriseBean":{"name":"enterpriseBean","typeName":"EnterpriseEntryInfo"}
		// //企业信息
		sBuilder.append(",\"enterpriseBean\":");
		if (enterpriseBean == null) {
			sBuilder.append("{}");
		} else {
			enterpriseBean.appendJson(sBuilder);
		}
		// ,"enterpriseUserBean":{"name":"enterpriseUserBean","typeName":"EnterpriseUserBean"}
		// //企业个人信息
		sBuilder.append(",\"enterpriseUserBean\":");
		if (enterpriseUserBean == null) {
			sBuilder.append("{}");
		} else {
			enterpriseUserBean.appendJson(sBuilder);
		}
		// ,"systemConfigInfoBean":{"name":"systemConfigInfoBean","typeName":"CustomServiceContactInfo"}
		// //客服信息
		sBuilder.append(",\"systemConfigInfoBean\":");
		if (systemConfigInfoBean == null) {
			sBuilder.append("{}");
		} else {
			systemConfigInfoBean.appendJson(sBuilder);
		}
		sBuilder.append("}");
		sBuilder.append("}");
	}

	/**
	 * @param disableZip
	 *            设置为true以关闭压缩功能。
	 * 
	 * @return 打包后的信息
	 * 
	 * @throws IOException
	 */
	@Override
	public byte[] encode(boolean disableZip) throws IOException {
		byte[] pkg;
		ByteArrayOutputStream bout;
		OutputStream out;
		DeflaterOutputStream zout = null;
		// Compression is used only when the caller allows it and type 4 is registered in
		// compressedTypes.
		boolean compressed = !disableZip && compressedTypes.containsKey(4);
		if (compressed) {
			bout = new ByteArrayOutputStream();
			// bitwise or 0x80000000
			ByteBuffer2.writeInt(bout, -2147483644);
			ByteBuffer2.writeInt(bout, 0);
			zout = new DeflaterOutputStream(bout);
			out = zout;
		} else {
			bout = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bout, 4);
			ByteBuffer2.writeInt(bout, 0);
			out = bout;
		}
		// write field userid
		ByteBuffer2.writeLong(out, userid);
		// write field errCode
		ByteBuffer2.writeShort(out, errCode);
		// write field userInfo
		if (this.userInfo == null) {
			// A null bean is written as a zero int. The same convention covers preferences and the
			// enterprise, enterprise user and service beans below.
			ByteBuffer2.writeInt(out, 0);
		} else {
			// userInfo is encoded with write, not writeTo, mirroring the read call used in
			// parseBody.
			this.userInfo.write(out);
		}
		// write field newlyCreated
		ByteBuffer2.writeBoolean(out, newlyCreated);
		// write field friendListVersion
		ByteBuffer2.writeInt(out, friendListVersion);
		// write field contactListVersion
		ByteBuffer2.writeInt(out, contactListVersion);
		// write field mobileBinded
		ByteBuffer2.writeString(out, mobileBinded);
		// write field fileUploadURL
		ByteBuffer2.writeString(out, fileUploadURL);
		// write field timelineRelevantTS
		ByteBuffer2.writeLong(out, timelineRelevantTS);
		// write field activityTS
		ByteBuffer2.writeLong(out, activityTS);
		// write field preferences
		if (this.preferences == null) {
			ByteBuffer2.writeInt(out, 0);
		} else {
			this.preferences.writeTo(out);
		}
		// write field hasNewEvent
		ByteBuffer2.writeBoolean(out, hasNewEvent);
		// write field currentrainID
		ByteBuffer2.writeString(out, currentrainID);
		// write field medalTS
		ByteBuffer2.writeLong(out, medalTS);
		// write field enterpriseBean
		if (this.enterpriseBean == null) {
			ByteBuffer2.writeInt(out, 0);
		} else {
			this.enterpriseBean.writeTo(out);
		}
		// write field enterpriseUserBean
		if (this.enterpriseUserBean == null) {
			ByteBuffer2.writeInt(out, 0);
		} else {
			this.enterpriseUserBean.writeTo(out);
		}
		// write field systemConfigInfoBean
		if (this.systemConfigInfoBean == null) {
			ByteBuffer2.writeInt(out, 0);
		} else {
			this.systemConfigInfoBean.writeTo(out);
		}
		// write field MsgId
		ByteBuffer2.writeLong(out, msgId);
		// write field timestamp
		ByteBuffer2.writeLong(out, timestamp);
		if (compressed) {
			// finish must run before toByteArray, or the tail of the deflated body is still
			// buffered.
			zout.finish();
			zout.close();
		}
		pkg = bout.toByteArray();
		bout.close();
		// Fills the length slot at offset 4 with the size after the eight-byte header. For
		// example, an uncompressed frame of 120 bytes gets 112.
		ByteBuffer2.writeInt(pkg, 4, pkg.length - 8);
		return pkg;
	}

	@Override
	public int getType() {
		return 4;
	}

	@Override
	public byte[] serialize() throws IOException {
		// Delegates to encode with compression allowed, so the compressedTypes lookup still
		// decides whether the body is deflated.
		return encode(false);
	}

	/**
	 * 返回错误码。
	 */
	@Override
	public short getErrCode() {
		return errCode;
	}

	/**
	 * 用户信息
	 */
	public UserBaseInfoBean getUserInfo() {
		return userInfo;
	}

	/**
	 * 1：新创建的账号；0：已登录过的
	 */
	public boolean isNewlyCreated() {
		return newlyCreated;
	}

	/**
	 * 好友关系版本
	 */
	public int getFriendListVersion() {
		return friendListVersion;
	}

	/**
	 * 联系人版本
	 */
	public int getContactListVersion() {
		return contactListVersion;
	}

	/**
	 * 绑定手机号
	 */
	public String getMobileBinded() {
		return mobileBinded;
	}

	/**
	 * 自己的图片上传地址
	 */
	public String getFileUploadURL() {
		return fileUploadURL;
	}

	/**
	 * 相关时间线
	 */
	public long getTimelineRelevantTS() {
		return timelineRelevantTS;
	}

	/**
	 * 活动
	 */
	public long getActivityTS() {
		return activityTS;
	}

	/**
	 * 用户选项偏好
	 */
	public UserPreferencesBean getPreferences() {
		return preferences;
	}

	/**
	 * 有无新事件（活动、好友消息等）
	 */
	public boolean isHasNewEvent() {
		return hasNewEvent;
	}

	public String getCurrentrainID() {
		return currentrainID;
	}

	public long getMedalTS() {
		return medalTS;
	}

	/**
	 * 企业信息
	 */
	public EnterpriseEntryInfo getEnterpriseBean() {
		return enterpriseBean;
	}

	/**
	 * 企业个人信息
	 */
	public EnterpriseUserBean getEnterpriseUserBean() {
		return enterpriseUserBean;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("LoginResponseMessage<userid:")
				.append(userid).append(", errCode:").append(errCode)
				.append(", userInfo:").append(userInfo)
				.append(", newlyCreated:").append(newlyCreated)
				.append(", friendListVersion:").append(friendListVersion)
				.append(", contactListVersion:").append(contactListVersion)
				.append(", mobileBinded:").append(mobileBinded)
				.append(", fileUploadURL:").append(fileUploadURL)
				.append(", timelineRelevantTS:").append(timelineRelevantTS)
				.append(", activityTS:").append(activityTS)
				.append(", preferences:").append(preferences)
				.append(", hasNewEvent:").append(hasNewEvent)
				.append(", currentrainID:").append(currentrainID)
				.append(", medalTS:").append(medalTS)
				.append(", enterpriseBean:").append(enterpriseBean)
				.append(", enterpriseUserBean:").append(enterpriseUserBean)
				.append(", systemConfigInfoBean:").append(systemConfigInfoBean)
				.append(">").toString();
	}

	public CustomServiceContactInfo getSystemConfigInfoBean() {
		return systemConfigInfoBean;
	}

}
