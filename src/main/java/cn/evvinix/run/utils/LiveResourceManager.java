/*
 * Keeps the live-room resource bundle (emotions, scenes, persons and their image, sound and data
 * files) in a versioned directory on local storage, falling back to packaged assets and drawables
 * when a file is not there. A lazily created singleton parses emotion.json, scene.json and
 * person.json into id-keyed tables and keeps a per-emotion update flag in emotion_status.json next
 * to them. downloadResPatch fetches a zip, and ResourcePatchTask unpacks it in the background into
 * a folder named after its version, then switches the stored version, reloads every table and
 * notifies Observable listeners. Paths handed out are either absolute or relative, and relative
 * ones are resolved by open2.
 */
package cn.evvinix.run.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.ImageView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.animation.LoadTask;
import cn.evvinix.run.app.living.model.Emotion;
import cn.evvinix.run.app.living.model.EmotionGroup;
import cn.evvinix.run.app.living.model.Person;
import cn.evvinix.run.app.living.model.Scene;
import cn.evvinix.run.app.livingroom.emotion.EmotionResources;
import cn.evvinix.run.utils.callback.AuthListener;
import cn.evvinix.run.utils.callback.DownloadTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observers are notified only after a downloaded bundle has been installed and reloaded; they
 * receive no argument.
 */
public class LiveResourceManager extends Observable implements LoadTask.StreamOpener {
    /**
     * Created and loaded on the first getInstance call; init runs right after construction, so the
     * tables are filled before the instance is handed out.
     */
    private static LiveResourceManager instance;
    private List<EmotionGroup> emotionGroups;
    private SparseArray<Emotion> emotionsById;
    private SparseArray<Person> personsById;
    private SparseArray<Scene> scenesById;
    /**
     * Stays null until loadEmotionStatus runs with at least one emotion loaded; setEmotionStatus
     * dereferences it without a check.
     */
    private EmotionStatus emotionStatus;
    /**
     * Set whenever the in-memory statuses differ from what was last written; saveEmotionStatus
     * writes only while it is true.
     */
    private boolean statusDirty = false;
    /**
     * Cached versioned root directory; setVersion replaces it so every path built afterwards
     * points at the new version's folder.
     */
    private File rootDir;

    public static LiveResourceManager getInstance() {
        if (instance == null) {
            instance = new LiveResourceManager();
            instance.init();
        }
        return instance;
    }

    /**
     * getRootDir has no trailing separator, so the slash is added here.
     */
    private String getGroupIconPath(EmotionGroup group) {
        return getRootDir() + "/resource/emotion/icon/" + group.getGroupIcon();
    }

    @Deprecated
    public static void showEmotionIcon(ImageView iv, int emotionId) {
        EmotionResources.setWatcherSmallEmotionImage(iv, emotionId);
    }

    /**
     * Uses the downloaded group icon when its file exists, otherwise a single built-in drawable
     * shared by all groups.
     */
    public static void setGroupIcon(ImageView iv, EmotionGroup group) {
        String groupIconPath = getInstance().getGroupIconPath(group);
        if (LocalFileUtil.isFileExists(groupIconPath)) {
            LogUtil2.debug("LiveResource","set image from file");
            iv.setImageURI(Uri.fromFile(new File(groupIconPath)));
        } else {
            LogUtil2.debug("LiveResource","set image from drawable");
            iv.setImageResource(R.drawable.img_emotion_group_1);
        }
    }

    public interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * Runs with two parameters, the zip path as a String and a Boolean telling whether it is an
     * incremental patch; doInBackground casts them in that order.
     */
    private class ResourcePatchTask extends AsyncTask<Object, Void, Boolean> {
        private ResultCallback callback;
        /**
         * Written by resolvePatch on the worker thread and read in onPostExecute only when
         * installation succeeded.
         */
        private float newVersion;

        ResourcePatchTask(ResultCallback callback) {
            this.callback = callback;
        }

