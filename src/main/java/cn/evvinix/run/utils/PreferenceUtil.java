/*
 * Stores app settings and cached objects on the device, using two Android SharedPreferences files
 * and a directory of .bat files. Typed put/get helpers read and write primitive values in the
 * shared "preference" file; reads never throw and fall back to a default. A second file, whose
 * name is prefixed by MyApplication.getSyncedAtUnused(), holds per-user strings keyed by user id.
 * Login messages and user info are written as raw bytes, and third-party user info by Java
 * serialization, on RxJava's io scheduler; they are read back synchronously through getInputStream
 * or deSerializeFile. Many key names carry a numeric prefix that initUserRelatedKeys rewrites, so
 * callers must read those static fields at the moment they use them.
 */
package cn.evvinix.run.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.message.LoginResponseMessage;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.MessageFactory;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.thirdsocial.QqHelper;
import cn.evvinix.run.thirdsocial.UserInfo;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Locale;

/**
 * Holds only static state and static helpers; there are no instances and no constructor logic.
 */
public class PreferenceUtil {
    /**
     * Opened lazily by getDefaultPreferences and then kept for the rest of the process. Every
     * typed getter, setter, hasKey and removeKey goes through this one object.
     */
    private static SharedPreferences defaultPreferences;
    /**
     * Per-user file opened by getUserPreferences. Its name is fixed when it is first opened, so a
     * later change in what getSyncedAtUnused returns does not switch to another file.
     */
    private static SharedPreferences userPreferences;

    /**
     * Keys built with a %d prefix take their number from MyApplication.getSyncedAtUnused() when
     * the class loads; for a value of 7 this gives "7_KEY_MEDAL_TS_LOCAL". The fields are not
     * final and may be reassigned, so code that copies the string early can end up using an older
     * prefix.
     */
    public static String medalTsLocalKey = String.format(Locale.getDefault(), "%d_KEY_MEDAL_TS_LOCAL", MyApplication.getSyncedAtUnused());
    public static  String medalTsServerKey = String.format(Locale.getDefault(),"%d_KEY_MEDAL_TS_SERVER",MyApplication.getSyncedAtUnused());
    public static String trainingMsgCountKey = String.format(Locale.getDefault(),"%d_KEY_TRAINING_MSG_COUNT", MyApplication.getSyncedAtUnused());
    public static String weightSyncTimeKey = String.format(Locale.getDefault(), "%d_KEY_WEIGHT_SYNC_TIME", MyApplication.getSyncedAtUnused());
    public static String currentTrainingProgramIdKey = String.format(Locale.getDefault(),"%d_KEY_CURRENT_TRAINING_PROGRAM_ID", MyApplication.getSyncedAtUnused());
    public static  String encryptedLiveIdKey = String.format(Locale.getDefault(),"%d_KEY_ENCRYPTED_LIVE_ID", MyApplication.getSyncedAtUnused());
    /**
     * Keys without a numeric prefix name one entry for the whole device, and nothing in this class
     * reassigns them.
     */
    public static String isFirstOpenKey = "KEY_IS_FIRST_OPEN";
    public static String isTestKey = "KEY_IS_TEST";
    /**
     * markLoggedOut sets this entry to false, and clearAll calls markLoggedOut, so it is cleared
     * on logout.
     */
    public static String isLoginStateValidKey = "KEY_IS_LOGIN_STATE_VALID";
    public static String isSchoolFirstLoginKey = "KEY_IS_TSINGHUA_FIRST_LOGIN";
    /**
     * initUserRelatedKeys later replaces this prefix, and those of the keys below, with the user
     * id.
     */
    public static String waitingForSetNewUserInfoKey = String.format( Locale.getDefault(), "%d_KEY_WAITING_FOR_SET_NEW_USER_INFO" , MyApplication.getSyncedAtUnused());

    public static String activityTsServerKey = String.format(Locale.getDefault(), "%d_KEY_ACTIVITY_TS_SERVER", MyApplication.getSyncedAtUnused());
    public static  String activityTsLocalKey = String.format(Locale.getDefault(),"%d_KEY_ACTIVITY_TS_LOCAL",MyApplication.getSyncedAtUnused());
    public static  String contactVersionServerKey = String.format(Locale.getDefault(),"%d_KEY_CONTACT_VERSION_SERVIER",MyApplication.getSyncedAtUnused());
    public static  String contactVersionLocalKey = String.format(Locale.getDefault(),"%d_KEY_CONTACT_VERSION_LOCAL",MyApplication.getSyncedAtUnused());
    public static  String friendsIdKey = String.format(Locale.getDefault(),"%d_KEY_FRIENDS_ID", MyApplication.getSyncedAtUnused());
    public static  String lastLeaveTimelineTimeKey = String.format(Locale.getDefault(),"%d_KEY_LAST_LEAVE_TIMELINE_TIME", MyApplication.getSyncedAtUnused());
    public static  String activityIdKey = String.format(Locale.getDefault(),"%d_KEY_ACTIVITY_ID", MyApplication.getSyncedAtUnused());
    public static  String liveIdKey = String.format(Locale.getDefault(),"%d_KEY_LIVE_ID", MyApplication.getSyncedAtUnused());
    public static  String uncompleteActivityLatestMsgTimestampKey = String.format(Locale.getDefault(),"%d_KEY_UNCOMPLETE_ACTIVITY_LATEST_MSG_TIMESTAMP", MyApplication.getSyncedAtUnused());
    public static  String uncompleteActivityEmotionTsKey = String.format(Locale.getDefault(),"%d_KEY_UNCOMPLETE_ACTIVITY_EMOTION_TS", MyApplication.getSyncedAtUnused());
    public static  String uncompleteActivityCommentTsKey = String.format(Locale.getDefault(),"%d_KEY_UNCOMPLETE_ACTIVITY_COMMENT_TS", MyApplication.getSyncedAtUnused());
    public static  String uncompleteActivityCommentNumKey = String.format(Locale.getDefault(),"%d_KEY_UNCOMPLETE_ACTIVITY_COMMENT_NUM", MyApplication.getSyncedAtUnused());
    public static  String uncompleteActivityHeartrateNumKey = String.format(Locale.getDefault(),"%d_KEY_UNCOMPLETE_ACTIVITY_HEARTRATE_POINT_NUM", MyApplication.getSyncedAtUnused());
    public static  String uncompleteActivityStepNumKey = String.format(Locale.getDefault(),"%d_KEY_UNCOMPLETE_ACTIVITY_STEP_POINT_NUM", MyApplication.getSyncedAtUnused());


