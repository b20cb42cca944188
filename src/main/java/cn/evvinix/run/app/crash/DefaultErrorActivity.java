/*
 * Shows an error screen after a crash, built from the launching intent through CrashInfoHelper.
 * The restart button either relaunches the configured activity in a fresh, cleared task or just
 * closes the screen. A details button shows the error log in a dialog when the intent allows it.
 * Each creation saves the log under KEY_CRASH_LOG in preferences. Leaving by back press ends the
 * whole process once the activity is destroyed.
 */
package cn.evvinix.run.app.crash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.PreferenceUtil;

import com.umeng.analytics.MobclickAgent;

public final class DefaultErrorActivity extends Activity {

    /**
     * Only onBackPressed sets this flag, so leaving through the restart button does not kill the
     * process in onDestroy.
     */
    private boolean backPressed;

    /**
     * onBackPress sets backPressed to true
     */
    @Override
    public void onBackPressed() {
        backPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.customactivityoncrash_default_error_activity);

        Button restartButton = (Button) findViewById(R.id.customactivityoncrash_error_activity_restart_button);

        // get the error log.
        final String errorLog = CrashInfoHelper.getErrorDetails(DefaultErrorActivity.this, getIntent());

        // A null class means there is nothing to relaunch, so the button keeps its layout text and
        // only closes this screen.
        final Class<? extends Activity> restartActivityClass = CrashInfoHelper.getRestartActivityClass(getIntent());

        if (restartActivityClass != null) {

            restartButton.setText(R.string.customactivityoncrash_error_activity_restart_app);
            restartButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(DefaultErrorActivity.this, restartActivityClass);
                    // These two flags start the restart activity as the root of a new task and
                    // clear the activities of the old task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // finish runs with backPressed still false, so onDestroy leaves the process
                    // alive for the relaunched activity.
                    finish();
                    startActivity(intent);
                }
            });

        } else {

            restartButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        Button moreInfoButton = (Button) findViewById(R.id.customactivityoncrash_error_activity_more_info_button);

        // The details button appears only when the intent asks for it; otherwise GONE means it
        // takes no space in the layout.
        if (CrashInfoHelper.isShowErrorDetails(getIntent())) {

            moreInfoButton.setVisibility(View.VISIBLE);
            moreInfoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(DefaultErrorActivity.this)
                                                .setTitle(R.string.customactivityoncrash_error_activity_error_details_title)
                                                .setMessage(errorLog)
                                                .setPositiveButton(R.string.customactivityoncrash_error_activity_error_details_close, null)
                                                ;

                    // The message TextView exists only after show(), so the text size is set
                    // afterwards. getDimension returns pixels, which is why COMPLEX_UNIT_PX is
                    // used.
                    final AlertDialog dialog = builder.show();
                    final TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.customactivityoncrash_error_activity_error_details_text_size));
                }
            });
        } else {
            moreInfoButton.setVisibility(View.GONE);
        }

        // This runs on every onCreate, including recreation, and overwrites any previously stored
        // log.
        PreferenceUtil.putString("KEY_CRASH_LOG", errorLog);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // if backPressed is true, and this is destroyed, we close the app.
        if (backPressed) {
            // Umeng's MobclickAgent is told before the process is killed so that it can save its
            // pending data.
            MobclickAgent.onKillProcess(this);
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
