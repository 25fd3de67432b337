/*
 * App-wide constants grouped in nested interfaces and enums: date patterns, decimal size units and
 * millisecond time units, review and survey intervals, server addresses and web paths, node types
 * and classification levels, status codes, extension tables, storage directory names, job and
 * notification ids, restriction keys and HTTP timeouts. It holds no state; the only behavior is
 * the rating carried by FeedbackType.
 */
package at.drei.cloud;

public class DreiCloudConstants {

    // ----------------------------------------------------------------------------------------------------

    public static final String DATE_FORMAT_DB = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Has no colons or spaces, so formatted dates can be used in file names.
     */
    public static final String DATE_FORMAT_FILE = "yyyy-MM-dd_HH-mm-ss";
    /**
     * Day-first view patterns; month names follow the locale of the formatter that uses them.
     */
    public static final String DATE_FORMAT_VIEW_LONG = "d. MMM yyyy, HH:mm";
    public static final String DATE_FORMAT_VIEW_SHORT = "d. MMM yyyy";

    // ----------------------------------------------------------------------------------------------------

    public static final long KB = 1000;
    /**
     * Units are decimal, not binary: 1 MB is 1,000,000 bytes.
     */
    public static final long MB = 1000 * 1000;
    /**
     * Computed in int arithmetic; 1,000,000,000 still fits under the int maximum of 2,147,483,647.
     */
    public static final long GB = 1000 * 1000 * 1000;
    /**
     * The L makes the product long; 10^12 would overflow int.
     */
    public static final long TB = 1000L * 1000 * 1000 * 1000;
    public static final long SECOND = 1000;
    public static final long MINUTE = 1000 * 60;
    public static final long HOUR = 1000 * 60 * 60;
    /**
     * 86,400,000 ms, computed in int arithmetic and still within range.
     */
    public static final long DAY = 1000 * 60 * 60 * 24;

    // ----------------------------------------------------------------------------------------------------

    public static final long APP_REVIEW_INITIAL_INTERVAL = 14 * 24 * HOUR;
    public static final long APP_REVIEW_INTERVAL = 180 * 24 * HOUR;
    public static final long APP_REVIEW_DELAY_INTERVAL = 24 * HOUR;

    public static final long NPS_INITIAL_INTERVAL = 14 * 24 * HOUR;
    public static final long NPS_INTERVAL = 90 * 24 * HOUR;

    public interface ServerUrls {
        /**
         * Base addresses have no trailing slash, while the web paths start with one, so joining
         * them gives a single slash.
         */
        String TEAM = "https://cloud.drei.at";
        String HEROES = "https://heroes.pelladex.com";
    }

    public interface UserProfileAttributes {
        String NPS_NEXT_DISPLAY_AT = "pelladex_nps_nextdisplay";
    }

    public interface NodeIds {
        /**
         * Node id 0 marks the root.
         */
        long ROOT = 0;
    }

    public interface NodeTypes {
        String ROOM = "room";
        String FOLDER = "folder";
        String FILE = "file";
        String ROOT = "root";
    }

    public interface NodeClassification {
        /**
         * Levels rise from 1 to 4 with confidentiality.
         */
        int PUBLIC = 1;
        int INTERNAL = 2;
        int CONFIDENTIAL = 3;
        int STRICTLY_CONFIDENTIAL = 4;
    }

    public interface WebUiPaths {
        String SHARE_DOWNLOAD_LINK = "/#/public/shares-downloads";
        String SHARE_UPLOAD_LINK = "/#/public/shares-uploads";
    }

    /**
     * Each type carries a rating of -1, 0 or 1.
     */
    public enum FeedbackType {

        NEGATIVE(-1),
        UNKNOWN(0),
        POSITIVE(1);


        private int mRating;


        FeedbackType(int rating) {
            mRating= rating;
        }

        public int getRating() {
            return mRating;
        }

    }

    // ----------------------------------------------------------------------------------------------------

    public interface JobIds {
        /**
         * Job ids and notification ids are separate numbering spaces, so equal numbers do not
         * clash.
         */
        int CAMERA_UPLOAD_LOOP = 1;
        int CAMERA_UPLOAD = 2;
    }

    public interface NotificationIds {
        int UPLOAD = 1;
        int CAMERA_UPLOAD = 2;
        int DOWNLOAD = 3;
        int DOCUMENT_PROVIDER = 4;
        int AUDIO_PLAYER = 5;
    }

    public interface NotificationChannelIds {
        String UPLOADS = "uploads";
        String DOWNLOADS = "downloads";
        String CAMERA_UPLOADS = "camera_uploads";
        String DOCUMENT_PROVIDER = "document_provider";
    }

    // ----------------------------------------------------------------------------------------------------

    public interface PreviewStatus {

        /**
         * Preview and thumbnail use the same scheme: -1 for an unreadable image, 0 for none, 1 for
         * present.
         */
        int CORRUPTED_IMAGE = -1;
        int HAS_NO_PREVIEW = 0;
        int HAS_PREVIEW = 1;

    }

    public interface ThumbnailStatus {

