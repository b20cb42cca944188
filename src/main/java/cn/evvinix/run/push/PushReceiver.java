/*
 * Turns payload broadcasts from the push SDK into system notifications. Only action 10001 is
 * handled: the payload bytes are decoded as UTF-8 JSON and read for type, params, l, title,
 * content and url. When MainActivity.instance is null the notification opens SplashActivity with
 * push extras, filling content from string resources by type; otherwise only types 3, 6, 7, 8 and
 * 9 produce a notification, and it opens the matching screen directly. A payload that is not valid
 * JSON is only printed and shows nothing.
 */
package cn.evvinix.run.push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.evvinix.run.R;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.app.livingroom.ui.LivingRoomActivity;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.main.ui.SplashActivity;
import cn.evvinix.run.app.trainingsummary.ui.TrainingScheduleActivity;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.NotifyUtils;
import cn.evvinix.run.utils.PreferenceUtil;

import com.igexin.sdk.PushManager;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    private static final String TAG = "PushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        LogUtil2.debug(TAG, "onReceive() action=" + bundle.getInt("action"));
        LogUtil2.debug(TAG, "client id = " + PushManager.getInstance().getClientid(context));

        // Every action other than 10001 falls to default and is ignored.
        switch (bundle.getInt("action")) {

            // message carrying a payload
            case 10001:
                byte[] payload = bundle.getByteArray("payload");

                // A missing payload shows no notification.
                if (payload != null) {
                    String data = new String(payload, Charset.forName("utf-8"));
                    LogUtil2.debug(TAG, "Got Payload:" + data);
                    try {
                        JSONObject payloadObject = new JSONObject(data);
                        JSONArray paramsJsonArray = payloadObject.optJSONArray("params");
                        // A missing or non-numeric type becomes -1, which takes the generic branch
                        // when the app is not running and matches no branch when it is.
                        int pushType = payloadObject.optInt("type", -1);
                        // Defaults to an empty string, so a formatted message with no params
                        // simply has an empty name.
                        String params0 = "";
                        if (paramsJsonArray != null && paramsJsonArray.length() > 0) {
                            params0 = paramsJsonArray.optString(0);
                        }
                        String livingId = payloadObject.optString("l");
                        String title = payloadObject.optString("title");
                        // An empty title falls back to the app name, though type 7 below re-reads
                        // the title without this fallback.
                        if (TextUtils.isEmpty(title)) {
                            title = context.getResources().getString(R.string.app_name);
                        }
                        // A null MainActivity.instance is taken to mean the app is not running, so
                        // the tap must go through SplashActivity.
                        if (MainActivity.instance == null) {
                            LogUtil2.debug(TAG, "应用没有运行");
                            Intent intent1 = new Intent();
                            intent1.setClass(context, SplashActivity.class);
                            // The splash screen gets the type so it can route to the right screen
                            // after start-up.
                            intent1.putExtra("INTENT_PUSH_TYPE", pushType);
                            String content = payloadObject.optString("content");
                            // Type 3 keeps any payload content, or else formats push_living with
                            // params0; the live id and params0 go along as extras.
                            if (pushType == 3) {
                                if (TextUtils.isEmpty(content)) {
                                    content = String.format(context.getResources().getString(R.string.push_living), params0);
                                }
                                intent1.putExtra("INTENT_PUSH_LIVING_ID", livingId);
                                intent1.putExtra("INTENT_PUSH_NAME", params0);
                            } else if (pushType == 1) {
                                // Types 1 and 5 always replace the payload content with a
                                // formatted resource string.
                                content = String.format(context.getResources().getString(R.string.push_friend_apply), params0);
                            } else if(pushType == 5) {
                                content = String.format(context.getResources().getString(R.string.push_friend_agree), params0);
                            } else if (pushType == 6) {
                                // Types 6, 7, 8 and 9 keep the payload content as sent, even if
                                // empty; type 7 also passes the url.
                                LogUtil2.debug(TAG, "msg");
                            } else if (pushType == 7) {
                                LogUtil2.debug(TAG, "webview");
                                intent1.putExtra("INTENT_PUSH_URL", payloadObject.optString("url"));
                            } else if (pushType == 9) {
                                LogUtil2.debug(TAG, "activity list");
                            } else if (pushType == 8) {
                                LogUtil2.debug(TAG, "training");
                            } else {
                                // Any other type, including -1, uses push_common only when the
                                // payload content is empty.
                                if (TextUtils.isEmpty(content)) {
                                    content = context.getResources().getString(R.string.push_common);
                                }
                            }
                            intent1.putExtra("INTENT_PUSH_CONTENT", content);
                            // With request code 0 and FLAG_UPDATE_CURRENT, a notification still
                            // showing for the same target activity has its extras replaced by
                            // these, so tapping it opens with the newest push data.
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                                    intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                            NotifyUtils.showNotification(context, title, content, pushType, pendingIntent, null);
                        } else {
                            LogUtil2.debug(TAG, "应用在后台运行");
                            // While the app runs, types 1, 5 and any unlisted type produce no
                            // notification at all.
                            if (pushType == 3) {
                                String content = payloadObject.optString("content");
                                if (TextUtils.isEmpty(content)) {
                                    content = String.format(context.getResources().getString(R.string.push_living), params0);
                                }

                                Intent intent1 = new Intent();
                                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent1.setClass(context, LivingRoomActivity.class);
                                // The live id from field l is passed directly to
                                // LivingRoomActivity, with no splash step.
                                intent1.putExtra("intent_living_id", livingId);
                                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                                        intent1, PendingIntent.FLAG_UPDATE_CURRENT);

                                NotifyUtils.showNotification(context,
                                        title, content, pushType, pendingIntent, null);
                            } else if(pushType == 6) {
                                String content = payloadObject.optString("content");
                                // Types 6 and 9 pass no PendingIntent to NotifyUtils.
                                NotifyUtils.showNotification(context, title, content, pushType, null, null);
                            } else if(pushType == 7) {
                                String content = payloadObject.optString("content");
                                // The title is read again from the payload with no app-name
                                // fallback, so an empty payload title stays empty here.
                                title = payloadObject.optString("title");
                                String url = payloadObject.optString("url");

                                Intent intent1 = new Intent();
                                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent1.setClass(context, WebViewActivity.class);
                                intent1.putExtra("url", url);
                                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                                        intent1, PendingIntent.FLAG_UPDATE_CURRENT);

                                NotifyUtils.showNotification(context, title, content, pushType, pendingIntent, null);
                            } else if(pushType == 8) {
                                LogUtil2.debug(TAG, "training");
                                String content = payloadObject.optString("content");
                                Intent intent1 = new Intent();
                                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent1.setClass(context, TrainingScheduleActivity.class);
                                // The training program id comes from saved preferences, not from
                                // the push payload.
                                intent1.putExtra("intent_training_program_id", PreferenceUtil.getString(PreferenceUtil.currentTrainingProgramIdKey));
                                intent1.putExtra("INTENT_IS_PUSH", true);
                                intent1.putExtra("INTENT_PUSH_TYPE", pushType);
                                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                                        intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                                NotifyUtils.showNotification(context, title, content, pushType, pendingIntent, null);
                            }else if(pushType == 9){
                                String content = payloadObject.optString("content");
                                NotifyUtils.showNotification(context,title,content,pushType,null,null);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            default:
                break;
        }
    }
}
