/*
 * Holds the SQL table and column names for the app's database as string constants, with one static
 * nested class per table. Each nested class implements BaseColumns, which supplies the _ID column
 * name "_id". Each class then adds a TABLE name, its COLUMN_ names and one or more PROJECTION_
 * arrays that list columns in a fixed order. DbMigrator in this package builds its SELECT
 * statements against the old database from the AuthTokenEntry, ServerDataEntry, BrandingDataEntry
 * and UserEntry constants, so those strings must match the column names really present there.
 */
package at.drei.cloud.data;

import android.provider.BaseColumns;

/**
 * Table and column names of the database.
 */
public class DbContract {

    /**
     * Private, so the outer holder cannot be instantiated from outside this class; callers only
     * reach its static nested classes and their constants.
     */
    private DbContract() {
    }

    /**
     * Simple entity relation.
     */
    public static class AuthTokenEntry implements BaseColumns {
        /**
         * The migrator reads the old token row through this table name and the two column names
         * below, but writes to the new database with literal strings, so renaming one of these
         * constants changes only the read side of that copy.
         */
        public static final String TABLE = "auth_token";
        public static final String COLUMN_ACCESS_TOKEN = "access_token";
        public static final String COLUMN_REFRESH_TOKEN = "refresh_token";
        /**
         * Three columns in index order, _id at 0, access token at 1 and refresh token at 2; a
         * query that passes this array as its column list returns a cursor with the columns at
         * exactly these positions.
         */
        public static final String[] PROJECTION_ALL = new String[]{
                AuthTokenEntry._ID,
                AuthTokenEntry.COLUMN_ACCESS_TOKEN,
                AuthTokenEntry.COLUMN_REFRESH_TOKEN
        };

        /**
         * Protected rather than private, so code in this package or a subclass can still create or
         * extend the holder; the class has no instance fields, so an instance carries no state.
         */
        protected AuthTokenEntry() {
        }
    }

    /**
     * Simple entity relation.
     */
    public static class ServerDataEntry implements BaseColumns {
        /**
         * Only the version column has a constant here; the migrator's SELECT on this table also
         * names further columns as literals that have no constant in this class.
         */
        public static final String TABLE = "server_data";
        public static final String COLUMN_VERSION = "version";
        /**
         * Two columns, _id at index 0 and version at index 1.
         */
        public static final String[] PROJECTION_ALL = new String[]{
                ServerDataEntry._ID,
                ServerDataEntry.COLUMN_VERSION
        };

        protected ServerDataEntry() {
        }
    }

    /**
     * Simple entity relation.
     */
    public static class BrandingDataEntry implements BaseColumns {
        /**
         * The migrator's SELECT lists the fifteen non-_ID columns below in the same order as
         * PROJECTION_ALL and reads each one by its position, so inserting or reordering names here
         * does not move its indexes, which are fixed in its own code.
         */
        public static final String TABLE = "branding_data";
        public static final String COLUMN_SERVER_URL = "server_url";
        /**
         * The migrator reads changed_at and downloaded_at with getLong and colorize_ui_bars with
         * getInt, while every other branding column is read as a string.
         */
        public static final String COLUMN_CHANGED_AT = "changed_at";
        public static final String COLUMN_DOWNLOADED_AT = "downloaded_at";
        public static final String COLUMN_PRODUCT_NAME = "product_name";
        public static final String COLUMN_PRIMARY_COLOR = "primary_color";
        public static final String COLUMN_PRIMARY_DARK_COLOR = "primary_dark_color";
        public static final String COLUMN_ACCENT_COLOR = "accent_color";
        public static final String COLUMN_COLORIZE_UI_BARS = "colorize_ui_bars";
        public static final String COLUMN_START_BACKGROUND = "start_background";
        public static final String COLUMN_START_LOGO = "start_logo";
        public static final String COLUMN_START_INGREDIENT_LOGO = "start_ingredient_logo";
        public static final String COLUMN_DRAWER_HEADER_LOGO = "drawer_header_logo";
        public static final String COLUMN_IMPRINT_URL = "imprint_url";
        public static final String COLUMN_PRIVACY_URL = "privacy_url";
        public static final String COLUMN_SUPPORT_URL = "support_url";
        /**
         * Sixteen columns; because _ID takes index 0 here, each branding column sits one place
         * later than in the migrator's cursor, e.g. COLUMN_COLORIZE_UI_BARS is index 8 in this
         * array and index 7 there.
         */
        public static final String[] PROJECTION_ALL = new String[]{
                BrandingDataEntry._ID,
                BrandingDataEntry.COLUMN_SERVER_URL,
                BrandingDataEntry.COLUMN_CHANGED_AT,
                BrandingDataEntry.COLUMN_DOWNLOADED_AT,
                BrandingDataEntry.COLUMN_PRODUCT_NAME,
                BrandingDataEntry.COLUMN_PRIMARY_COLOR,
                BrandingDataEntry.COLUMN_PRIMARY_DARK_COLOR,
                BrandingDataEntry.COLUMN_ACCENT_COLOR,
                BrandingDataEntry.COLUMN_COLORIZE_UI_BARS,
                BrandingDataEntry.COLUMN_START_BACKGROUND,
                BrandingDataEntry.COLUMN_START_LOGO,
                BrandingDataEntry.COLUMN_START_INGREDIENT_LOGO,
                BrandingDataEntry.COLUMN_DRAWER_HEADER_LOGO,
                BrandingDataEntry.COLUMN_IMPRINT_URL,
                BrandingDataEntry.COLUMN_PRIVACY_URL,
                BrandingDataEntry.COLUMN_SUPPORT_URL
        };