        /**
         * Returns -1 when the file is absent, which resolvePatch treats as a failed install
         * because it requires a positive version.
         */
        private float readVersion(File versionFile) throws IOException, JSONException {
            float version = -1;
            if (versionFile.exists()) {
                FileInputStream inStream = new FileInputStream(versionFile);
                // For a file stream available() gives the remaining size, so one read takes the
                // whole JSON document.
                byte[] bytes = new byte[inStream.available()];
                inStream.read(bytes);
                inStream.close();
                String content = new String(bytes);
                JSONObject versionObj = new JSONObject(content);
                version = (float) versionObj.getDouble("version");
            }
            return version;
        }

        /**
         * Extracts the archive, then flattens it: if the first entry is a folder named patch or
         * package, that folder's contents are copied up into the destination and the folder
         * removed. For example an entry patch/resource/x.png ends up as destDir/resource/x.png.
         */
        private boolean unzip(String zipFilePath, String destDirPath) {
            boolean success = false;
            try {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("LiveResource","zipPath = " + zipFilePath);
                }
                if (ZipUtil.unzipQuietly(zipFilePath, destDirPath)) {
                    ZipInputStream inStream = new ZipInputStream(new FileInputStream(zipFilePath));
                    ZipEntry zipEntry = inStream.getNextEntry();
                    if (zipEntry.isDirectory()) {
                        // Zip directory names end in a slash, e.g. "patch/" becomes "patch" before
                        // the comparison.
                        String dirName = zipEntry.getName().replaceAll("/$", "");
                        inStream.close();
                        if ("patch".equals(dirName) || "package".equals(dirName)) {
                            File dir = new File(destDirPath, dirName);
                            LocalFileUtil.copyFile(dir, new File(destDirPath));
                            LocalFileUtil.deleteFile(dir);
                        }
                    }

                    success = true;
                } else {
                    LogUtil2.error("LiveResource","UnzipTask.unzip failed.");
                }
            } catch (Exception e) {
                LogUtil2.error("LiveResource","UnzipTask.unzip failed", e);
            }
            return success;
        }

