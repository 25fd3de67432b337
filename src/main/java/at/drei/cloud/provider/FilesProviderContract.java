package at.drei.cloud.provider;

import android.content.ContentUris;
import android.net.Uri;

public class FilesProviderContract {

    /**
     * This must match the authority under which FilesProvider is registered, otherwise the URIs
     * built here resolve to nothing.
     */
    private static final String CONTENT_AUTHORITY = "at.drei.cloud.files";

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Creates a {@link Uri} based on the specified path segment.
     *
     * @param path the path segment to link to the {@link #BASE_CONTENT_URI}.
     * @return the {@link Uri} from the given path segment.
     */
    private static Uri createContentUri(String path) {
        return BASE_CONTENT_URI.buildUpon().appendPath(path).build();
    }

    /**
     * Prevent initialization.
     */
    private FilesProviderContract() {
    }

    /**
     * Type for managing upload cache.
     */
    public static class Uploads {

        /**
         * Name of the type path.
         */
        public static final String PATH = "uploads";

        /**
         * The {@link Uri} to match.
         */
        public static final Uri CONTENT_URI = FilesProviderContract.createContentUri(PATH);

        private Uploads() {
        }

        /**
         * Builds a {@link Uri} which maps a document to the files provider.
         *
         * @param docId Id of document to map.
         * @return Uri of the document.
         */
        public static Uri buildUri(String docId) {
            return CONTENT_URI.buildUpon().appendPath(docId).build();
        }
    }

    /**
     * Type for managing download cache.
     */
    public static class Downloads {

        /**
         * Name of the type path.
         */
        public static final String PATH = "downloads";

        /**
         * The {@link Uri} to match.
         */
        public static final Uri CONTENT_URI = FilesProviderContract.createContentUri(PATH);

        private Downloads() {
        }

        /**
         * Builds a {@link Uri} which maps a node to the files provider.
         *
         * @param nodeId Id of a node to map.
         * @return Uri of the node.
         */
        public static Uri buildUri(long nodeId) {
            // The provider parses this id as an int, so ids beyond the int range are not found in
            // queries.
            return ContentUris.withAppendedId(CONTENT_URI, nodeId);
        }
    }
}
