/*
 * Turns a received packet into the matching Message2 subclass. A static table, filled once at
 * class load, maps each integer type code to a class. parse reads the type from the packet's
 * 8-byte header, whose sign bit marks a deflated body. It then creates the class through its
 * no-argument constructor, records the packet length and receive time, and passes the body to the
 * instance's parseBody. The header layout matches what the shown encode methods write: the type
 * int, then the body-length int. Any failure after the type lookup reaches the caller as the
 * original exception object.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.zip.InflaterOutputStream;
import cn.evvinix.run.utils.TimeHelper;

/**
 * Has only static members; no instance state is kept.
 */
public class MessageFactory {

	/**
	 * Written only in the static initializer and read only by parse, so it does not change after
	 * class initialization. A repeated key would replace the earlier class. Codes with no entry,
	 * for example 0x31, 0x77, 0x78 and 0x7C, make parse throw. Every class listed needs an
	 * accessible no-argument constructor, because parse creates instances through
	 * Class.newInstance.
	 */
	private static final HashMap<Integer, Class<? extends Message2>> typeRegistry = new HashMap<Integer, Class<? extends Message2>>();

	static {
		/* reflect */typeRegistry.put(0x01, UserMessage.class);
		/* reflect */typeRegistry.put(0x02, SelfLoginMessage.class);
		/* reflect */typeRegistry.put(0x03, SNSLoginMessage.class);
		/* reflect */typeRegistry.put(0x04, LoginResponseMessage.class);
		/* reflect */typeRegistry.put(0x05, VeriCodeMessage.class);
		/* reflect */typeRegistry.put(0x06, VeriCodeResponseMessage.class);
		/* reflect */typeRegistry.put(0x07, SelfRegisterMessage.class);
		/* reflect */typeRegistry.put(0x08, RegisterResponse.class);
		/* reflect */typeRegistry.put(0x09, UpdateUserBaseInfoMessage.class);
		/* reflect */typeRegistry.put(0x0A,
				UpdateUserBaseInfoResponseMessage.class);
		/* reflect */typeRegistry.put(0x0B, HeartbeatMessage.class);
		/* reflect */typeRegistry.put(0x0C, BindWithSNSMessage.class);
		/* reflect */typeRegistry.put(0x0D, ActivityListRequest.class);
		/* reflect */typeRegistry.put(0x0E, ActivityListResponse.class);
		/* reflect */typeRegistry.put(0x0F, ActivityDetailRequest.class);
		/* reflect */typeRegistry.put(0x10, ActivityDetailResponse.class);
		/* reflect */typeRegistry.put(0x11, ActivitySummeryRequest.class);
		/* reflect */typeRegistry.put(0x12, ActivitySummeryResponse.class);
		/* reflect */typeRegistry.put(0x13, ActivityUploadRequest.class);
		/* reflect */typeRegistry.put(0x14, ActivityUploadResponse.class);
		/* reflect */typeRegistry.put(0x2F, CreateActivityRequest.class);
		/* reflect */typeRegistry.put(0x30, CreateActivityResponse.class);
		/* reflect */typeRegistry.put(0x15, LogoutMessage.class);
		/* reflect */typeRegistry.put(0x16, LogoutResponseMessage.class);
		/* reflect */typeRegistry.put(0x17, TimelineRequest.class);
		/* reflect */typeRegistry.put(0x18, TimelineResponse.class);
		/* reflect */typeRegistry.put(0x19, TimelineOfUserRequest.class);
		/* reflect */typeRegistry.put(0x1A, FriendListRequest.class);
		/* reflect */typeRegistry.put(0x1B, FriendListResponse.class);
		/* reflect */typeRegistry.put(0x1C, SyncContactRequest.class);
		/* reflect */typeRegistry.put(0x1D, SyncContactResponse.class);
		/* reflect */typeRegistry.put(0x1E, BindIdentityRequest.class);
		/* reflect */typeRegistry.put(0x1F, BindIdentityResponse.class);
		/* reflect */typeRegistry.put(0x20, FriendSearchRequest.class);
		/* reflect */typeRegistry.put(0x2A, FriendSearchResponse.class);
		/* reflect */typeRegistry.put(0x21, UserInMyContactListRequest.class);
		/* reflect */typeRegistry.put(0x22, UserInMyContactListResponse.class);
		/* reflect */typeRegistry.put(0x23, AddFriendRequest.class);
		/* reflect */typeRegistry.put(0x24, AddFriendResponse.class);
		/* reflect */typeRegistry.put(0x25, FriendApplyListRequest.class);
		/* reflect */typeRegistry.put(0x2B, FriendApplyListResponse.class);
		/* reflect */typeRegistry.put(0x26, QueryUserRequest.class);
		/* reflect */typeRegistry.put(0x27, QueryUserResponse.class);
		/* reflect */typeRegistry.put(0x28, SetFriendMemoRequest.class);
		/* reflect */typeRegistry.put(0x29, SetFriendMemoResponse.class);
		/* reflect */typeRegistry.put(0x2C, ContactsUpdatedMessage.class);
		/* reflect */typeRegistry.put(0x2D, EnterTeletoriumRequest.class);
		/* reflect */typeRegistry.put(0x2E, TeletoriumMessage.class);
		/* reflect */typeRegistry.put(0x32, StartActivityRequest.class);
		/* reflect */typeRegistry.put(0x33, StartActivityResponse.class);
		/* reflect */typeRegistry.put(0x34, TeletoriumChatRequest.class);
		/* reflect */typeRegistry.put(0x35, LiveForRunnerRequest.class);
		/* reflect */typeRegistry.put(0x36, LiveForRunnerResponse.class);
		/* reflect */typeRegistry.put(0x37, LiveEmotionsForRunnerRequest.class);
		/* reflect */typeRegistry.put(0x38,
				LiveEmotionsForRunnerResponse.class);
		/* reflect */typeRegistry.put(0x39,
				TimeLineRelevantNotifyMessage.class);
		/* reflect */typeRegistry.put(0x3A, TimeLineNewAbstractMessage.class);
		/* reflect */typeRegistry.put(0x3B,
				TimeLineRelevantRequest.class);
		/* reflect */typeRegistry.put(0x3C,
				TimeLineRelevantResponse.class);
		/* reflect */typeRegistry.put(0x3D, StopActivityRequest.class);
		/* reflect */typeRegistry.put(0x3E, StopActivityResponse.class);
		/* reflect */typeRegistry.put(0x3F, UpdateDeviceTokenRequest.class);
		/* reflect */typeRegistry.put(0x40, MonthsActivityListRequest.class);
		/* reflect */typeRegistry.put(0x41, MonthsActivityListResponse.class);
		/* reflect */typeRegistry.put(0x42,
				IncrementalActivityListRequest.class);
		/* reflect */typeRegistry.put(0x43,
				IncrementalActivityListResponse.class);
		/* reflect */typeRegistry.put(0x44, ActivityNotifyMessage.class);
		/* reflect */typeRegistry.put(0x45, PagedTimelineRequest.class);
		/* reflect */typeRegistry.put(0x46, PagedTimelineResponse.class);
		/* reflect */typeRegistry.put(0x47, PagedTimelineOfUserRequest.class);
		/* reflect */typeRegistry.put(0x48, UserPreferenceUpdateRequest.class);
		/* reflect */typeRegistry.put(0x49, InvitationCodeVerifyRequest.class);
		/* reflect */typeRegistry.put(0x4A, InvitationCodeVerifyResponse.class);
		/* reflect */typeRegistry.put(0x4B, FeedbackRequest.class);
		/* reflect */typeRegistry.put(0x4C, FeedbackResponse.class);
		/* reflect */typeRegistry.put(0x4D, VersionCheckRequest.class);
		/* reflect */typeRegistry.put(0x4E, VersionCheckResponse.class);
		/* reflect */typeRegistry.put(0x4F, DeleteActivityRequest.class);
		/* reflect */typeRegistry.put(0x50, DeleteActivityResponse.class);
		/* reflect */typeRegistry.put(0x51, KickedOutNotifyMessage.class);
		/* reflect */typeRegistry.put(0x52, ClearPushBadgeRequest.class);
		/* reflect */typeRegistry.put(0x53, ClearPushBadgeResponse.class);
		/* reflect */typeRegistry.put(0x54, PostTimeLinePhotosRequest.class);
		/* reflect */typeRegistry.put(0x55, TeletoriumExpressesRequest.class);
		/* reflect */typeRegistry.put(0x56, TeletoriumExpressesResponse.class);
		/* reflect */typeRegistry.put(0x57, TimeLineChatRequest.class);
		/* reflect */typeRegistry.put(0x58, TimeLineChatResponse.class);
		/* reflect */typeRegistry.put(0x59, TimeLineChatRevokeRequest.class);
		/* reflect */typeRegistry.put(0x5A, TimeLineRevokeRequest.class);
		/* reflect */typeRegistry.put(0x5B, TimeLineRevokeResponse.class);
		/* reflect */typeRegistry.put(0x5C, RunningFriendNumRequest.class);
		/* reflect */typeRegistry.put(0x5D, RunningFriendNumResponse.class);
		/* reflect */typeRegistry.put(0x5E, RunningFriendListRequest.class);
		/* reflect */typeRegistry.put(0x5F, RunningFriendListResponse.class);
		/* reflect */typeRegistry.put(0x60, EnterTimeLineRequest.class);
		/* reflect */typeRegistry.put(0x61, EnterTimeLineResponse.class);
		/* reflect */typeRegistry.put(0x62, SystemPreferenceMessage.class);
		/* reflect */typeRegistry.put(0x63, TeletoriumStatisticRequest.class);
		/* reflect */typeRegistry
				.put(0x64, TeletoriumStatisticResponse.class);
		/* reflect */typeRegistry.put(0x65, UpdateActivityRequest.class);
		/* reflect */typeRegistry.put(0x66, UpdateActivityResponse.class);
		/* reflect */typeRegistry.put(0x67, LiveContentSyncMessage.class);
		/* reflect */typeRegistry.put(0x68, ExitTeletoriumRequest.class);
		/* reflect */typeRegistry.put(0x69, RecommendFriendListRequest.class);
		/* reflect */typeRegistry
				.put(0x6A, RecommendFriendListResponse.class);
		/* reflect */typeRegistry.put(0x6B, LoginLogReportRequest.class);
		/* reflect */typeRegistry
				.put(0x6C, NotLoginLogReportRequest.class);
		/* reflect */typeRegistry.put(0x6D, CoopenAdvertisingRequest.class);
		/* reflect */typeRegistry
				.put(0x6E, CoopenAdvertisingResponse.class);
		/* reflect */typeRegistry.put(0x6F, LoginEntranceRequest.class);
		/* reflect */typeRegistry
				.put(0x70, LoginEntranceResponse.class);
		/* reflect */typeRegistry.put(0x71,
				GenerateTrainingProgramRequest.class);
		/* reflect */typeRegistry.put(0x72,
				GenerateTrainingProgramResponse.class);
		/* reflect */typeRegistry.put(0x73, TrainingPlanDetailsRequest.class);
		/* reflect */typeRegistry.put(0x74,
				TrainingPlanDetailsResponse.class);
		/* reflect */typeRegistry.put(0x75,
				TrainingProgramListRequest.class);
		/* reflect */typeRegistry.put(0x76,
				TrainingProgramListResponse.class);
		/* reflect */typeRegistry.put(0x79, AddWeightRequest.class);
		/* reflect */typeRegistry.put(0x7A, WeightListRequest.class);
		/* reflect */typeRegistry.put(0x7B, WeightListResponse.class);
		/* reflect */typeRegistry.put(0x7D,
				ViewTrainProgramRequest.class);
		/* reflect */typeRegistry.put(0x7E,
				ViewTrainProgramResponse.class);
		/* reflect */typeRegistry.put(0x7F,
				EndTrainProgramRequest.class);
		/* reflect */typeRegistry.put(0x80,
				EndTrainProgramResponse.class);
		/* reflect */typeRegistry.put(0x81,
				DelTrainProgramRequest.class);
		/* reflect */typeRegistry.put(0x82,
				DelTrainProgramResponse.class);
		/* reflect */typeRegistry.put(0x83,
				JoinTrainProgramListRequest.class);
		/* reflect */typeRegistry.put(0x84,
				JoinTrainProgramListResponse.class);
		/* reflect */typeRegistry.put(0x85,
				TrainSuccResultRequest.class);
		/* reflect */typeRegistry.put(0x86,
				TrainSuccResultResponse.class);
		/* reflect */typeRegistry.put(0x87, ActivityBestRequest.class);
		/* reflect */typeRegistry.put(0x88, ActivityBestResponse.class);
		/* reflect */typeRegistry.put(0x89, MedalNotifyMessage.class);
		/* reflect */typeRegistry.put(0x8A, MedalListRequest.class);
		/* reflect */typeRegistry.put(0x8B, MedalListResponse.class);
		/* reflect */typeRegistry.put(0x8C,
				MedalViewNoticeRequest.class);
		/* reflect */typeRegistry.put(0x8D, TrainDaysRequest.class);
		/* reflect */typeRegistry.put(0x8E, TrainDaysResponse.class);
		/* reflect */typeRegistry.put(0x8F, UnBindIdentityRequest.class);
		/* reflect */typeRegistry.put(0x90, UnBindIdentityResponse.class);
		/* reflect */typeRegistry.put(0x91, BindIdentityListRequest.class);
		/* reflect */typeRegistry
				.put(0x92, BindIdentityListResponse.class);
		/* reflect */typeRegistry
				.put(0x93, AppleMusicRecommendAlbumListRequest.class);
		/* reflect */typeRegistry.put(0x94,
				AppleMusicRecommendAlbumListResponse.class);
		/* reflect */typeRegistry.put(0x95,
				UpdateRuningPlayingMusictRequest.class);
		/* reflect */typeRegistry.put(0x96,
				EnterpriseUserVerifyRequest.class);
		/* reflect */typeRegistry.put(0x97,
				EnterpriseUserVerifyResponse.class);
		/* reflect */typeRegistry.put(0x98, EnterpriseUserAuthRequest.class);
		/* reflect */typeRegistry.put(0x99,
				EnterpriseUserAuthResponse.class);
		/* reflect */typeRegistry.put(0x9A, WalkUploadeRequest.class);
		/* reflect */typeRegistry.put(0x9B, WalkUploadeResponse.class);

		/* reflect */typeRegistry.put(0x9C, StatisticRequest.class);
		/* reflect */typeRegistry.put(0x9D, StatisticResponseMessage.class);
		/* reflect */typeRegistry.put(0x9E,
				MedalStatisticRequest.class);
		/* reflect */typeRegistry.put(0x9F,
				MedalStatisticResponse.class);

		/* reflect */typeRegistry.put(0xA0, BannerRequest.class);
		/* reflect */typeRegistry.put(0xA1, BannerResponse.class);
		/* reflect */typeRegistry.put(0xA2,
				EnterpriseUserMultipleAuthRequest.class);
		/* reflect */typeRegistry
				.put(0xA3,AuthVeriCodeMessage.class);
				/* reflect */typeRegistry
				.put(0xA4,AuthVeriCodeResponse.class);

		/* reflect */typeRegistry.put(0xA5, UserInfoNotifyMessage.class);
		// Each key must match the code that the class's own encode writes. For the shown classes
		// it also equals getType, for example 0x40 for MonthsActivityListRequest. A mismatch would
		// make parse build a different class for that packet.
		typeRegistry.put(0xA6, WatchLoginTokenRequest.class);
		typeRegistry.put(0xA7, WatchLoginTokenResponse.class);
		typeRegistry.put(0xA8, WatchLoginConfirmRequest.class);
		typeRegistry.put(0xA9, WatchLoginConfirmResponse.class);
		/* reflect */typeRegistry.put(0xAA, TsingHuaEmailValidateRequest.class);
		/* reflect */typeRegistry.put(0xAB, TsingHuaEmailValidateResponse.class);
		/* reflect */typeRegistry.put(0xAC, LivingBannerRequest.class);
		/* reflect */typeRegistry.put(0xAD, LivingBannerResponse.class);
		// Entries need not be in numeric order, since lookup goes by key alone; above, 0x2F and
		// 0x30 are placed before 0x15.
		typeRegistry.put(0xAE,LivingUserEnterpriseInfoRequest.class);
		typeRegistry.put(0xAF,LivingUserEnterpriseInfoResponse.class);
		typeRegistry.put(0xB0, EnterpriseRepairPasswordRequest.class);
		typeRegistry.put(0xB1,EnterpriseRepairPasswordResponse.class);
		typeRegistry.put(0xB2, EnterpriseGetRetrievePasswordWayRequest.class);
		typeRegistry.put(0xB3, EnterpriseGetRetrievePasswordWayResponse.class);
		typeRegistry.put(0xB4, EnterpriseConfirmRetrievePasswordRequest.class);
		typeRegistry.put(0xB5, EnterpriseConfirmRetrievePasswordResponse.class);
		// These entries follow the same pattern: one code per class, read by the same lookup in
		// parse.
		typeRegistry.put(0xB6, GetNotifyMessagedRequest.class);
		typeRegistry.put(0xB7, GetNotifyMessagedResponse.class);
		typeRegistry.put(0xB8, ConfirmNotifyRequest.class);
		typeRegistry.put(0xB9, UserNotifyMsgMessage.class);
	}