        /**
         * Builds the new bundle in a scratch tmp folder under the live-resource path, then renames
         * it to the version folder, so the folder in use is not touched until the last step.
         */
        private boolean resolvePatch(String zipFilePath, boolean isPatch) {
            boolean success = false;
            try {
                if (!TextUtils.isEmpty(zipFilePath)) {
                    String localPath = LocalFileUtil.getLiveResourcePath();
                    File resolveTarget = new File(localPath, "tmp");
                    // A tmp folder left from an earlier attempt is removed so stale files cannot
                    // mix into this bundle.
                    if (resolveTarget.exists()) {
                        LogUtil2.debug("LiveResource","tmp directory already exists, delete it first");
                        LocalFileUtil.deleteFile(resolveTarget);
                    }

                    resolveTarget.mkdirs();

                    LogUtil2.debug("LiveResource",isPatch ? "new resource is a patch" : "new resource is a package");

                    // A patch carries only changed files, so the current version's full tree is
                    // copied in first and the zip is unpacked on top of it.
                    if (isPatch) {// 增量包，需要复制当前版本的资源
                        File curResDir = new File(getRootDir());
                        if (curResDir.exists()) {
                            if (LocalFileUtil.copyFileSafely(curResDir, resolveTarget)) {
                                LogUtil2.debug("LiveResource","copy folder success["+curResDir+"]=>["+resolveTarget+"]");
                            } else {
                                LogUtil2.debug("LiveResource","copy folder failed["+curResDir+"]=>["+resolveTarget+"]");
                                // If the base copy fails the half-built folder is dropped and the
                                // install reports failure rather than continue with an incomplete
                                // tree.
                                LocalFileUtil.deleteFile(resolveTarget);
                                return success;
                            }
                        }
                    }
                    if (unzip(zipFilePath, resolveTarget.getAbsolutePath())) {
                        LogUtil2.debug("LiveResource",String.format("unzip success [%s]=>[%s]", zipFilePath, resolveTarget));

                        // 解压缩成功，移动目标文件夹到正确位置
                        try {
                            // The version comes from the unpacked bundle's own version.json, not
                            // from the download URL or file name.
                            File versionFile = new File(resolveTarget, "version.json");
                            float version = readVersion(versionFile);

                            if (version > 0) {
                                // Folder name uses two decimals, matching getRootDirForVersion; a
                                // version of 1.07 gives a folder named 1.07 beside tmp.
                                File rdFolder = new File(localPath, String.format("%.2f", version));
                                if (rdFolder.exists()) {
                                    // An existing folder for the same version is replaced, so
                                    // reinstalling a version overwrites it.
                                    LocalFileUtil.deleteFile(rdFolder);
                                }
                                // success stays false if the rename fails, and newVersion is only
                                // set here, so the stored version is never switched to a folder
                                // that was not created.
                                if (resolveTarget.renameTo(rdFolder)) {
                                    success = true;
                                    newVersion = version;
                                }
                            }
                        } catch (Exception e) {
                            LogUtil2.debug("LiveResource","read version json failed", e);
                        }
                    } else {
                        LogUtil2.debug("LiveResource",String.format("unzip failed [%s]=>[%s]", zipFilePath, resolveTarget));
                    }
                }
            } catch (Exception e) {
                LogUtil2.debug("LiveResource","resolve failed", e);
            }
            return success;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            return resolvePatch((String) params[0], (Boolean) params[1]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (success) {
                // 解压缩后刷新数据
                setVersion(newVersion);

                reload();

                // Flag read elsewhere to tell that a newer resource bundle has arrived.
                PreferenceUtil.putBoolean("has_new_live_resource", true);
                LiveResourceManager.this.setChanged();
                LiveResourceManager.this.notifyObservers();
            }

            // The callback runs on both outcomes, after reload and observer notification when the
            // install succeeded.
            if (callback != null) {
                callback.onResult(success);
            }
        }
    }

    /**
     * A null URL fails at once through the callback, so callback must not be null. The zip is
     * saved under the temp directory with the URL's file name.
     */
    public void downloadResPatch(Context context, String resPatchURL, final ResultCallback callback) {
        LogUtil2.debug("LiveResource","downloadResPatch: resPatchURL["+ (resPatchURL == null ? "" : resPatchURL) +"]");
        if (resPatchURL == null) {
            callback.onResult(false);
        } else {
            final String fileName = LocalFileUtil.getFileNameFromPath(resPatchURL);
            final String destPath = new File(LocalFileUtil.getTempDir(), fileName).getAbsolutePath();
            try {
                DownloadTask downloadTask = new DownloadTask(context, resPatchURL, destPath, new AuthListener() {
                    @Override
                    public void onStart() {
                        LogUtil2.debug("LiveResource","downloadResPatch preDownload");
                    }

                    // This listener method only logs progress; installation is started from
                    // onUpdate.
                    @Override
                    public void onSuccess(DownloadTask task) {
                        LogUtil2.debug("LiveResource","downloadResPatch.download progress = " + task.getProgress() + "%");
                    }

                    @Override
                    public void onUpdate(DownloadTask task) {
                        // The kind of bundle is taken from the file name: a name starting with 'p'
                        // is treated as a patch and anything else as a full package, e.g.
                        // "p_1.07.zip" is a patch. An empty name falls back to 'a', which means
                        // package.
                        boolean isPatch;
                        char firstChar = (fileName.length() > 0) ? fileName.charAt(0) : 'a';
                        isPatch = firstChar == 'p';

                        new ResourcePatchTask(callback).execute(destPath, isPatch);
                    }

                    // Download errors are reported as a plain failure; the error code is not
                    // passed on.
                    @Override
                    public void onError(int error) {
                        LogUtil2.debug("LiveResource","downloadResPatch.下载失败");
                        callback.onResult(false);
                    }
                });
                downloadTask.execute();
            } catch (MalformedURLException e) {
                LogUtil2.debug("LiveResource",e.getMessage(), e);

                callback.onResult(false);
            }
        }
    }

