package cn.evvinix.run.main;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.main.ui.SplashActivity;
import cn.evvinix.run.utils.LiveResourceManager;
import cn.evvinix.run.utils.PreferenceUtil;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A live-room resource patch published on the server is downloaded at start, unpacked and read instead of the assets. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePatchTest {
    private StandInServer server;
    private float versionBefore;

    @Test
    public void publishedPatchIsDownloadedOnceAndServesItsScene() throws Exception {
        server = StandIn.start();
        Screens.registerSocketService();
        Screens.freshInstall();
        versionBefore = LiveResourceManager.getInstance().getCurrentVersion();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        String[][] entries = {{"patch/", null}, {"patch/version.json", "{\"version\":1.10}"},
                {"patch/scene.json", "[{\"sceneID\":0,\"bgName\":\"bg_spring\",\"fgName\":\"fg_spring\",\"roadName\":\"road_spring\",\"deFault\":1}]"}};
        for (String[] e : entries) {
            out.putNextEntry(new ZipEntry(e[0]));
            if (e[1] != null) {
                out.write(e[1].getBytes("UTF-8"));
            }
            out.closeEntry();
        }
        out.close();
        server.publishResourcePatch("patch_1.10.zip", zip.toByteArray());
        PreferenceUtil.putBoolean("has_new_live_resource", false);

        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        StandIn.settle(3000);
        assertEquals(1.10f, LiveResourceManager.getInstance().getCurrentVersion(), 0.001f);
        assertEquals("resource/scene/bg/bg_spring.png", LiveResourceManager.getInstance().getSceneBgPath((short) 0));
        assertTrue(PreferenceUtil.getBoolean("has_new_live_resource", false));

        // the live room has shown the new resources; the next start finds the package already fetched
        PreferenceUtil.putBoolean("has_new_live_resource", false);
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        StandIn.settle(3000);
        assertFalse(PreferenceUtil.getBoolean("has_new_live_resource", false));
        assertEquals("bg_spring", LiveResourceManager.getInstance().getScene((short) 0).getBgName());
    }

    @After
    public void withdraw() {
        if (server != null) {
            server.publishResourcePatch("patch_1.10.zip", null);
            LiveResourceManager.getInstance().setVersion(versionBefore);
            LiveResourceManager.getInstance().reload();
        }
    }
}