        protected BrandingDataEntry() {
        }
    }

    /**
     * Simple entity relation.
     */
    public static class UserEntry implements BaseColumns {
        /**
         * The migrator copies _id, first_name, last_name, email and has_encryption_enabled from an
         * old table of this name, so username, avatar_uuid and nps_next_display_at are left unset
         * by that copy.
         */
        public static final String TABLE = "user";
        public static final String COLUMN_FIRST_NAME = "first_name";
        public static final String COLUMN_LAST_NAME = "last_name";
        public static final String COLUMN_USERNAME = "username";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_HAS_ENCRYPTION_ENABLED = "has_encryption_enabled";
        public static final String COLUMN_AVATAR_UUID = "avatar_uuid";
        public static final String COLUMN_NPS_NEXT_DISPLAY_AT = "nps_next_display_at";
        /**
         * Eight columns, from _ID at index 0 to COLUMN_NPS_NEXT_DISPLAY_AT at index 7.
         */
        public static final String[] PROJECTION_ALL = new String[]{
                UserEntry._ID,
                UserEntry.COLUMN_FIRST_NAME,
                UserEntry.COLUMN_LAST_NAME,
                UserEntry.COLUMN_USERNAME,
                UserEntry.COLUMN_EMAIL,
                UserEntry.COLUMN_HAS_ENCRYPTION_ENABLED,
                UserEntry.COLUMN_AVATAR_UUID,
                UserEntry.COLUMN_NPS_NEXT_DISPLAY_AT
        };

        protected UserEntry() {
        }
    }

    /**
     * Simple entity relation.
     */
    public static class EncryptionDataEntry implements BaseColumns {
        /**
         * The migrator writes into a table with this name but reads the password from a
         * differently named old table that has no constant in this class.
         */
        public static final String TABLE = "encryption_data";
        public static final String COLUMN_VERSION = "version";
        public static final String COLUMN_PASSWORD = "password";
        /**
         * Three columns, _id, version and password at indexes 0 to 2.
         */
        public static final String[] PROJECTION_ALL = new String[]{
                EncryptionDataEntry._ID,
                EncryptionDataEntry.COLUMN_VERSION,
                EncryptionDataEntry.COLUMN_PASSWORD
        };

        protected EncryptionDataEntry() {
        }
    }