    /**
     * Computed once from the stored version and reused; setVersion is the way to move it.
     * getAbsolutePath drops the trailing slash produced by getRootDirForVersion.
     */
    public String getRootDir() {
        if (rootDir == null) {
            rootDir = new File(getRootDirForVersion(getCurrentVersion()));
        }

        return rootDir.getAbsolutePath();
    }

    /**
     * Also creates the live-resource base directory. The version is formatted with two decimals
     * and a trailing slash, e.g. version 1.06 gives the base path followed by "1.06/".
     */
    private String getRootDirForVersion(float version) {
        String liveResourcePath = LocalFileUtil.getLiveResourcePath();
        LocalFileUtil.makeDirs(liveResourcePath);
        String str = String.format("%s%.2f/", liveResourcePath, version);
        LogUtil2.error("LiveResource","[rootDir] = " + str);
        return str;
    }

    /**
     * On first use, with nothing stored, the version is read from the packaged assets'
     * version.json (only its first line is parsed) and saved; if that read fails the built-in 1.06
     * is saved instead. Later calls return the stored value.
     */
    public float getCurrentVersion() {
        float version = 1.06f;
        if (!PreferenceUtil.hasKey("live_resource_version")) {
            try {
                InputStream stream = MyApplication.getInstance().getAssets().open("version.json");
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line = reader.readLine();
                JSONObject versionObj = new JSONObject(line);
                version = (float) versionObj.getDouble("version");
                LogUtil2.debug("LiveResource","getCurrentVersion from default = " + version);
            } catch(Exception e) {
                LogUtil2.debug("LiveResource","read default version.json failed");
            }
            // Storing the version also resets rootDir, so this first call fixes where resources
            // are read from.
            setVersion(version);
        } else {
            version = PreferenceUtil.getFloat("live_resource_version");
            LogUtil2.debug("LiveResource","getCurrentVersion = " + version);
        }
        return version;
    }

    /**
     * Persists the version and repoints rootDir at its folder; it does not create the folder or
     * reload any data.
     */
    public void setVersion(float version) {
        PreferenceUtil.putFloat("live_resource_version", version);
        String rootDirForVersion = getRootDirForVersion(version);
        rootDir = new File(rootDirForVersion);
    }

    /**
     * Scene and person paths from here on are relative to the resource root; they are meant for
     * open2, which looks in the versioned folder first and then in the assets.
     */
    public String getShaderBgPath() {
        return "resource/scene/shader_bg.png";
    }

    /**
     * An unknown scene id resolves to the first scene through getScene, so the path is always
     * built from some scene.
     */
    public String getSceneBgPath(short sceneID) {
        Scene scene = getScene(sceneID);
        return "resource/scene/bg/" + scene.getBgName() + ".png";
    }

    public String getSceneFgPath(short sceneID) {
        Scene scene = getScene(sceneID);
        return "resource/scene/fg/" + scene.getFgName() + ".png";
    }

    public String getRoadPath(short sceneID) {
        Scene scene = getScene(sceneID);
        return "resource/scene/road/" + scene.getRoadName() + ".png";
    }

    /**
     * Returns null when the scene defines no new foreground image.
     */
    public String getNewFgPath(short sceneID) {
        Scene scene = getScene(sceneID);
        String newFgName = scene.getNewFgName();
        if (newFgName != null)
            return "resource/scene/new_fg/" + newFgName + ".png";
        return null;
    }

    /**
     * Missing ids fall back to the scene at index 0 of the table, that is the one with the
     * smallest id, since SparseArray keeps keys sorted.
     */
    public Scene getScene(short sceneID) {
        return scenesById.get(sceneID, scenesById.valueAt(0));
    }

