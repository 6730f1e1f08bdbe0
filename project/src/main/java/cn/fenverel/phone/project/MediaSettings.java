/*
 * Holds one process-wide set of media settings: size thresholds for large images and thumbnails, a
 * flag for shrinking images that already fit, three maximum thread counts and a processing
 * timeout. Each field starts from a ProjectConstants default. Each setter applies a floor, and a
 * rejected value leaves the previous one in place. The current thumbnail and large-image
 * dimensions also feed two marker-parameter strings, each built from a prefix restored at class
 * load.
 */
package cn.fenverel.phone.project;

/**
 * Global settings for media processing: size thresholds for large images and
 * thumbnails, and limits on media processing threads and timeouts.
 */
public class MediaSettings {
    /**
     * The private constructor makes instance() the only way to get an object, so every caller
     * reads and writes the same thresholds.
     */
    private MediaSettings() {
    }

    private static MediaSettings sharedInstance;

    /**
     * The object is created on the first call and the same one is returned on every later call.
     */
    public static MediaSettings instance() {
        if (sharedInstance == null) {
            sharedInstance = new MediaSettings();
        }
        return sharedInstance;
    }

    private int largeImgWidthThreshold = ProjectConstants.LARGE_IMG_WIDTH_THRESHOLD;
    private int largeImgHeightThreshold = ProjectConstants.LARGE_IMG_HEIGHT_THRESHOLD;
    private int thumbnailImgWidthThreshold = ProjectConstants.THUMBNAIL_IMG_WIDTH_THRESHOLD;
    private int thumbnailImgHeightThreshold = ProjectConstants.THUMBNAIL_IMG_HEIGHT_THRESHOLD;
    private boolean imgFootprintShrinkEvenIfDimensionNotExceedThreshold = true;

    private int mediaCachingMaxThreads = ProjectConstants.MEDIA_CATCH_MAX_THREADS;
    private int table2ImgMaxThreads = ProjectConstants.TABLE_TO_IMAGE_MAX_THREADS;
    private int imageStoringOnDiskMaxThreads = ProjectConstants.IMAGE_STORING_ON_DISK_MAX_THREADS;
    private int systemMediaProcessingTimeoutInMS = ProjectConstants.SYSTEM_MEDIA_PROCESSING_METHOD_TIMEOUT_IN_MILLISECONDS;

    public static int ctrlFlag = 0;

    /**
     * Concatenation runs left to right on a String, so width and height are joined with no
     * separator; with the defaults 48 and 64 the prefix is followed by "4864".
     */
    public String getThumbnailImgDimMarkerParam(){
        return dimMarkerParams[0] + getThumbnailImgWidthThreshold() + "" + getThumbnailImgHeightThreshold();
    }

    public String getLargeImgDimMarkerParam(){
        return dimMarkerParams[1] + getLargeImgWidthThreshold() + "" + getLargeImgHeightThreshold();
    }

    /**
     * The field can only be non-positive if it was never set, because the setter refuses such
     * values; the fallback then returns the constant, for example 480.
     */
    public int getLargeImgWidthThreshold() {
        return largeImgWidthThreshold>0?largeImgWidthThreshold:ProjectConstants.LARGE_IMG_WIDTH_THRESHOLD;
    }

    /**
     * Zero or negative input is ignored silently; unlike the thread-count setters, no result tells
     * the caller whether the value was kept.
     */
    public void setLargeImgWidthThreshold(int largeImgWidthThreshold) {
        if (largeImgWidthThreshold>0) {
            this.largeImgWidthThreshold = largeImgWidthThreshold;
        }
    }

    public int getLargeImgHeightThreshold() {
        return largeImgHeightThreshold>0?largeImgHeightThreshold:ProjectConstants.LARGE_IMG_HEIGHT_THRESHOLD;
    }

    public void setLargeImgHeightThreshold(int largeImgHeightThreshold) {
        if (largeImgHeightThreshold>0) {
            this.largeImgHeightThreshold = largeImgHeightThreshold;
        }
    }