    /**
     * Simple entity relation.
     */
    public static class ImageDownloadEntry implements BaseColumns {
        /**
         * Shares its five status and progress column names with DownloadEntry but has its own
         * table, so a query chooses between the two through TABLE, not through column names.
         */
        public static final String TABLE = "image_downloads";
        public static final String COLUMN_CREATED_AT = "created_at";
        public static final String COLUMN_STATUS  = "status";
        public static final String COLUMN_BYTES_READ  = "bytes_read";
        public static final String COLUMN_BYTES_TOTAL  = "bytes_total";
        public static final String COLUMN_ERROR_CODE  = "error_code";
        /**
         * Six columns; the trailing comma after the last element is allowed in a Java array
         * initializer and adds no element.
         */
        public static final String[] PROJECTION_ALL = new String[] {
                ImageDownloadEntry._ID,
                ImageDownloadEntry.COLUMN_CREATED_AT,
                ImageDownloadEntry.COLUMN_STATUS,
                ImageDownloadEntry.COLUMN_BYTES_READ,
                ImageDownloadEntry.COLUMN_BYTES_TOTAL,
                ImageDownloadEntry.COLUMN_ERROR_CODE,
        };

        protected ImageDownloadEntry() {
        }
    }

    /**
     * Simple entity relation.
     */
    public static class DownloadEntry implements BaseColumns {
        /**
         * Same columns as ImageDownloadEntry plus is_pinned, so a reader indexing PROJECTION_ALL
         * finds the shared columns at positions 0 to 5 in both tables and is_pinned only here, at
         * 6.
         */
        public static final String TABLE = "downloads";
        public static final String COLUMN_CREATED_AT = "created_at";
        public static final String COLUMN_STATUS  = "status";
        public static final String COLUMN_BYTES_READ  = "bytes_read";
        public static final String COLUMN_BYTES_TOTAL  = "bytes_total";
        public static final String COLUMN_ERROR_CODE  = "error_code";
        public static final String COLUMN_IS_PINNED = "is_pinned";
        public static final String[] PROJECTION_ALL = new String[] {
                DownloadEntry._ID,
                DownloadEntry.COLUMN_CREATED_AT,
                DownloadEntry.COLUMN_STATUS,
                DownloadEntry.COLUMN_BYTES_READ,
                DownloadEntry.COLUMN_BYTES_TOTAL,
                DownloadEntry.COLUMN_ERROR_CODE,
                DownloadEntry.COLUMN_IS_PINNED
        };

        protected DownloadEntry() {
        }
    }

    /**
     * Simple entity relation.
     */
    public static class UploadEntry implements BaseColumns {
        /**
         * Its progress column is bytes_send where the two download tables use bytes_read, so code
         * shared across these three tables cannot use one progress column name for all of them.
         */
        public static final String TABLE = "uploads";
        public static final String COLUMN_BATCH_ID = "batch_id";
        public static final String COLUMN_PARENT_ID = "parent_id";
        public static final String COLUMN_FILE_URI = "file_uri";
        public static final String COLUMN_FILE_NAME = "file_name";
        public static final String COLUMN_CLASSIFICATION = "classification";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_BYTES_SEND = "bytes_send";
        public static final String COLUMN_BYTES_TOTAL = "bytes_total";
        public static final String COLUMN_ERROR_CODE = "error_code";
        /**
         * Ten columns, from _ID at index 0 through COLUMN_ERROR_CODE at index 9.
         */
        public static final String[] PROJECTION_ALL = new String[] {
                UploadEntry._ID,
                UploadEntry.COLUMN_BATCH_ID,
                UploadEntry.COLUMN_PARENT_ID,
                UploadEntry.COLUMN_FILE_URI,
                UploadEntry.COLUMN_FILE_NAME,
                UploadEntry.COLUMN_CLASSIFICATION,
                UploadEntry.COLUMN_STATUS,
                UploadEntry.COLUMN_BYTES_SEND,
                UploadEntry.COLUMN_BYTES_TOTAL,
                UploadEntry.COLUMN_ERROR_CODE
        };

        protected UploadEntry() {
        }
    }