    public List<EmotionGroup> getEmotionGroups() {
        return emotionGroups;
    }

    /**
     * Same fallback as getScene: an unknown id yields the emotion with the smallest id.
     */
    public Emotion getEmotion(int emotionID) {
        return emotionsById.get(emotionID, emotionsById.valueAt(0));
    }

    public String getPersonDir(short personID) {
        return "resource/person/" + personID + "/";
    }

    /**
     * Built-in fallback images exist for emotion ids 2, 3 and 4; every other id, including 1 and
     * unknown ones, maps to touchimage1.
     */
    public static int getTouchImageRes(int emotionId) {
        int resId = R.drawable.touchimage1;
        if (emotionId == 2) {
            resId = R.drawable.touchimage2;
        } else if (emotionId == 3) {
            resId = R.drawable.touchimage3;
        } else if (emotionId == 4) {
            resId = R.drawable.touchimage4;
        }
        return resId;
    }

    public static void setTouchImage(ImageView tv, int emotionId) {
        String imagePath = getInstance().getTouchImagePath(emotionId);
        if (LocalFileUtil.isFileExists(imagePath)) {
            LogUtil2.debug("LiveResource","set image from file");
            tv.setImageURI(Uri.fromFile(new File(imagePath)));
        } else {
            LogUtil2.debug("LiveResource","[set image from drawable]");
            tv.setImageResource(getTouchImageRes(emotionId));
        }
    }

    /**
     * The id is passed through getEmotion first, so an unknown id points at the folder of the
     * fallback emotion rather than a folder that cannot exist.
     */
    private String getTouchImagePath(int emotionID) {
        String path = getEmotionDirPath(getEmotion(emotionID).getEmotionID()) + "touchImage.png";
        LogUtil2.error("LiveResource","[path] = " + path);
        return path;
    }

    private String getEmotionDirPath(int emotionId) {
        return getRootDir() + "/resource/emotion/" + emotionId + "/";
    }

    private String getEmotionBgmPath(int emotionID) {
        Emotion emotion = getEmotion(emotionID);
        return getEmotionDirPath(emotion.getEmotionID()) + emotion.getBgm();
    }

    /**
     * Returns either an absolute file path or, when the downloaded file is absent, a bare resource
     * name built from the requested id, e.g. emotion 3 gives "cheers_3"; callers must handle both
     * forms.
     */
    public static String getBgmPath(int emotionID) {
        String bgmPath = getInstance().getEmotionBgmPath(emotionID);
        LogUtil2.debug("LiveResource","[path] = " + bgmPath);
        if (LocalFileUtil.isFileExists(bgmPath)) {
            LogUtil2.debug("LiveResource","read bgm from file");
            return bgmPath;
        } else {
            LogUtil2.debug("LiveResource","read bgm from raw");
            return String.format("cheers_%d", emotionID);
        }
    }

    public static String getEmotionDataPath(int emotionID) {
        return getInstance().getRelativeEmotionDataPath(emotionID);
    }

    /**
     * Relative path for open2; like the other emotion paths it uses the resolved emotion's id.
     */
    private String getRelativeEmotionDataPath(int emotionID) {
        return "resource/emotion/" + getEmotion(emotionID).getEmotionID() + "/emotion.dat";
    }

    /**
     * An unknown id falls back by index: id % 2 picks the first or second stored person, e.g. a
     * missing id 7 returns the person at index 1. The table must hold at least two entries for an
     * odd id to find one.
     */
    public Person getPerson(short personID) {
        return personsById.get(personID, personsById.valueAt(personID % 2));
    }

    /**
     * The id is replaced by the resolved person's id, so directory and file name both follow the
     * fallback, e.g. "resource/person/5/5.dat".
     */
    public String getPersonDatPath(short personID) {
        personID = (short) getPerson(personID).getPersonID();
        return getPersonDir(personID) + personID + ".dat";
    }

