/*
 * Gathers defaults shared across this package: four path and marker strings restored at class load
 * by a private XOR routine, image size thresholds, thread counts, timeouts and ports.
 * MediaSettings copies several of these as starting values and returns the threshold ones when its
 * own field is not positive.
 */
package cn.fenverel.phone.project;

/**
 * Some constants used in application
 * 
 */
public class ProjectConstants {
    /**
     * Each string constant is computed once during class initialization, so its value is fixed for
     * the life of the class.
     */
    public static final String IW_IMG_PATH = inflate("");

    public static final String IW_DOC_PATH = inflate("");

    public static final String IW_TABLE_TO_IMAGE_WORKING_DIR = inflate("");
    public static final String IMG_DIMENSION_MARKER = inflate("");

    public static final int DEFAULT_IMG_WIDTH_THRESHOLD = 320;
    public static final int DEFAULT_IMG_HEIGHT_THRESHOLD = 4800;
    public static final int LARGE_IMG_WIDTH_THRESHOLD = 480;
    public static final int LARGE_IMG_HEIGHT_THRESHOLD = 8000;
    public static final int THUMBNAIL_IMG_WIDTH_THRESHOLD = 48;
    public static final int THUMBNAIL_IMG_HEIGHT_THRESHOLD = 64;
    public static final int THREAD_SHUTDOWN_TIMEOUT_IN_SECONDS = 10;
    public static final int IMG_CACHE_CAPACITY = 20;
    /**
     * 3 * 10 * 1000 = 30000 milliseconds, that is 30 seconds.
     */
    public static final int CONNECTION_TIMEOUT_IN_MILLISECONDS = 3 * 10 * 1000;
    /**
     * 1 * 60 = 60 seconds.
     */
    public static final int IDLE_CONNECTION_TIMEOUT_IN_SECONDS = 1 * 60;
    public static final int INCOMING_ACCEPTOR_THREADS = 50;
    public static final int INCOMING_WORKER_THREADS = 200;
    public static final int OUTGOING_WORKER_THREADS = 200;
    public static final int DEFAULT_MEDIA_CAPTURER_DATA_SAVING_INTERVAL_IN_MINUTES = 30;
    public static final int DEFAULT_PORT = 9999;
    /**
     * -1 lies outside the valid port range, so the shadow port is unset by default.
     */
    public static final int DEFAULT_SHADOW_PORT = -1;
    /**
     * MediaSettings starts its caching thread cap here and rejects any new value below 5.
     */
    public static final int MEDIA_CATCH_MAX_THREADS = 30;
    public static final int TABLE_TO_IMAGE_MAX_THREADS = 10;
    public static final int IMAGE_STORING_ON_DISK_MAX_THREADS = 10;
    public static final int USER_METHOD_TIMEOUT_IN_MILLISECONDS=15000;
    /**
     * 3000 ms, six times the 500 ms floor that MediaSettings enforces on this timeout.
     */
    public static final int SYSTEM_MEDIA_PROCESSING_METHOD_TIMEOUT_IN_MILLISECONDS=3000;

    // Restores an encoded string by XOR-ing each char with a rotating 5-value key
    private static String inflate(String encoded) {
        // Uses a different key sequence from the routine in MediaSettings, so a string must be
        // restored by the class that holds it.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