    /**
     * Simple entity relation.
     */
    public static class FileEntry implements BaseColumns {
        /**
         * The name, extension, server_version and hash strings are identical to those in
         * NodeEntry, so any SQL joining the two tables must qualify these columns with their table
         * name to avoid ambiguity.
         */
        public static final String TABLE = "files";
        public static final String COLUMN_PATH = "path";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_EXTENSION = "extension";
        public static final String COLUMN_SERVER_VERSION = "server_version";
        public static final String COLUMN_HASH = "hash";
        /**
         * Six columns; the trailing comma again adds no element.
         */
        public static final String[] PROJECTION_ALL = new String[] {
                FileEntry._ID,
                FileEntry.COLUMN_PATH,
                FileEntry.COLUMN_NAME,
                FileEntry.COLUMN_EXTENSION,
                FileEntry.COLUMN_SERVER_VERSION,
                FileEntry.COLUMN_HASH,
        };

        protected FileEntry() {
        }
    }

    /**
     * Simple entity relation.
     */
    public static class NodeEntry implements BaseColumns {
        /**
         * The widest table here; its constants split into descriptive columns, three status
         * columns and ten permission columns (COLUMN_MANAGE through COLUMN_DELETE_RECYCLE_BIN),
         * and none of the three projections below lists all of them.
         */
        public static final String TABLE = "nodes";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_EXTENSION = "extension";
        public static final String COLUMN_SIZE = "size";
        /**
         * Client and server versions are separate columns, so one row can hold two different
         * version values at once.
         */
        public static final String COLUMN_CLIENT_VERSION = "client_version";
        public static final String COLUMN_SERVER_VERSION = "server_version";
        public static final String COLUMN_COUNT_CHILDREN = "count_children";
        public static final String COLUMN_PARENT_ID = "parent_id";
        public static final String COLUMN_PARENT_PATH = "parent_path";
        public static final String COLUMN_HASH = "hash";
        public static final String COLUMN_CREATED_AT = "created_at";
        public static final String COLUMN_CREATED_BY = "created_by";
        public static final String COLUMN_CHANGED_AT = "changed_at";
        public static final String COLUMN_CHANGED_BY = "changed_by";
        public static final String COLUMN_CLASSIFICATION = "classification";
        public static final String COLUMN_NOTES = "notes";
        public static final String COLUMN_COUNT_UPLOAD_SHARES = "count_upload_shares";
        public static final String COLUMN_COUNT_DOWNLOAD_SHARES = "count_download_shares";
        public static final String COLUMN_IS_ENCRYPTED = "is_encrypted";
        public static final String COLUMN_IS_FAVORITE = "is_favorite";
        /**
         * These three status columns appear in PROJECTION_ALL only, not in the basic or permission
         * projections.
         */
        public static final String COLUMN_DOWNLOAD_STATUS = "download_status";
        public static final String COLUMN_THUMBNAIL_STATUS = "thumbnail_status";
        public static final String COLUMN_PREVIEW_STATUS = "preview_status";
        /**
         * These ten permission columns appear in PROJECTION_PERMISSION only, and their strings
         * equal those of the matching RoomEntry constants.
         */
        public static final String COLUMN_MANAGE = "manage";
        public static final String COLUMN_READ_NODE = "read_node";
        public static final String COLUMN_CREATE_NODE = "create_node";
        public static final String COLUMN_CHANGE_NODE = "change_node";
        public static final String COLUMN_DELETE_NODE = "delete_node";
        public static final String COLUMN_MANAGE_UL_SHARE = "manage_ul_share";
        public static final String COLUMN_MANAGE_DL_SHARE = "manage_dl_share";
        public static final String COLUMN_READ_RECYCLE_BIN = "read_recycle_bin";
        public static final String COLUMN_RESTORE_RECYCLE_BIN = "restore_recycle_bin";
        public static final String COLUMN_DELETE_RECYCLE_BIN = "delete_recycle_bin";
        /**
         * 24 columns: every column except the ten permission ones, e.g. COLUMN_IS_ENCRYPTED at
         * index 19 and COLUMN_PREVIEW_STATUS at 23.
         */
        public static final String[] PROJECTION_ALL = new String[] {
                NodeEntry._ID,
                NodeEntry.COLUMN_TYPE,
                NodeEntry.COLUMN_NAME,
                NodeEntry.COLUMN_EXTENSION,
                NodeEntry.COLUMN_SIZE,
                NodeEntry.COLUMN_CLIENT_VERSION,
                NodeEntry.COLUMN_SERVER_VERSION,
                NodeEntry.COLUMN_COUNT_CHILDREN,
                NodeEntry.COLUMN_PARENT_ID,
                NodeEntry.COLUMN_PARENT_PATH,
                NodeEntry.COLUMN_HASH,
                NodeEntry.COLUMN_CREATED_AT,
                NodeEntry.COLUMN_CREATED_BY,
                NodeEntry.COLUMN_CHANGED_AT,
                NodeEntry.COLUMN_CHANGED_BY,
                NodeEntry.COLUMN_CLASSIFICATION,
                NodeEntry.COLUMN_NOTES,
                NodeEntry.COLUMN_COUNT_UPLOAD_SHARES,
                NodeEntry.COLUMN_COUNT_DOWNLOAD_SHARES,
                NodeEntry.COLUMN_IS_ENCRYPTED,
                NodeEntry.COLUMN_IS_FAVORITE,
                NodeEntry.COLUMN_DOWNLOAD_STATUS,
                NodeEntry.COLUMN_THUMBNAIL_STATUS,
                NodeEntry.COLUMN_PREVIEW_STATUS
        };
        /**
         * Ten columns; COUNT_CHILDREN is left out, so COLUMN_PARENT_ID sits at index 7 here but 8
         * in PROJECTION_ALL, and COLUMN_IS_ENCRYPTED at 9 instead of 19, so a reader must use the
         * indexes of the projection it actually queried with.
         */
        public static final String[] PROJECTION_BASIC = new String[]{
                NodeEntry._ID,
                NodeEntry.COLUMN_TYPE,
                NodeEntry.COLUMN_NAME,
                NodeEntry.COLUMN_EXTENSION,
                NodeEntry.COLUMN_SIZE,
                NodeEntry.COLUMN_CLIENT_VERSION,
                NodeEntry.COLUMN_SERVER_VERSION,
                NodeEntry.COLUMN_PARENT_ID,
                NodeEntry.COLUMN_PARENT_PATH,
                NodeEntry.COLUMN_IS_ENCRYPTED
        };
        /**
         * 31 columns: the first 21 entries of PROJECTION_ALL in the same order, then the ten
         * permission columns from index 21 to 30, leaving out the download, thumbnail and preview
         * status columns.
         */
        public static final String[] PROJECTION_PERMISSION = new String[]{
                NodeEntry._ID,
                NodeEntry.COLUMN_TYPE,
                NodeEntry.COLUMN_NAME,
                NodeEntry.COLUMN_EXTENSION,
                NodeEntry.COLUMN_SIZE,
                NodeEntry.COLUMN_CLIENT_VERSION,
                NodeEntry.COLUMN_SERVER_VERSION,
                NodeEntry.COLUMN_COUNT_CHILDREN,
                NodeEntry.COLUMN_PARENT_ID,
                NodeEntry.COLUMN_PARENT_PATH,
                NodeEntry.COLUMN_HASH,
                NodeEntry.COLUMN_CREATED_AT,
                NodeEntry.COLUMN_CREATED_BY,
                NodeEntry.COLUMN_CHANGED_AT,
                NodeEntry.COLUMN_CHANGED_BY,
                NodeEntry.COLUMN_CLASSIFICATION,
                NodeEntry.COLUMN_NOTES,
                NodeEntry.COLUMN_COUNT_UPLOAD_SHARES,
                NodeEntry.COLUMN_COUNT_DOWNLOAD_SHARES,
                NodeEntry.COLUMN_IS_ENCRYPTED,
                NodeEntry.COLUMN_IS_FAVORITE,
                NodeEntry.COLUMN_MANAGE,
                NodeEntry.COLUMN_READ_NODE,
                NodeEntry.COLUMN_CREATE_NODE,
                NodeEntry.COLUMN_CHANGE_NODE,
                NodeEntry.COLUMN_DELETE_NODE,
                NodeEntry.COLUMN_MANAGE_UL_SHARE,
                NodeEntry.COLUMN_MANAGE_DL_SHARE,
                NodeEntry.COLUMN_READ_RECYCLE_BIN,
                NodeEntry.COLUMN_RESTORE_RECYCLE_BIN,
                NodeEntry.COLUMN_DELETE_RECYCLE_BIN
        };