    public static  String timelineNewInfoCountKey = String.format(Locale.getDefault(), "%d_KEY_TIMELINE_NEW_INFO_COUNT", MyApplication.getSyncedAtUnused());
    public static String timelineRelevantMsgCountKey = String.format(Locale.getDefault(), "%d_KEY_TIMELINE_RELEVANT_MSG_COUNT", MyApplication.getSyncedAtUnused());
    public static String contactNewMsgCountKey = String.format(Locale.getDefault(), "%d_KEY_CONTACT_NEW_MSG_COUNT", MyApplication.getSyncedAtUnused());
    public static  String timelineRelevantMsgTsKey = String.format(Locale.getDefault(), "%d_KEY_TIMELINE_RELEVANT_MSG_TS", MyApplication.getSyncedAtUnused());
    public static  String timelineRelevantMsgTsServerKey = String.format(Locale.getDefault(),"%d_KEY_TIMELINE_RELEVANT_MSG_TS_SERVER",MyApplication.getSyncedAtUnused());
    public static  String timelineRelevantMsgFromAvatarKey = String.format(Locale.getDefault(),"%d_KEY_TIMELINE_RELEVANT_MSG_FROM_AVATAR",MyApplication.getSyncedAtUnused());

    public static String protentialFriendVersionServerKey = String.format(Locale.getDefault(),"%d_KEY_CONTACT_PROTENTICAL_FRIEND_VERSION_SERVER", MyApplication.getSyncedAtUnused());
    public static  String protentialFriendVersionLocalKey = String.format(Locale.getDefault(),"%d_KEY_CONTACT_PROTENTICAL_FRIEND_VERSION_LOCAL" , MyApplication.getSyncedAtUnused());
    public static  String newRelationFriendCountKey = String.format( Locale.getDefault(), "%d_KEY_CONTACT_NEW_RELATION_FRIEND_COUNT", MyApplication.getSyncedAtUnused());
    public static  String newPotentialFriendCountKey = String.format(Locale.getDefault(), "%d_KEY_CONTACT_NEW_POTENTIAL_FRIEND_COUNT", MyApplication.getSyncedAtUnused());
    public static  String recommendUsersCacheTimestampKey = String.format( Locale.getDefault(), "%d_KEY_CONTACT_RECOMMEND_USERS_CACHE_TIMESTAMP", MyApplication.getSyncedAtUnused());
    public static  String recommendUsersItemClickedTimestampKey = String.format( Locale.getDefault(), "%d_KEY_CONTACT_RECOMMEND_USERS_ITEM_CLICKED_TIMESTAMP", MyApplication.getSyncedAtUnused());
    public static  String isContactSyncedKey = String.format(Locale.getDefault(), "%d_KEY_IS_CONTACT_SYNCED" , MyApplication.getSyncedAtUnused());
    /**
     * Uses the same pattern and argument as isContactSyncedKey, both here and in
     * initUserRelatedKeys, so the two fields always hold the same string and name one stored
     * entry.
     */
    public static  String isContactSyncedKey2 = String.format(Locale.getDefault(),"%d_KEY_IS_CONTACT_SYNCED",MyApplication.getSyncedAtUnused());
    public static  String platformKey = "KEY_PLATFORM";
    public static String isOldActivityDetailCacheDeletedKey = "KEY_IS_OLD_ACTIVITY_DETAIL_CACHE_DELETED";
    public static String isFirstSetLivingVisibilityKey = "KEY_IS_FIRST_SET_LIVING_VISIBILITY";
    public static String isLivingPrivateKey = String.format(Locale.getDefault(), "%d_KEY_IS_LIVING_PRIVATE",MyApplication.getSyncedAtUnused());
    public static  String receiveMsgWhenRunningKey = String.format(Locale.getDefault(),"%d_KEY_RECEIVE_MSG_WHEN_RUNING",MyApplication.getSyncedAtUnused());
    public static String isFirstSetRunMapVisibilityKey = "KEY_IS_FIRST_SET_RUN_MAP_VISIBILITY";


    //是否对系统发送强制更新
    public static String isForceUpdateKey = "KEY_IS_FORCE_UPDATE";
    public static  String activityCountKey = String.format(Locale.getDefault(), "%d_KEY_ACTIVITY_COUNT",MyApplication.getSyncedAtUnused());


    //splash页广告拉取时间
    public static  String splashAdsLastUpdateTimeKey = "key_splash_ads_last_update_time_2";

