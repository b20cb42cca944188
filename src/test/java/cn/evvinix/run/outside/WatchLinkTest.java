package cn.evvinix.run.outside;

import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.evvinix.run.gear.GearUtil;
import cn.evvinix.run.gear.ProviderService;
import cn.evvinix.run.gear.event.GearConnectEvent;
import cn.evvinix.run.gear.message.HeartRateData;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A watch that connects is accepted; what it sends becomes the app's events and the run data the
 * app sends reaches the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {
    private final List<Object> events = new ArrayList<>();

    public void onEvent(GearConnectEvent e) {
        events.add(e);
    }

    public void onEvent(HeartRateData e) {
        events.add(e.getHeartrate());
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void watchConnectsAndExchangesMessages() throws Exception {
        EventBus.getDefault().register(this);
        ProviderService service = Robolectric.setupService(ProviderService.class);
        SAPeerAgent watch = new SAPeerAgent("watch", "peer1", new SAPeerAccessory("Gear", "AA:BB"));
        watch.requestConnection(service);
        assertTrue(GearUtil.isServiceConnected());

        watch.send(833, "{\"type\":4,\"heartrate\":142}".getBytes());
        assertTrue(events.toString(), events.contains(142));

        // screens open from earlier tests resend their run summary when a watch connects
        watch.getReceived().clear();
        GearUtil.sendRunningData(1200f, 3f, 420, 900, "5'50\"");
        assertEquals(watch.getReceived().toString(), 1, watch.getReceived().size());
        assertTrue(watch.getReceived().get(0), watch.getReceived().get(0).contains("1200"));
    }
}
