package cn.evvinix.run.utils.callback;

/**
 * Callbacks of a DownloadTask, on the main thread: onStart before the first byte, onSuccess each
 * time the progress advances, onUpdate once the file is complete, onError(code) on failure
 * (1 network or file error, 2 HTTP error status, 3 malformed URL).
 */
public interface AuthListener {

    void onStart();

    void onError(int code);

    /** The download advanced; read getProgress/getDownloadedSize/getTotalSize. */
    void onSuccess(DownloadTask task);

    /** The file is complete at the destination path. */
    void onUpdate(DownloadTask task);

    /** Does nothing on every callback; override what you need. */
    class Adapter2 implements AuthListener {
        @Override
        public void onStart() {
        }

        @Override
        public void onError(int code) {
        }

        @Override
        public void onSuccess(DownloadTask task) {
        }

        @Override
        public void onUpdate(DownloadTask task) {
        }
    }
}