    /**
     * Returns 0 when statuses are not loaded or the id has no entry.
     */
    public int getEmotionStatus(int emotionID) {
        return emotionStatus == null || emotionStatus.statuses == null ? 0 : emotionStatus.statuses.get(emotionID, 0);
    }
    /**
     * SparseIntArray.get returns 0 for unknown ids, so clearing a flag that was never set changes
     * nothing and marks nothing dirty. With persist false the change stays in memory and dirty
     * until a later saveEmotionStatus.
     */
    public void setEmotionStatus(int emotionID, boolean value, boolean persist) {
        int iValue = value ? 1 : 0;
        if (emotionStatus.statuses.get(emotionID) != iValue) {
            emotionStatus.statuses.put(emotionID, iValue);
            statusDirty = true;
            LogUtil2.debug("LiveResource","emotion status changed[emotion_id = " + emotionID + ", status = " + iValue + "]");
            if (persist) {
                saveEmotionStatus();
            }
        }
    }

    /**
     * Order matters: emotions are loaded before their statuses because loadEmotionStatus builds
     * from emotionsById. getCurrentVersion in the log line may itself store the default version on
     * first run.
     */
    public void init() {
        LogUtil2.debug("LiveResource","load live resource ,current version[" + getCurrentVersion() + "]");

        String rootDir = getRootDir();
        // getRootDir already sets this.rootDir, so this block mainly creates the version folder on
        // disk when it is missing.
        if (rootDir != null) {
            if (this.rootDir == null) {
                this.rootDir = new File(rootDir);
            }
            if (!this.rootDir.exists()) {
                this.rootDir.mkdirs();
            }
        }

        if (this.rootDir != null) {
            loadEmotions();
            loadEmotionStatus();
            loadScenes();
            loadPersons();
        }
    }

    /**
     * Parses all JSON files again against the current rootDir; used after a new bundle has been
     * installed.
     */
    public void reload() {
        init();
    }