    //计数已获得的勋章
    public static String obtainedMedalCountKey = String.format(Locale.getDefault(), "%d_KEY_OBTAINED_MEDAL_COUNT", MyApplication.getSyncedAtUnused());
    public static String toDoExpiredExerciseKey = String.format(Locale.getDefault(), "%d_KEY_TO_DO_EXPIRED_EXERCISE",MyApplication.getSyncedAtUnused());
    public static String trainingProgramStateKey = String.format(Locale.getDefault(), "%d_KEY_TRAINING_PROGRAM_STATE", MyApplication.getSyncedAtUnused());
    public static  String showFirstEmotionTipKey = "KEY_SHOW_FIRST_EMOTION_TIP";
    public static  String showFirstWarmupTipKey = "KEY_SHOW_FIRST_WARMUP_TIP";
    //启动、登录与主界面
    public static final String KEY_TEMP_FLAG = "KEY_TEMP_FLAG";
    public static final String KEY_SHOW_LOGIN_SUCCESS_DIALOG = "KEY_SHOW_LOGIN_SUCCESS_DIALOG";
    public static final String SHANGHAI_BRANCH_COMPANY = "SHANGHAI_BRANCH_COMPANY";
    //网络核心：MyApplication 的会话缓存与 RunRecordService
    public static final String KEY_USER_ID = "KEY_USER_ID";
    public static final String KEY_STORED_LIVING_ID = "KEY_STORED_LIVING_ID";
    public static final String KEY_UNREAD_MESSAGE_COUNT = "KEY_UNREAD_MESSAGE_COUNT";
    public static final String KEY_UNREAD_NOTICE_COUNT = "KEY_UNREAD_NOTICE_COUNT";
    public static final String KEY_PENDING_FRIEND_REQUEST_COUNT = "KEY_PENDING_FRIEND_REQUEST_COUNT";
    public static final String KEY_PENDING_INVITE_COUNT = "KEY_PENDING_INVITE_COUNT";
    public static final String KEY_LAST_UPDATE_TIME = "KEY_LAST_UPDATE_TIME";
    public static final String KEY_LOCAL_TIMESTAMP = "KEY_LOCAL_TIMESTAMP";
    public static final String KEY_SERVER_TIME = "KEY_SERVER_TIME";
    public static final String KEY_SYNCED_AT = "KEY_SYNCED_AT";
    public static final String KEY_LAST_TICK_TIME = "KEY_LAST_TICK_TIME";
    //跑步、记录与直播
    public static final String KEY_ACTIVITY_COUNT = "KEY_ACTIVITY_COUNT";
    public static final String KEY_COMMENT_TS = "KEY_COMMENT_TS";
    public static final String KEY_EMOTION_TS = "KEY_EMOTION_TS";
    public static final String KEY_FIRST_RUN = "KEY_FIRST_RUN";
    public static final String KEY_HEARTRATE_POINT_NUM = "KEY_HEARTRATE_POINT_NUM";
    public static final String KEY_HIDE_RUN_TRACK = "KEY_HIDE_RUN_TRACK";
    public static final String KEY_LAST_ACTIVITY_ID = "KEY_LAST_ACTIVITY_ID";
    public static final String KEY_LAST_POST_TIME = "KEY_LAST_POST_TIME";
    public static final String KEY_LIVING_MAP_VISIBLE = "KEY_LIVING_MAP_VISIBLE";
    public static final String KEY_LIVING_TIP = "KEY_LIVING_TIP";
    public static final String KEY_MSG_NUM = "KEY_MSG_NUM";
    public static final String KEY_RECEIVE_LIVE_EMOTIONS = "KEY_RECEIVE_LIVE_EMOTIONS";
    public static final String KEY_RECOVER_EVENT_VALUE = "KEY_RECOVER_EVENT_VALUE";
    public static final String KEY_SHOW_HIDE_TRACK_TIP = "KEY_SHOW_HIDE_TRACK_TIP";
    public static final String KEY_SHOW_MAP_VISIBILITY_TIP = "KEY_SHOW_MAP_VISIBILITY_TIP";
    public static final String KEY_SHOW_VOICE_DIALOG = "KEY_SHOW_VOICE_DIALOG";
    public static final String KEY_STEP_POINT_NUM = "KEY_STEP_POINT_NUM";
    public static final String KEY_START_ACTIVITY_FLAG = "KEY_START_ACTIVITY_FLAG";
    public static final String KEY_MAP_VISIBILITY = "KEY_MAP_VISIBILITY";

    /**
     * If the read throws, for example with SharedPreferences' ClassCastException when the key
     * holds another type, the error is logged and defaultValue is returned. Every read is logged
     * with its key and result.
     */
    public static float getFloat(String key, float defaultValue) {
        float value = defaultValue;
        try {
            value = getDefaultPreferences().getFloat(key, defaultValue);
        } catch (Exception e) {
        	LogUtil2.error("PreferenceUtil", "error", e);
        }

        LogUtil2.debug("PreferenceUtil", "[key] = " + key + "[value] = " + value);
        return value;
    }

    /**
     * Works like getLong(key, 0L), except that it logs both errors and the value read. A missing
     * key gives 0.
     */
    public static long getLong(String key) {
        long value = 0L;
        try {
            value = getDefaultPreferences().getLong(key, 0L);
        } catch (Exception e) {
        	LogUtil2.error("PreferenceUtil", "error", e);
        }

        LogUtil2.debug("PreferenceUtil", "[key] = " + key + " [value] = " + value);
        return value;
    }