        protected NodeEntry() {
        }
    }

    /**
     * Simple entity relation.
     */
    public static class RoomEntry implements BaseColumns {
        /**
         * Holds no type, size, hash or timestamp columns, only name, the two versions, parent id
         * and path and the same ten permission column strings that NodeEntry uses.
         */
        public static final String TABLE = "rooms";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_CLIENT_VERSION = "client_version";
        public static final String COLUMN_SERVER_VERSION = "server_version";
        public static final String COLUMN_PARENT_ID = "parent_id";
        public static final String COLUMN_PARENT_PATH = "parent_path";
        public static final String COLUMN_MANAGE = "manage";
        public static final String COLUMN_READ_NODE = "read_node";
        public static final String COLUMN_CREATE_NODE = "create_node";
        public static final String COLUMN_CHANGE_NODE = "change_node";
        public static final String COLUMN_DELETE_NODE = "delete_node";
        public static final String COLUMN_MANAGE_UL_SHARE = "manage_ul_share";
        public static final String COLUMN_MANAGE_DL_SHARE = "manage_dl_share";
        public static final String COLUMN_READ_RECYCLE_BIN = "read_recycle_bin";
        public static final String COLUMN_RESTORE_RECYCLE_BIN = "restore_recycle_bin";
        public static final String COLUMN_DELETE_RECYCLE_BIN = "delete_recycle_bin";
        /**
         * Sixteen columns covering every constant of this class; the trailing comma adds no
         * element.
         */
        public static final String[] PROJECTION_ALL = new String[]{
                RoomEntry._ID,
                RoomEntry.COLUMN_NAME,
                RoomEntry.COLUMN_CLIENT_VERSION,
                RoomEntry.COLUMN_SERVER_VERSION,
                RoomEntry.COLUMN_PARENT_ID,
                RoomEntry.COLUMN_PARENT_PATH,
                RoomEntry.COLUMN_MANAGE,
                RoomEntry.COLUMN_READ_NODE,
                RoomEntry.COLUMN_CREATE_NODE,
                RoomEntry.COLUMN_CHANGE_NODE,
                RoomEntry.COLUMN_DELETE_NODE,
                RoomEntry.COLUMN_MANAGE_UL_SHARE,
                RoomEntry.COLUMN_MANAGE_DL_SHARE,
                RoomEntry.COLUMN_READ_RECYCLE_BIN,
                RoomEntry.COLUMN_RESTORE_RECYCLE_BIN,
                RoomEntry.COLUMN_DELETE_RECYCLE_BIN,
        };