	/**
	 * payload holds the packet starting at offset. length covers the whole packet including the
	 * 8-byte header, so the body is length - 8 bytes starting at offset + 8. The length word
	 * inside the header is not read here; the caller's length is used instead.
	 */
	public static Message2 parse(byte[] payload, int offset, int length) {
		Message2 msg;
		int msgType = ByteBuffer2.readIntAt(payload, offset);
		// The sign bit is the compression flag that encode sets. For example, 0x80000040 means a
		// deflated body of type 0x40, and the mask restores 0x40 before the lookup.
		boolean compressed = (msgType & 0x80000000) != 0;
		if (compressed) {
			msgType &= 0x7FFFFFFF;
		}

		// An unknown code throws here, outside the try, so no instance is created and
		// rethrowUnchecked is not involved.
		Class<? extends Message2> c = typeRegistry.get(msgType);
		if (c == null) {
			throw new RuntimeException("unknown message type: " + msgType);
		}

		try {
			// Only the no-argument constructor runs, so generateId is not called. msgId and
			// timestamp come from the body's trailer once parseBody reads it.
			msg = c.newInstance();
			// packetLength is the size on the wire including the header, even when the body
			// inflates to more bytes.
			msg.packetLength = length;
			// receiveTime is taken before the body is parsed, so parsing time is not included in
			// it.
			msg.receiveTime = TimeHelper.currentMillis();
			if (compressed) {
				// Inflates the length - 8 bytes after the header into memory. close finishes the
				// inflater so all output is in buffer before toByteArray.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				InflaterOutputStream cin = new InflaterOutputStream(buffer);
				cin.write(payload, offset + 8, length - 8);
				cin.flush();
				cin.close();
				byte[] data = buffer.toByteArray();
				// The parser sees an array holding only the inflated body, so remain is the
				// inflated size and not length - 8. For example, 20 deflated bytes that inflate to
				// 48 give remain 48.
				msg.parseBody(new ByteBuffer2(data), data.length);
			} else {
				// Uncompressed bodies are parsed in place. The reader wraps the whole payload and
				// starts 8 bytes past offset, skipping the type and length words, with remain =
				// length - 8.
				ByteBuffer2 in = new ByteBuffer2(payload);
				in.position = offset + 8;
				msg.parseBody(in, length - 8);
			}
			return msg;
		} catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
	}

	// rethrows checked exceptions unchanged without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			Throwable thrown) throws T {
		// The cast is unchecked and erased, so it cannot fail and the original object is thrown. T
		// is inferred as RuntimeException at the call site, so callers declare nothing. The
		// RuntimeException return type lets a caller write throw rethrowUnchecked(e) to end a
		// branch, although the method never returns.
		throw (T) thrown;
	}
}