    public int getThumbnailImgWidthThreshold() {
        return thumbnailImgWidthThreshold>0?thumbnailImgWidthThreshold:ProjectConstants.THUMBNAIL_IMG_WIDTH_THRESHOLD;
    }

    public void setThumbnailImgWidthThreshold(int thumbnailImgWidthThreshold) {
        if (thumbnailImgWidthThreshold>0) {
            this.thumbnailImgWidthThreshold = thumbnailImgWidthThreshold;
        }
    }

    public int getThumbnailImgHeightThreshold() {
        return thumbnailImgHeightThreshold>0?thumbnailImgHeightThreshold:ProjectConstants.THUMBNAIL_IMG_HEIGHT_THRESHOLD;
    }

    public void setThumbnailImgHeightThreshold(int thumbnailImgHeightThreshold) {
        if (thumbnailImgHeightThreshold>0) {
            this.thumbnailImgHeightThreshold = thumbnailImgHeightThreshold;
        }
    }

    /**
     * Defaults to true, so shrinking is applied even to images within both thresholds unless it is
     * turned off.
     */
    public boolean enableImgFootprintShrinkEvenIfDimensionNotExceedThreshold() {
        return imgFootprintShrinkEvenIfDimensionNotExceedThreshold;
    }

    public void setImgFootprintShrinkEvenIfDimensionNotExceedThreshold(boolean imgFootprintShrinkEvenIfDimensionNotExceedThreshold) {
        this.imgFootprintShrinkEvenIfDimensionNotExceedThreshold = imgFootprintShrinkEvenIfDimensionNotExceedThreshold;
    }

    public int getMediaCachingMaxThreads() {
        return mediaCachingMaxThreads;
    }

    /**
     * Sets the limit if it is at least 5.
     * @param mediaCachingMaxThreads
     * @return whether the new limit was accepted
     */
    public boolean setMediaCachingMaxThreads(int mediaCachingMaxThreads) {
        boolean ok = false;
        if (mediaCachingMaxThreads>=5) {
            this.mediaCachingMaxThreads = mediaCachingMaxThreads;
            ok = true;
        }
        return ok;
    }

    public int getTable2ImgMaxThreads() {
        return table2ImgMaxThreads;
    }

    /**
     * Same floor of 5 as the caching cap: a call with 4 returns false and the count stays at its
     * default of 10.
     */
    public boolean setTable2ImgMaxThreads(int table2ImgMaxThreads) {
        boolean ok = false;
        if (table2ImgMaxThreads>=5) {
            this.table2ImgMaxThreads = table2ImgMaxThreads;
            ok = true;
        }
        return ok;
    }

    public int getImageStoringOnDiskMaxThreads() {
        return imageStoringOnDiskMaxThreads;
    }

    public boolean setImageStoringOnDiskMaxThreads(int imageStoringOnDiskMaxThreads) {
        boolean ok = false;
        if (imageStoringOnDiskMaxThreads>=5){
            this.imageStoringOnDiskMaxThreads = imageStoringOnDiskMaxThreads;
            ok = true;
        }
        return ok;
    }

    public int getSystemMediaProcessingTimeoutInMS() {
        return systemMediaProcessingTimeoutInMS;
    }

    /**
     * The floor is 500 ms, so 499 returns false and the previous timeout, 3000 ms by default,
     * remains.
     */
    public boolean setSystemMediaProcessingTimeoutInMS(int systemMediaProcessingTimeoutInMS) {
        boolean ok = false;
        if (systemMediaProcessingTimeoutInMS>=500) {
            this.systemMediaProcessingTimeoutInMS = systemMediaProcessingTimeoutInMS;
            ok = true;
        }
        return ok;
    }

    /**
     * Filled once during class initialization; index 0 prefixes the thumbnail marker and index 1
     * prefixes the large-image marker.
     */
    private static final String[] dimMarkerParams = {inflate(""), inflate("")};

    // Restores an encoded string by XOR-ing each char with a rotating 5-value key
    private static String inflate(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the position modulo 5, so positions 0, 5 and 10 share one
            // key; running the routine on its own output gives back the input, since XOR with a
            // fixed value undoes itself.
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the JVM's canonical instance for equal contents.
        return new String(chars).intern();
    }

}