        protected RoomEntry() {
        }
    }

    /**
     * Simple entity relation.
     */
    public static class PasswordPoliciesDataEntry implements BaseColumns {
        public static final String TABLE = "password_policies_data";
        public static final String COLUMN_MIN_LENGTH = "min_length";
        public static final String COLUMN_CHARACTER_TYPES = "character_types";
        public static final String COLUMN_REJECT_USER_INFO = "reject_user_info";
        public static final String COLUMN_REJECT_KEYBOARD_PATTERNS = "reject_keyboard_patterns";
        public static final String COLUMN_REJECT_DICTIONARY_WORDS = "reject_dictionary_words";
        /**
         * _ID at index 0, then the five policy columns from min length at 1 through reject
         * dictionary words at 5.
         */
        public static final String[] PROJECTION_ALL = new String[]{
                PasswordPoliciesDataEntry._ID,
                PasswordPoliciesDataEntry.COLUMN_MIN_LENGTH,
                PasswordPoliciesDataEntry.COLUMN_CHARACTER_TYPES,
                PasswordPoliciesDataEntry.COLUMN_REJECT_USER_INFO,
                PasswordPoliciesDataEntry.COLUMN_REJECT_KEYBOARD_PATTERNS,
                PasswordPoliciesDataEntry.COLUMN_REJECT_DICTIONARY_WORDS
        };

        protected PasswordPoliciesDataEntry() {
        }
    }
}
