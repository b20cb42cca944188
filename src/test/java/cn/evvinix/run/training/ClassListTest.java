package cn.evvinix.run.training;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.evvinix.run.R;
import cn.evvinix.run.app.main.data.IntBox;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's training section lists the server's classes, and the cached list when offline. */
@RunWith(RobolectricTestRunner.class)
public class ClassListTest {

    private static ListView openTrainingSection() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventBus.getDefault().post(new IntBox(MainActivity.INDEX_TRAINING));
        Session.pump(1500);
        ListView list = null;
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().findViewById(R.id.lv_all_class_list) != null) {
                list = (ListView) f.getView().findViewById(R.id.lv_all_class_list);
            }
        }
        return list;
    }

    @Test
    public void listsServerClassesThenTheCachedOnesOffline() throws Exception {
        Programs.syncClock();
        Session.newUser(170f, 70f);
        TrainingBiz.clearState();

        ListView online = openTrainingSection();
        assertEquals(3, online.getAdapter().getCount());
        TextView name = (TextView) online.getAdapter().getView(0, null, online).findViewById(R.id.tv_class_name);
        assertEquals("燃脂跑", name.getText().toString());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ListView offline = openTrainingSection();
        assertEquals(3, offline.getAdapter().getCount());
    }
}
