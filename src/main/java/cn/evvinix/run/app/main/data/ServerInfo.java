/*
 * Parses the version-info JSON text fetched from the server into a serializable object. The fields
 * are version, update URL, feature text, force-update text, resource patch URL, production and
 * test server lists, ad and guide switches, and a live-entry config object. parse never throws on
 * bad JSON. Instead it logs the error and returns an instance with no fields set, so callers
 * detect failure by an empty version. The other methods are plain accessors.
 */
package cn.evvinix.run.app.main.data;

import cn.evvinix.run.app.base.SerializableBase;
import cn.evvinix.run.utils.LogUtil2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从服务器下载的"版本信息",此类用来存储解析的数据.
 */
public class ServerInfo extends SerializableBase {
    /**
     * Empty string when the key is missing from otherwise valid JSON. Null when the text itself
     * could not be parsed.
     */
    private String version;
    private String updateUrl;
    private String features;
    private String forceUpdate;
    private String resPatchUrl;
    /**
     * After a successful parse both server lists are non-null, though possibly empty. They stay
     * null only when the JSON text failed to parse.
     */
    private List<String> distServers;
    private List<String> testServers;
    private boolean adsEnabled;
    private boolean guideEnabled;
    /**
     * Null when the key is absent or its value is not a JSON object.
     */
    private JSONObject liveEntryConfig;

    public static ServerInfo parse(String serverInfoStr) {
        ServerInfo serverInfo = new ServerInfo();
        try {
            // Only this constructor can throw JSONException here. Every later read uses an opt
            // method that falls back to a default, so a failure leaves every field at its initial
            // value.
            JSONObject serverInfoJson = new JSONObject(serverInfoStr);
            serverInfo.setVersion(serverInfoJson.optString("version"));
            serverInfo.setUpdateUrl(serverInfoJson.optString("updateURL"));
            serverInfo.setFeatures(serverInfoJson.optString("features"));
            serverInfo.setForceUpdate(serverInfoJson.optString("forceUpdate"));
            serverInfo.setResPatchUrl(serverInfoJson.optString("resPatchURL"));
            //正式服
            JSONArray distServers = serverInfoJson.optJSONArray("distServers");
            // A missing or non-array distServers gives an empty list. Each element is read with
            // optString and an empty-string fallback, so the list size equals the array length.
            List<String> servers = new ArrayList<String>();
            if (null != distServers && distServers.length() > 0) {
                for (int i = 0; i < distServers.length(); i++) {
                    servers.add(distServers.optString(i, ""));
                }
            }
            serverInfo.setDistServers(servers);
            //测试服
            JSONArray testServers = serverInfoJson.optJSONArray("testServers");

            List<String> tservers = new ArrayList<String>();
            if (null != testServers && testServers.length() > 0) {
                for (int i = 0; i < testServers.length(); i++) {
                    tservers.add(testServers.optString(i, ""));
                }
            }
            serverInfo.setTestServers(tservers);

            // optBoolean gives false when the key is absent.
            serverInfo.setAdsEnabled(serverInfoJson.optBoolean("ads"));
            serverInfo.setGuideEnabled(serverInfoJson.optBoolean("guide"));
            serverInfo.liveEntryConfig = serverInfoJson.optJSONObject("wei_chat_live_entry_config");
        } catch (JSONException e) {
            LogUtil2.error("ServerInfo", "parseToServerInfo: ", e);
        }
        return serverInfo;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDistServers(List<String> distServers) {
        this.distServers = distServers;
    }

    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setTestServers(List<String> testServers) {
        this.testServers = testServers;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public void setGuideEnabled(boolean guideEnabled) {
        this.guideEnabled = guideEnabled;
    }

    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public void setForceUpdate(String forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getResPatchUrl() {
        return resPatchUrl;
    }

    public void setResPatchUrl(String resPatchUrl) {
        this.resPatchUrl = resPatchUrl;
    }

    public List<String> getDistServers() {
        return distServers;
    }

    public List<String> getTestServers() {
        return testServers;
    }

    public JSONObject getLiveEntryConfig() {
        return liveEntryConfig;
    }
}