        int CORRUPTED_IMAGE = -1;
        int HAS_NO_THUMBNAIL = 0;
        int HAS_THUMBNAIL = 1;

    }

    public interface DownloadStatus {

        /**
         * Download and upload share codes 0 to 6; only downloads have PINNED (7).
         */
        int NONE = 0;
        int CREATED = 1;
        int STARTED = 2;
        int RUNNING = 3;
        int CANCELED = 4;
        int FINISHED = 5;
        int FAILED = 6;
        int PINNED = 7;

    }

    public interface UploadStatus {

        int NONE = 0;
        int CREATED = 1;
        int STARTED = 2;
        int RUNNING = 3;
        int CANCELED = 4;
        int FINISHED = 5;
        int FAILED = 6;

    }

    // ----------------------------------------------------------------------------------------------------

    public enum FileFilter {

        NONE,
        AUDIO,
        DOCUMENT,
        IMAGE,
        VIDEO,

    }

    public enum SortMethod {

        NAME,
        EXTENSION,
        LAST_MODIFIED,
        SIZE_USED

    }

    public enum LayoutType {

        LIST,
        GRID

    }

    // ----------------------------------------------------------------------------------------------------

    public interface AppIcons {
        int DEFAULT = 1;
        int RED = 2;
        int WHITE = 3;
    }

    public interface CameraUploadItems {
        String ALL = "all";
        String PHOTOS = "photos";
    }

    // ----------------------------------------------------------------------------------------------------

    public interface SupportedFileExtensions {

        /**
         * Lowercase extensions the app can play or show itself; a subset of the broader tables
         * below.
         */
        String[] AUDIO = {"aac", "m4a", "mp3", "ogg", "wav"};
        String[] IMAGE = {"bmp", "gif", "jpeg", "jpg", "png"};
        String[] VIDEO = {"3gp", "m4v", "mkv", "mov", "mp4", "webm"};

    }

    public interface FileExtensions {

        /**
         * "ogg" is listed under both AUDIO and VIDEO, here and in FileCategories, so the category
         * depends on which list a caller checks first.
         */
        String[] AUDIO = {"aac", "m4a", "mid", "midi", "mp3", "mpa", "ogg", "voc", "wav", "wma"};
        String[] IMAGE = {"bmp", "gif", "jpg", "jpeg", "png", "psd", "tif", "tiff", "xcf"};
        String[] EXCEL = {"xls", "xlsm", "xlsx"};
        String[] PDF = {"pdf"};
        String[] POWERPOINT = {"ppt", "pptm", "pptx"};
        String[] TEXT = {"txt"};
        String[] VIDEO = {"avi", "flv", "m4v", "mkv", "mp4", "mov", "mpg", "ogg", "vob", "webm", "wmv"};
        String[] WORD = {"doc", "docm", "docx"};

    }

    public interface FileCategories {

        String[] AUDIO = {"aac", "m4a", "mid", "midi", "mp3", "mpa", "ogg", "voc", "wav", "wma"};
        /**
         * DOCUMENT is the union of the EXCEL, PDF, POWERPOINT, TEXT and WORD extensions above.
         */
        String[] DOCUMENT = {"doc", "docm", "docx", "pdf", "ppt", "pptm", "pptx", "txt", "xls", "xlsm", "xlsx"};
        String[] IMAGE = {"bmp", "gif", "jpg", "jpeg", "png", "psd", "tif", "tiff", "xcf"};
        String[] TEXT = {"txt"};
        String[] VIDEO = {"avi", "flv", "m4v", "mkv", "mp4", "mov", "mpg", "ogg", "vob", "webm", "wmv"};

    }

    public enum FileType {

        AUDIO,
        IMAGE,
        TEXT,
        VIDEO,
        UNKNOWN

    }

    // ----------------------------------------------------------------------------------------------------

    public interface FilePaths {
        /**
         * Directory names relative to a base; BrandingHelper places BRANDING under the app's files
         * directory.
         */
        String AVATARS = "avatars";
        String BRANDING = "branding";
        String DOWNLOADS = "downloads";
        String IMAGES = "images";
        String THUMBNAILS = "thumbnails";
        String UPLOADS = "uploads";
    }

    // ----------------------------------------------------------------------------------------------------

    public interface AppFlavors {
        String DEVELOP = "develop";
        String PELLADEX = "pelladex";
        String BRANDING = "branding";
    }

    public interface AppRestrictionKeys {
        /**
         * Key looked up in the managed restrictions bundle by AppRestrictionsReceiver.
         */
        String SERVER_URL = "serverURL";
    }

    // ----------------------------------------------------------------------------------------------------

    public static final String OAUTH_TOKEN_TYPE = "Bearer";

    public static final int HTTP_CONNECT_TIMEOUT = 5;
    public static final int HTTP_READ_TIMEOUT = 5;
    public static final int HTTP_WRITE_TIMEOUT = 5;

    // ----------------------------------------------------------------------------------------------------

    public interface MinimumApiVersions {
        String UPLOAD_SHARE_NAME_NOT_UNIQUE = "4.10.0";
    }

}
