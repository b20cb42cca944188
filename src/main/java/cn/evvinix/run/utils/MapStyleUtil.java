package cn.evvinix.run.utils;

import android.content.Context;

import com.amap.api.maps.AMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gives the run maps the app's own map style: the style file shipped in the assets is copied to
 * the app's files once and handed to the map. Without the asset the map keeps its default style.
 */
public class MapStyleUtil {
    private static final String TAG = "MapStyleUtil";
    private static final String STYLE_ASSET = "map_style.data";

    public static void applyCustomStyle(Context context, AMap map) {
        File style = new File(context.getFilesDir(), STYLE_ASSET);
        if (!style.exists()) {
            try {
                InputStream in = context.getAssets().open(STYLE_ASSET);
                OutputStream out = new FileOutputStream(style);
                try {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } catch (IOException e) {
                LogUtil2.debug(TAG, "no map style asset, default style kept");
                style.delete();
                return;
            }
        }
        map.setCustomMapStylePath(style.getAbsolutePath());
        map.setMapCustomEnable(true);
    }
}