    /**
     * If person.json cannot be read or is empty, Gson returns null or an empty list and the
     * previously loaded table is kept unchanged.
     */
    private void loadPersons() {
        if (personsById == null) {
            personsById = new SparseArray<>();
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<Person>>() {}.getType();

        String personJson = readJsonResource("person.json");
        List<Person> persons = gson.fromJson(personJson, type);
        // The table is cleared only once new data is in hand, so a bad file never leaves it empty;
        // duplicate ids keep the last entry.
        if (persons != null && persons.size() > 0) {
            personsById.clear();
            for (Person person : persons) {
                personsById.put(person.getPersonID(), person);
            }
        }
    }

    /**
     * Same keep-on-failure rule as loadPersons, applied to scene.json.
     */
    private void loadScenes() {
        if (scenesById == null) {
            scenesById = new SparseArray<>();
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<Scene>>() {}.getType();

        String sceneJson = readJsonResource("scene.json");
        List<Scene> scenes = gson.fromJson(sceneJson, type);
        if (scenes != null && scenes.size() > 0) {
            scenesById.clear();
            for (Scene scene : scenes) {
                scenesById.put(scene.getSceneID(), scene);
            }
        }
    }

    /**
     * Disabled groups are dropped whole; in enabled groups disabled emotions are removed from the
     * group's own list, so the UI list and emotionsById hold the same enabled emotions.
     */
    private void loadEmotions() {
        // group
        if (emotionGroups == null) {
            emotionGroups = new ArrayList<>();
        }
        // emotion
        if (emotionsById == null) {
            emotionsById = new SparseArray<>();
        }
        // read json
        Gson gson = new Gson();
        Type type = new TypeToken<List<EmotionGroup>>() {}.getType();

        String emotionJson = readJsonResource("emotion.json");

        List<EmotionGroup> emotionGroups = gson.fromJson(emotionJson, type);
        if (emotionGroups != null && emotionGroups.size() > 0) {
            this.emotionGroups.clear();
            this.emotionsById.clear();
            for (EmotionGroup group : emotionGroups) {
                if (group.getDisabled() == 0 && group.getEmotions() != null) {
                    // Removing shifts the next element into slot i, so i is stepped back to
                    // examine it. For emotions [A, B(disabled), C], B is removed at i = 1, i
                    // becomes 0 and the loop then reads C at index 1.
                    for (int i = 0; i < group.getEmotions().size(); i++) {
                        Emotion emotion = group.getEmotions().get(i);
                        if (emotion != null) {
                            if (emotion.getDisabled() == 0) {
                                emotionsById.put(emotion.getEmotionID(), emotion);
                            } else {
                                group.getEmotions().remove(i);
                                i--;
                            }
                        }
                    }
                    this.emotionGroups.add(group);
                }
            }
        }
    }

    /**
     * Runs only when emotions are loaded. With no status file it seeds each emotion's flag from
     * its update value in emotion.json; otherwise it reads the saved flags and, if the saved
     * version differs from the current one, adds flags for emotions not seen before. Either way
     * the result is written back.
     */
    private void loadEmotionStatus() {
        int i;
        if (emotionsById.size() > 0) {// 已经加载emotion.json资源
            String emotionStatusJson = readJsonResource("emotion_status.json");
            // readJsonResource also returns null for an empty file, so an empty status file is
            // treated like a missing one and rebuilt from emotion.json.
            if (emotionStatusJson == null) {// 首次游戏时，依据emotion.json文件创建EmotionStatus文件
                try {
                    new File(getRootDir(), "emotion_status.json").createNewFile();
                    if (emotionStatus == null) {
                        emotionStatus = new EmotionStatus();
                        emotionStatus.statuses = new SparseIntArray();
                    }

                    emotionStatus.version = getCurrentVersion();
                    emotionStatus.statuses.clear();

                    for (i = 0; i < emotionsById.size(); i++) {
                        int key = emotionsById.keyAt(i);
                        Emotion emotion = emotionsById.valueAt(i);
                        emotionStatus.statuses.put(key, emotion.getUpdate());
                    }

                    LogUtil2.debug("LiveResource","first time for use, UpdateStatus is null, we create now");
                } catch (IOException e) {
                    LogUtil2.debug("LiveResource","check emotion update status failed[" + e.getMessage() + "]", e);
                }
            } else {// 读取mEmotionStatus文件
                try {
                    if (emotionStatus == null) {
                        emotionStatus = new EmotionStatus();
                        emotionStatus.statuses = new SparseIntArray();
                    }

                    JSONObject emotionJsonObject = new JSONObject(emotionStatusJson);
                    // optDouble yields NaN when version is missing, which then never equals the
                    // current version and triggers the merge below.
                    emotionStatus.version = (float) emotionJsonObject.optDouble("version");

                    JSONArray statusObjs = emotionJsonObject.optJSONArray("statuses");
                    emotionStatus.statuses.clear();
                    for (int j = 0; j < statusObjs.length(); j++) {
                        JSONObject json = statusObjs.getJSONObject(j);
                        int id = json.optInt("emotionId");
                        int val = json.optInt("update");
                        emotionStatus.statuses.put(id, val);
                    }

                    // Versions are compared as strings of their float values, e.g. "1.06" against
                    // "1.07".
                    if (!(emotionStatus.version + "").equals(getCurrentVersion() + "")) {// 版本变更以后
                        for (i = 0; i < emotionsById.size(); i++) {
                            int key = emotionsById.keyAt(i);
                            Emotion emotion = emotionsById.valueAt(i);
                            // 删除被禁用的动画数据
                            if (emotion.getDisabled() == 1) {
                                emotionsById.removeAt(i);
                                i--;
                            } else if (emotionStatus.statuses.get(key, -1) == -1) {// 新增的动画数据
                                // 记录到当前状态
                                emotionStatus.statuses.put(key, emotion.getUpdate());
                            }
                        }
                    }

                    LogUtil2.debug("LiveResource","mEmotionStatus is read from emotion.json, success");
                } catch (JSONException e) {
                    LogUtil2.debug("LiveResource","read mEmotionStatus failed[" + e.getMessage() + "]", e);
                }
            }

            // Forces a write on every load, so the file always reflects the current version and
            // merged flags.
            statusDirty = true;
            saveEmotionStatus();
        }
    }

    /**
     * Writes {"version": v, "statuses": [{"emotionId": id, "update": flag}, ...]} into the current
     * root folder, the same layout loadEmotionStatus reads.
     */
    public void saveEmotionStatus() {
        if (statusDirty) {
            if (emotionStatus != null) {
                File emotionStatusFile = new File(getRootDir(), "emotion_status.json");
                LogUtil2.debug("LiveResource","write file => " + emotionStatusFile);

                FileOutputStream outputStream = null;
                try {
                    if (!emotionStatusFile.exists()) {
                        emotionStatusFile.createNewFile();
                    }
                    outputStream = new FileOutputStream(emotionStatusFile);

                    JSONObject json = new JSONObject();
                    JSONArray statusObjs = new JSONArray();
                    for (int i = 0; i < emotionStatus.statuses.size(); i++) {
                        JSONObject obj = new JSONObject();
                        obj.put("emotionId", emotionStatus.statuses.keyAt(i));
                        obj.put("update", emotionStatus.statuses.valueAt(i));
                        statusObjs.put(obj);
                    }
                    json.put("version", emotionStatus.version);
                    json.put("statuses", statusObjs);
                    outputStream.write(json.toString().getBytes());
                    outputStream.flush();
                    outputStream.close();
                    LogUtil2.debug("LiveResource","saveEmotionStatus success, UpdateStatus = " + emotionStatus);
                } catch (Exception e) {
                    LogUtil2.debug("LiveResource","saveEmotionStatus failed", e);
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }

            // The dirty flag is cleared even when writing failed or there was nothing to write, so
            // a failed write is not retried automatically.
            statusDirty = false;
        }
    }

    /**
     * Returns null when the file cannot be opened, is empty, or is not read completely in one
     * read; callers treat null as no data.
     */
    private String readJsonResource(String fileName) {
        InputStream stream = null;
        String result = null;
        try {
            stream = open2(fileName);
            // One read with a buffer sized by available() is relied on to take the whole file.
            byte[] buffer = new byte[stream.available()];
            int readCount = stream.read(buffer);
            if (readCount == buffer.length && readCount > 0) {
                result = new String(buffer);
            }
            stream.close();
            LogUtil2.debug("LiveResource","read " + fileName + " success, data = " + emotionGroups);
        } catch (IOException e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            LogUtil2.warn("LiveResource","read jsonFile[" + fileName + "] failed", e);
        }
        return result;
    }

    @Override
    public InputStream open2(String path) throws IOException {
        LogUtil2.debug("LiveResource","[res path] = " + path);

        try {
            String filePath = getRootDir() + "/" + path;
            if (LocalFileUtil.isFileExists(filePath)) {
                LogUtil2.debug("LiveResource","read from file path = " + filePath);
                return new FileInputStream(filePath);
            } else {
                LogUtil2.debug("LiveResource","read from assets");
                return MyApplication.getInstance().getAssets().open(path);
            }
        } catch (FileNotFoundException e) {
            LogUtil2.debug("LiveResource","read from assets");
            return MyApplication.getInstance().getAssets().open(path);
        }
    }

    /**
     * In-memory form of emotion_status.json: the resource version the flags were saved with, and a
     * map from emotion id to update flag.
     */
    private class EmotionStatus {
        float version;
        SparseIntArray statuses;

        @Override
        public String toString() {
            return String.format("{version|%.2f, statuses|%s}", version, statuses);
        }
    }
}