    /**
     * Looks for the file named after the class's simple name, e.g. LoginResponseMessage.bat, and
     * lets MessageFactory build the message from all its bytes. Returns null when the file is
     * missing or its bytes cannot be read. A parse error is logged and also gives null. Callers
     * cast the result, so the file has to hold the type they asked for.
     */
    public static Message2 getMessage(Class<? extends Message2> cls) {
    	if (LogUtil2.isDebugEnabled()) {
    		LogUtil2.debug("PreferenceUtil", "[getMessage file name] = " + cls.getSimpleName());
    	}
    	Message2 obj = null;
    	// This call is outside the try below, so any exception from it other than the IOException
    	// handled inside reaches the caller of getMessage.
    	byte[] remoteBytes = readMessageBytes(cls.getSimpleName());
		if (remoteBytes != null) {
	        try {
				// Parses the whole array, from offset 0 to its length, as one message.
				obj = MessageFactory.parse(remoteBytes, 0, remoteBytes.length);
			} catch (Throwable throwable) {
				if (LogUtil2.isErrorEnabled()) {
					LogUtil2.error("PreferenceUtil", "getLoginInfo error", throwable);
				}
			}

		}

        return obj;
    }

    /**
     * Reads a single Java-serialized object from the file. Returns null when the file does not
     * exist, or when opening, reading or class resolution throws. The finally block closes both
     * streams, the object stream first because it wraps fis.
     */
    public static Serializable deSerializeFile(File file) {
        Serializable obj = null;
        ObjectInputStream objStream = null;
        FileInputStream fis = null;
        try {
        	if (LogUtil2.isDebugEnabled()) {
        		LogUtil2.debug("PreferenceUtil", "[finish deSerializableObject] = " + file.getAbsolutePath());
        	}
            // Returning here still runs the finally block, which skips both streams because they
            // are still null.
            if (!file.exists()) {
            	LogUtil2.debug("PreferenceUtil", "file not exists");
                return obj;
            }
            fis = new FileInputStream(file);
            objStream = new ObjectInputStream(fis);
            obj = (Serializable) objStream.readObject();
        } catch (Exception e) {
        	LogUtil2.error("PreferenceUtil", "deSerializeObject error", e);
            obj = null;
        } finally {
            try {
                if (objStream != null) {
                    objStream.close();
                }

                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
        }
        return obj;
    }

    /**
     * Gives most per-user key fields a prefix made from userId; for userId 42, activityTsServerKey
     * becomes "42_KEY_ACTIVITY_TS_SERVER". Call this before reading or writing these keys for a
     * newly logged-in user, or values land under the previous prefix. %d is formatted with the
     * default Locale's digits, so writes and reads must run under the same locale for the strings
     * to match.
     */
    public static void initUserRelatedKeys(long userId) {
    	LogUtil2.debug("PreferenceUtil", "[initUserRelatedKey] =" + userId);
        // Only fields assigned in this method change; the final constants and the unprefixed
        // device-wide keys keep their values.
        waitingForSetNewUserInfoKey = String.format( Locale.getDefault(), "%d_KEY_WAITING_FOR_SET_NEW_USER_INFO" , userId);
        activityTsServerKey = String.format(Locale.getDefault(), "%d_KEY_ACTIVITY_TS_SERVER", userId);
        activityTsLocalKey = String.format(Locale.getDefault(),"%d_KEY_ACTIVITY_TS_LOCAL",userId);
        contactVersionServerKey = String.format(Locale.getDefault(),"%d_KEY_CONTACT_VERSION_SERVIER",userId);
        contactVersionLocalKey = String.format(Locale.getDefault(),"%d_KEY_CONTACT_VERSION_LOCAL",userId);
        friendsIdKey = String.format(Locale.getDefault(),"%d_KEY_FRIENDS_ID", userId);
        lastLeaveTimelineTimeKey = String.format(Locale.getDefault(),"%d_KEY_LAST_LEAVE_TIMELINE_TIME", userId);
        activityIdKey = String.format(Locale.getDefault(),"%d_KEY_ACTIVITY_ID", userId);
        liveIdKey = String.format(Locale.getDefault(),"%d_KEY_LIVE_ID", userId);
        encryptedLiveIdKey = String.format(Locale.getDefault(),"%d_KEY_ENCRYPTED_LIVE_ID", MyApplication.getSyncedAtUnused());
        uncompleteActivityLatestMsgTimestampKey = String.format(Locale.getDefault(),"%d_KEY_UNCOMPLETE_ACTIVITY_LATEST_MSG_TIMESTAMP", userId);
        uncompleteActivityEmotionTsKey = String.format(Locale.getDefault(),"%d_KEY_UNCOMPLETE_ACTIVITY_EMOTION_TS", userId);
        uncompleteActivityCommentTsKey = String.format(Locale.getDefault(),"%d_KEY_UNCOMPLETE_ACTIVITY_COMMENT_TS", userId);
        uncompleteActivityCommentNumKey = String.format(Locale.getDefault(),"%d_KEY_UNCOMPLETE_ACTIVITY_COMMENT_NUM", userId);
        uncompleteActivityHeartrateNumKey = String.format(Locale.getDefault(),"%d_KEY_UNCOMPLETE_ACTIVITY_HEARTRATE_POINT_NUM", userId);
        uncompleteActivityStepNumKey = String.format(Locale.getDefault(),"%d_KEY_UNCOMPLETE_ACTIVITY_STEP_POINT_NUM", userId);

        timelineNewInfoCountKey = String.format(Locale.getDefault(), "%d_KEY_TIMELINE_NEW_INFO_COUNT", userId);
        timelineRelevantMsgCountKey = String.format(Locale.getDefault(), "%d_KEY_TIMELINE_RELEVANT_MSG_COUNT", userId);
        contactNewMsgCountKey = String.format(Locale.getDefault(), "%d_KEY_CONTACT_NEW_MSG_COUNT", userId);
        timelineRelevantMsgTsKey = String.format(Locale.getDefault(), "%d_KEY_TIMELINE_RELEVANT_MSG_TS", userId);
        timelineRelevantMsgTsServerKey = String.format(Locale.getDefault(),"%d_KEY_TIMELINE_RELEVANT_MSG_TS_SERVER",userId);
        timelineRelevantMsgFromAvatarKey = String.format(Locale.getDefault(),"%d_KEY_TIMELINE_RELEVANT_MSG_FROM_AVATAR",userId);

        protentialFriendVersionServerKey = String.format(Locale.getDefault(), "%d_KEY_CONTACT_PROTENTICAL_FRIEND_VERSION_SERVER", userId );
        protentialFriendVersionLocalKey = String.format(Locale.getDefault(), "%d_KEY_CONTACT_PROTENTICAL_FRIEND_VERSION_LOCAL" ,userId );
        newRelationFriendCountKey = String.format(  Locale.getDefault(), "%d_KEY_CONTACT_NEW_RELATION_FRIEND_COUNT" ,userId );
        newPotentialFriendCountKey = String.format( Locale.getDefault(), "%d_KEY_CONTACT_NEW_POTENTIAL_FRIEND_COUNT" ,userId );
        recommendUsersCacheTimestampKey = String.format( Locale.getDefault(), "%d_KEY_CONTACT_RECOMMEND_USERS_CACHE_TIMESTAMP", userId);
        recommendUsersItemClickedTimestampKey = String.format( Locale.getDefault(), "%d_KEY_CONTACT_RECOMMEND_USERS_ITEM_CLICKED_TIMESTAMP", userId);
        isContactSyncedKey = String.format( Locale.getDefault(), "%d_KEY_IS_CONTACT_SYNCED" ,userId );
        isContactSyncedKey2 = String.format(Locale.getDefault(), "%d_KEY_IS_CONTACT_SYNCED", userId);

        isLivingPrivateKey = String.format(Locale.getDefault(), "%d_KEY_IS_LIVING_PRIVATE" ,userId);
        receiveMsgWhenRunningKey = String.format(Locale.getDefault(), "%d_KEY_RECEIVE_MSG_WHEN_RUNING",userId);
        activityCountKey = String.format(Locale.getDefault(), "%d_KEY_ACTIVITY_COUNT" , userId);

        currentTrainingProgramIdKey = String.format(Locale.getDefault(), "%d_KEY_CURRENT_TRAINING_PROGRAM_ID", userId);
        weightSyncTimeKey = String.format(Locale.getDefault(), "%d_KEY_WEIGHT_SYNC_TIME" , userId);
        trainingMsgCountKey = String.format(Locale.getDefault(), "%d_KEY_TRAINING_MSG_COUNT" , userId);

        medalTsLocalKey = String.format(Locale.getDefault(), "%d_KEY_MEDAL_TS_LOCAL" ,MyApplication.getSyncedAtUnused());
        medalTsServerKey = String.format(Locale.getDefault(), "%d_KEY_MEDAL_TS_SERVER" , MyApplication.getSyncedAtUnused());
        obtainedMedalCountKey = String.format(Locale.getDefault(), "%d_KEY_OBTAINED_MEDAL_COUNT" , MyApplication.getSyncedAtUnused());

        toDoExpiredExerciseKey = String.format(Locale.getDefault(), "%d_KEY_TO_DO_EXPIRED_EXERCISE" , MyApplication.getSyncedAtUnused());


    }

    /**
     * Stores value in the per-user file under the user id as a decimal string, e.g. key "42".
     * apply() updates the in-memory map at once and writes to disk in the background.
     */
    public static void putUserString(long userId, String value) {
        getUserPreferences().edit().putString(String.valueOf(userId), value).apply();
    }

    /**
     * Goes through saveMessage to LoginResponseMessage.bat, so the write finishes on a background
     * thread after this returns.
     */
    public static void saveLoginInfo(LoginResponseMessage msg) {
        LogUtil2.debug("PreferenceUtil", "saveLoginInfo");
        saveMessage(msg);
    }

    /**
     * Serializes msg and writes the bytes to <simple class name>.bat on an io thread. The call
     * returns before the write ends, so a getMessage made right after it may still see the old
     * file. Any failure is printed and dropped, and the stream is closed in finally. subscribe()
     * is given no handlers, so onNext and onCompleted only end the stream.
     */
    public static void saveMessage( final Message2 msg ) {
        Observable.create( new Observable.OnSubscribe<Object>() {

            @Override
            public void call( Subscriber<? super Object> subscriber ) {
                OutputStream os = null;
                try {
                	byte[] bytes = msg.serialize();
                	if (bytes != null && LogUtil2.isDebugEnabled()) {
                		LogUtil2.debug("PreferenceUtil", "[byte length] = " + bytes.length);
                	}
            		// Opening the file truncates what was there before. If serialize returned
            		// null, write then throws a NullPointerException that the catch absorbs, and
            		// the file is left empty.
            		os = getOutputStream(msg.getClass().getSimpleName());
            		if (os != null) {
            			os.write(bytes);
            		}
                }
                catch (Throwable throwable) {
                	throwable.printStackTrace();
    			}
                finally {
                	if (os != null) {
                		try {
                			os.close();
						} catch (IOException e) {
						}
                	}
                }


                // Signalled after the finally block, so the file is already closed when the stream
                // completes.
                subscriber.onNext( 0 );
                subscriber.onCompleted();
            }
        } )
              .subscribeOn( Schedulers.io() )
              .subscribe();
    }

    /**
     * The flag goes through apply() and the message through the io thread, so each reaches disk
     * independently and in no guaranteed order.
     */
    public static void saveMessageWithLoginType(final Message2 msg, final boolean isLoginSNS) {
    	putBoolean("KEY_LOGIN_TYPE_IS_SNS", isLoginSNS);
    	saveMessage(msg);
    }

    /**
     * Writes userBaseInfo with its own write method to UserBaseInfoBean.bat on an io thread;
     * getLoginUserInfo reads the file back with UserBaseInfoBean.read. If getOutputStream returned
     * null, write receives null, and any error it throws is logged.
     */
    public static void saveLoginUserInfo(final UserBaseInfoBean userBaseInfo) {
    	LogUtil2.debug("PreferenceUtil", "saveLoginUserInfo");
    	Observable.create( new Observable.OnSubscribe<Object>() {

            @Override
            public void call( Subscriber<? super Object> subscriber ) {
            	OutputStream os = PreferenceUtil.getOutputStream(UserBaseInfoBean.class.getSimpleName());
                try {
					userBaseInfo.write(os);
				} catch (Throwable e) {
					if (LogUtil2.isErrorEnabled()) {
						LogUtil2.error("PreferenceUtil", "save error", e);
					}
				}
                finally {
                	if (os != null) {
                		try {
                			os.close();
						} catch (IOException e) {
						}
                	}
                }

                subscriber.onNext( 0 );
                subscriber.onCompleted();
            }
        } )
              .subscribeOn( Schedulers.io() )
              .subscribe();
    }

    /**
     * Puts the three token fields into one editor and applies them together, so they change as a
     * group. This class has no getter for these keys.
     */
    public static void saveQqToken(QqHelper.QqToken token) {
        SharedPreferences.Editor editor = getDefaultPreferences().edit();
        editor.putString("KEY_QQ_ACCESS_TOKEN", token.getAccessToken());
        editor.putString("KEY_QQ_OPEN_ID", token.getOpenId());
        editor.putLong("KEY_QQ_AEXPIRES_IN", token.getExpiresIn());
        editor.apply();
    }

    public static void saveThirdUserInfo(UserInfo userInfo) {
        LogUtil2.debug("PreferenceUtil", "save saveThirdUserInfo");
        saveSerializable(userInfo);
    }

    /**
     * Stores token, uid and expiry under the keys that getWeiboToken reads back. KEY_EXPIRES_IN
     * holds the value of getExpiresTime().
     */
    public static void saveWeiboToken(Oauth2AccessToken token) {
        SharedPreferences.Editor editor = getDefaultPreferences().edit();
        editor.putString("KEY_WEIBO_ACCESS_TOKEN", token.getToken());
        editor.putString("KEY_WEIBO_UID", token.getUid());
        editor.putLong("KEY_EXPIRES_IN", token.getExpiresTime());
        editor.apply();
    }

    /**
     * Names the file after the runtime class, so an instance of a subclass goes to a different
     * file from the one its base type's reader opens.
     */
    private static void saveSerializable(final Serializable serializable) {
    	saveSerializableNamed(serializable, serializable.getClass().getSimpleName());
    }

    /**
     * Creates the file if needed and overwrites it with one serialized object on an io thread.
     * Errors are logged and never reported to the caller.
     */
    private static void writeSerializableToFile(final Serializable serializable, final File file) {
        Observable.create( new Observable.OnSubscribe<Object>() {

            @Override
            public void call( Subscriber<? super Object> subscriber ) {
            	ObjectOutputStream os = null;
            	FileOutputStream fos = null;
                try {
                	// createNewFile only returns false when the file already exists.
                	// FileOutputStream then truncates the file in either case.
                	file.createNewFile();
                	fos = new FileOutputStream(file);
                	os = new ObjectOutputStream(fos);
                    os.writeObject(serializable);
                    if (LogUtil2.isDebugEnabled()) {
                    	LogUtil2.debug("PreferenceUtil", "[finish serializeObject] = " + serializable.getClass().getSimpleName());
                    }

                } catch (Exception e) {
                	LogUtil2.error("PreferenceUtil", "serializeObject error", e);

                } finally {
                    try {
                        if (os != null) {
                            os.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                    }
                }

                subscriber.onNext( 0 );
                subscriber.onCompleted();
            }
        } )
              .subscribeOn( Schedulers.io() )
              .subscribe();
    }



    /**
     * The path is <serialization dir>/<filename>.bat, the same naming used by deSerializeNamed,
     * getOutputStream and getInputStream, so data saved here can be read back by name.
     */
    private static void saveSerializableNamed(final Serializable serializable, final String filename) {
    	if (LogUtil2.isDebugEnabled()) {
    		LogUtil2.debug("PreferenceUtil", "[begin serializeObject] = " + filename);
    	}
    	final File serializeFile = new File(LocalFileUtil.getSerializationDir(), filename + ".bat");

    	writeSerializableToFile(serializable, serializeFile);
    }

    /**
     * The typed setters all use apply(). Getters see the new value at once, and the disk write
     * happens asynchronously.
     */
    public static void putInt(String key, int value) {
        getDefaultPreferences().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        getDefaultPreferences().edit().putLong(key, value).apply();
    }

    public static void putString(String key, String value) {
        getDefaultPreferences().edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        getDefaultPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Any exception while reaching the login preferences gives false, so the result is true only
     * when the loaded preferences do not disable auto pause.
     */
    public static boolean isAutoPauseEnabled() {
        boolean isAutoPauseEnabled = false;
        try {
            isAutoPauseEnabled = MyApplication.getLoginInfo ().getPreferences ().autoPauseDisabled == false;
        } catch (Exception e) {
        }

        return isAutoPauseEnabled;
    }

    /**
     * Same fallback and logging rules as getFloat: an error or a wrong stored type gives
     * defaultValue.
     */
    public static int getInt(String key, int defaultValue) {
        int value = defaultValue;
        try {
            value = getDefaultPreferences().getInt(key, defaultValue);
        } catch (Exception e) {
        	LogUtil2.error("PreferenceUtil", "error", e);
        }
        LogUtil2.debug("PreferenceUtil", "[key] = " + key + "[value] = " + value);
        return value;
    }

    /**
     * Unlike the other getters, this one logs neither errors nor values; it only returns
     * defaultValue on failure.
     */
    public static long getLong(String key, long defaultValue) {
        long value = defaultValue;
        try {
            value = getDefaultPreferences().getLong(key, defaultValue);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Always returns a new token object. With nothing saved, the token and uid are empty strings
     * and the expiry is 0.
     */
    public static Oauth2AccessToken getWeiboToken() {
        String accessToken = getDefaultPreferences().getString("KEY_WEIBO_ACCESS_TOKEN", "");
        String uid = getDefaultPreferences().getString("KEY_WEIBO_UID", "");
        long expires = getDefaultPreferences().getLong("KEY_EXPIRES_IN", 0);
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setExpiresTime(expires);
        token.setUid(uid);
        token.setToken(accessToken);
        return token;
    }

    /**
     * Reads the per-user file under the decimal user id, giving an empty string when no value is
     * stored for that id.
     */
    public static String getUserPreferenceString(long userId) {
        return getUserPreferences().getString(String.valueOf(userId), "");
    }

    /**
     * A missing key gives an empty string, never null.
     */
    public static String getString(String key) {
        String value = "";
        try {
            value = getDefaultPreferences().getString(key, "");
        } catch (Exception e) {
        	LogUtil2.error("PreferenceUtil", "error", e);
        }

        LogUtil2.debug("PreferenceUtil", "[key] = " + key + "[value] = " + value);
        return value;
    }

    public static String getString(String key, String defaultValue) {
        String value = defaultValue;
        try {
            value = getDefaultPreferences().getString(key, defaultValue);
        } catch (Exception e) {
        	LogUtil2.error("PreferenceUtil", "error", e);
        }

        LogUtil2.debug("PreferenceUtil", "[key] = " + key + "[value] = " + value);
        return value;
    }

    public static void putFloat(String key, float value) {
        getDefaultPreferences().edit().putFloat(key, value).apply();
    }

    /**
     * If the stored value is not a boolean, the read throws, the error is logged and defaultValue
     * is returned.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        boolean value = defaultValue;
        try {
            value = getDefaultPreferences().getBoolean(key, defaultValue);
        } catch (Exception e) {
        	LogUtil2.error("PreferenceUtil", "error", e);
        }

        LogUtil2.debug("PreferenceUtil", "[key] = " + key + "[value] = " + value);
        return value;
    }

    public static int getInt(String key) {
        int value = 0;
        try {
            value = getDefaultPreferences().getInt(key, 0);
        } catch (Exception e) {
        	LogUtil2.error("PreferenceUtil", "error", e);
        }

        LogUtil2.debug("PreferenceUtil", "[key] = " + key + "[value] = " + value);
        return value;
    }

    /**
     * Returns null when UserInfo.bat is missing or cannot be read. The cast throws
     * ClassCastException if the file holds another type.
     */
    public static UserInfo getThirdUserInfo () {
    	LogUtil2.debug("PreferenceUtil", "getThirdUserInfo");
        return (UserInfo)deSerializeNamed(UserInfo.class.getSimpleName());
    }

    /**
     * Only flips the login flag; it leaves stored messages and files alone.
     */
    public static void markLoggedOut() {
        putBoolean(isLoginStateValidKey, false);
    }

    /**
     * On logout: empties the per-user file and clears the login flag; device-wide keys stay.
     */
    public static void clearAll() {
        getUserPreferences().edit().clear().apply();
        markLoggedOut();
    }

    public static boolean getBoolean(String key) {
        boolean value = false;
        try {
            value = getDefaultPreferences().getBoolean(key, false);
        } catch (Exception e) {
        	LogUtil2.error("PreferenceUtil", "error", e);
        }

        LogUtil2.debug("PreferenceUtil", "[key] = " + key + "[value] = " + value);
        return value;
    }

    public static float getFloat(String key) {
        float value = 0;
        try {
            value = getDefaultPreferences().getFloat(key, 0);
        } catch (Exception e) {
        	LogUtil2.error("PreferenceUtil", "error", e);
        }

        LogUtil2.debug("PreferenceUtil", "[key] = " + key + "[value] = " + value);
        return value;
    }


    /**
     * Never returns null. A missing or unparseable file gives a LoginResponseMessage built from
     * zeros, empty strings, false and nulls, so callers must inspect its fields rather than test
     * for null.
     */
    public static LoginResponseMessage getLoginInfo() {
        LoginResponseMessage msg = (LoginResponseMessage)getMessage(LoginResponseMessage.class);
        if (msg == null) {
			msg = new LoginResponseMessage(0, (short)0, null, false, 0, 0, "", "", 0, 0, null, false, "", 0, null, null, null);
		}
        return msg;
    }

    /**
     * Reads the whole file and parses it with UserBaseInfoBean.read. Any Throwable along the way
     * is printed, and the default bean below is returned instead.
     */
    public static UserBaseInfoBean getLoginUserInfo() {
    	LogUtil2.debug("PreferenceUtil", "getLoginUserInfo");
    	InputStream is = PreferenceUtil.getInputStream(UserBaseInfoBean.class.getSimpleName());
    	UserBaseInfoBean userBaseInfo = null;
        try {
        	byte[] remoteBytes = IoUtil.readBytes(is);
			userBaseInfo = UserBaseInfoBean.read(new ByteBuffer2(remoteBytes));
        }
        catch (Throwable e) {
			e.printStackTrace();
		}
        finally {
        	try {
        		// is is null when the file is missing. The NullPointerException this raises is
        		// caught by the Throwable handler around it.
        		is.close();
        	}
        	catch (Throwable e) {
			}
        }


        // Makes sure callers always get a bean, filled with the zero, empty and constant values
        // given here.
        if (userBaseInfo == null) {
        	userBaseInfo = new UserBaseInfoBean(0, "", "", (byte)0, (short)0, (byte)0, (byte)0, (float) 0, (float) 0, "", (byte)0, (int) 0, "", null, (short)10001, null, 0);
        }
        return userBaseInfo;
    }

    /**
     * Reports whether the key exists at all, whatever type its value has, so a later typed getter
     * can still fall back to its default.
     */
    public static boolean hasKey(String key) {
        SharedPreferences preferences = getDefaultPreferences();
        return preferences.contains(key);
    }

    /**
     * Created on first use, then reused for every later call.
     */
    private static SharedPreferences getDefaultPreferences() {
        if (defaultPreferences == null) {
            defaultPreferences = MyApplication.getInstance().getSharedPreferences("preference", Context.MODE_PRIVATE);
        }
        return defaultPreferences;
    }

    /**
     * commit() writes synchronously on the calling thread, unlike the apply() used by the put
     * helpers.
     */
    public static void removeKey(String key) {
        getDefaultPreferences().edit().remove(key).commit();
    }

    private static SharedPreferences getUserPreferences() {
        if (userPreferences == null) {
            // The file is named "<getSyncedAtUnused()>_preference", and that value is read only
            // when the file is first opened.
            userPreferences = MyApplication.getInstance().getSharedPreferences(MyApplication.getSyncedAtUnused() + "_" + "preference",
                                                                               Context.MODE_PRIVATE);
        }
        return userPreferences;
    }

    /**
     * Builds the same <dir>/<filename>.bat path that saveSerializableNamed writes to, then lets
     * deSerializeFile do the reading and its null-on-failure handling.
     */
    public static Serializable deSerializeNamed( final String filename ) {
    	if (LogUtil2.isDebugEnabled()) {
    		LogUtil2.debug("PreferenceUtil", "[begin deSerializableObject] = " + filename);
    	}
        File serializeFile = new File(LocalFileUtil.getSerializationDir(), filename + ".bat");
        return deSerializeFile(serializeFile);
    }

    /**
     * Returns a stream to <filename>.bat with any old content truncated, or null if the file
     * cannot be created or opened. The caller owns the stream and must close it.
     */
    public static OutputStream getOutputStream(String filename) {
    	if (LogUtil2.isDebugEnabled()) {
    		LogUtil2.debug("PreferenceUtil", "[getOutputStream  file name] = " + filename);
    	}
    	FileOutputStream ost = null;
        File serializeFile = new File(LocalFileUtil.getSerializationDir(), filename + ".bat");
        try {
        	// Throws IOException if the serialization directory does not exist; that path leaves
        	// ost null.
        	serializeFile.createNewFile();
        	ost = new FileOutputStream(serializeFile);
		} catch (IOException e) {
			if (LogUtil2.isErrorEnabled()) {
				LogUtil2.error("PreferenceUtil", "get file outputstream error", e);
			}
		}
		return ost;
    }

    /**
     * Returns null when the file is absent or fails to open. The caller owns the stream and must
     * close it.
     */
    public static InputStream getInputStream(String filename) {
    	FileInputStream is = null;
    	if (LogUtil2.isDebugEnabled()) {
    		LogUtil2.debug("PreferenceUtil", "[getInputStream  file name] = " + filename);
    	}

        File serializeFile = new File(LocalFileUtil.getSerializationDir(), filename + ".bat");
        try {
        	LogUtil2.debug("PreferenceUtil", "[is file exist] "+ serializeFile.getAbsolutePath() + "  " + serializeFile.exists());
        	// Checking for existence first avoids a FileNotFoundException for the normal case
        	// where nothing has been saved yet.
        	if (serializeFile.exists()) {
        		is = new FileInputStream(serializeFile);
        	}
		} catch (Exception e) {
			if (LogUtil2.isErrorEnabled()) {
				LogUtil2.error("PreferenceUtil", "get inputstream error", e);
			}
		}
		return is;
    }

    /**
     * Returns the file's full contents, or null if the file is missing or an IOException occurs
     * during the read. Other exceptions from IoUtil.readBytes are not caught here.
     */
    private static byte[] readMessageBytes( final String filename ) {
    	if (LogUtil2.isDebugEnabled()) {
    		LogUtil2.debug("PreferenceUtil", "[get message bytes file name] = " + filename);
    	}
    	// The cast holds because getInputStream returns either a FileInputStream or null.
    	FileInputStream fis = (FileInputStream)getInputStream(filename);
    	if (fis == null) {
    		return null;
    	}
    	byte[] remoteBytes = null;
    	try {
        	remoteBytes = IoUtil.readBytes(fis);
        	if (remoteBytes != null) {
        		if (LogUtil2.isDebugEnabled()) {
					LogUtil2.debug("PreferenceUtil", "[bytes length] = " + remoteBytes.length);
				}
        	}
        	
    	}
    	catch (IOException e) { 
			if (LogUtil2.isErrorEnabled()) {
				LogUtil2.error("PreferenceUtil", "get message byte error", e);
			}
		}
    	finally {
    		// Always runs, so the stream is closed whether the read succeeded or failed.
    		if (fis != null) {
    			try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
		return remoteBytes;
    }

}
