package at.drei.cloud.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.NodeData;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Content provider for serving uploaded and downloaded files used internally.
 */
public class FilesProvider extends ContentProvider {

    private static final String LOG_TAG = FilesProvider.class.getSimpleName();

    private static final String DIRECTORY_DOWNLOADS = "/downloads";
    private static final String DIRECTORY_UPLOADS = "/uploads";

    private Context mContext;

    /**
     * Database access is set up lazily in init() instead of onCreate(). A content provider is
     * created before Application.onCreate runs, so the application may not be ready yet at that
     * point.
     */
    private boolean mInitialized = false;

    private DreiCloudApplication mApplication;
    private NodeDataDao mNodeDao;

    @Override
    public boolean onCreate() {
        mContext = getContext();

        return true;
    }

    /**
     * Initializes application instances when first accessed.
     */
    private synchronized void init() {
        // Init only once
        if (mInitialized) {
            return;
        }

        // Initialize instances
        mApplication = getDreiCloudApplication();
        mNodeDao = mApplication.getDatabase().nodeDataDao();

        mInitialized = true;
    }

    /**
     * The requested mode is ignored. Downloads are always opened read-only, and uploads are always
     * opened read-write. A missing file ends in FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Initialize instances when first accessed
        init();

        // Decide on input directory
        ParcelFileDescriptor parcel;
        Item item = parseUriPath(uri);

        // The directory keeps its leading slash, for example "/downloads" from "/downloads/1234",
        // so that it matches the constants.
        switch (item.directory) {
            case DIRECTORY_DOWNLOADS:
                // Open file for reading only
                parcel = ParcelFileDescriptor.open(getDownloadFile(item.file), ParcelFileDescriptor.MODE_READ_ONLY);
                break;

            case DIRECTORY_UPLOADS:
                // Open file for reading and writing
                parcel = ParcelFileDescriptor.open(getUploadFile(item.file), ParcelFileDescriptor.MODE_READ_WRITE);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return parcel;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Initialize instances when first accessed
        init();

        // Decide on query operation
        Cursor cursor;
        Item item = parseUriPath(uri);

        switch (item.directory) {
            case DIRECTORY_DOWNLOADS:
                cursor = queryDownload(item.file, projection);
                break;

            case DIRECTORY_UPLOADS:
                cursor = queryUpload(item.file, projection);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return cursor;
    }

    /**
     * Queries and builds a cursor to provide information about a downloaded file.
     *
     * @param file       the id of the file which the information is requested
     * @param projection list of columns to be included in the cursor.
     * @return cursor containing requested columns.
     */
    private Cursor queryDownload(String file, String[] projection) {
        // Parse node id from path
        final int nodeId;
        // The id is parsed as an int. A non-numeric id, or one beyond the int range, gives an
        // empty cursor rather than an error.
        try {
            nodeId = Integer.parseInt(file);
        } catch (NumberFormatException e) {
            return createEmptyCursor(projection);
        }

        // Get node from database
        NodeData nodeData = mNodeDao.getNode(nodeId);

        // Check node
        if (nodeData == null) {
            return createEmptyCursor(projection);
        }

        // Create cursor with file name and size
        String name = nodeData.getName();
        String extension = nodeData.getExtension();
        long size = nodeData.getSize();

        // For example, name "report" and extension "pdf" give "report.pdf", and an empty extension
        // gives "report". The extension must not be null.
        return createCursor(projection, name + (!extension.isEmpty() ? "." + extension : ""), size);
    }

    /**
     * Queries and builds a cursor to provide information about an uploaded file.
     *
     * @param file       the id of the file which the information is requested
     * @param projection list of columns to be included in the cursor.
     * @return cursor containing requested columns.
     */
    private Cursor queryUpload(String file, String[] projection) {
        // The reported name is the stored file name, that is, the document id. File.length()
        // returns 0 when the file does not exist.
        File uploadFile = getUploadFile(file);

        // Create cursor with file name and size
        return createCursor(projection, uploadFile.getName(), uploadFile.length());
    }

    /**
     * Creates a {@link MatrixCursor} with a single row based on a list of columns
     * and values to include.
     *
     * @param projection list of columns to be included in the cursor
     * @param name       the file name value to add in the matching column
     * @param size       the file size value to add in the matching column
     * @return cursor containing requested columns and row
     */
    private Cursor createCursor(String[] projection, String name, long size) {
        // Set default projection, if not available
        if (projection == null) {
            // A null projection means that both supported columns are returned.
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }

        // Prepare result data
        String[] columns = new String[projection.length];
        Object[] values = new Object[projection.length];

        int index = 0;
        // Columns other than display name and size are dropped, not filled with null. A repeated
        // column appears repeatedly.
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns[index] = OpenableColumns.DISPLAY_NAME;
                values[index] = name;
                index++;
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns[index] = OpenableColumns.SIZE;
                values[index] = size;
                index++;
            }
        }

        // Create 1 row cursor
        String[] resultColumns = copyOf(columns, index);
        Object[] resultValues = copyOf(values, index);
        MatrixCursor cursor = new MatrixCursor(resultColumns, 1);
        cursor.addRow(resultValues);

        return cursor;
    }

    /**
     * Creates an empty {@link MatrixCursor}.
     *
     * @param projection list of columns to be included in the cursor.
     * @return empty cursor containing requested columns.
     */
    private Cursor createEmptyCursor(String[] projection) {
        // Set default projection, if not available
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }

        // Prepare result data
        String[] columns = new String[projection.length];

        int index = 0;
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns[index] = OpenableColumns.DISPLAY_NAME;
                index++;
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns[index] = OpenableColumns.SIZE;
                index++;
            }
        }

        // Create empty cursor
        String[] resultColumns = copyOf(columns, index);
        // The empty cursor still has the requested columns, so callers can look up column indexes
        // on it.
        return new MatrixCursor(resultColumns, 1);
    }

    /**
     * Unsupported operation.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Unsupported operation.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Unsupported operation.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Initialize instances when first accessed
        init();

        // Decide on query operation
        String mimeType;
        Item item = parseUriPath(uri);

        switch (item.directory) {
            case DIRECTORY_DOWNLOADS:
                mimeType = getDownloadType(item.file);
                break;

            case DIRECTORY_UPLOADS:
                mimeType = getUploadType(item.file);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return mimeType;
    }

    private String getDownloadType(String file) {
        final int nodeId;
        try {
            nodeId = Integer.parseInt(file);
        } catch (NumberFormatException e) {
            // Null is returned for a non-numeric id or an unknown node, just as for an unknown
            // MIME type elsewhere.
            return null;
        }

        // Get file from database
        NodeData nodeData = mNodeDao.getNode(nodeId);

        // Check file
        if (nodeData == null) {
            return null;
        }

        String extension = nodeData.getExtension();

        return determineType(extension);
    }

    private String getUploadType(String file) {
        File uploadFile = getUploadFile(file);

        // Parse extension from file name
        final int index = uploadFile.getName().lastIndexOf('.');
        final String extension;
        if (index >= 0) {
            extension = uploadFile.getName().substring(index + 1);
        } else {
            extension = "";
        }

        return determineType(extension);
    }

    /**
     * Determines the content type for an extension.
     *
     * @param extension File extension to determine content type for.
     * @return Content type as {@link String}.
     */
    private String determineType(String extension) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Any extension the platform map does not know is served as a generic binary type.
        return type != null ? type : "application/octet-stream";
    }

    /**
     * Parse Uri into directory and file name (only allow strict {@code #directory/#file} form).
     */
    private static Item parseUriPath(Uri uri) {
        // Get uri path
        String path = uri.getPath();
        path = path != null ? path : "";

        // Check for '%' sign and throw exception
        if (path.indexOf('%') > 0) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        // Get index of last / sign
        final int index = path.lastIndexOf('/');

        // Ensure valid index
        if (index <= 0 || index == path.length() - 1) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Get folder and file
        String folder = path.substring(0, index);
        String file = path.substring(index + 1);

        return new Item(folder, file);
    }

    private File getDownloadFile(String node) {
        return new File(mContext.getFilesDir(), DIRECTORY_DOWNLOADS + "/" + node);
    }

    private File getUploadFile(String docId) {
        return new File(mContext.getFilesDir(), DIRECTORY_UPLOADS + "/" + docId);
    }

    private static String[] copyOf(String[] source, int length) {
        String[] result = new String[length];
        System.arraycopy(source, 0, result, 0, length);
        return result;
    }

    private static Object[] copyOf(Object[] source, int length) {
        Object[] result = new Object[length];
        System.arraycopy(source, 0, result, 0, length);
        return result;
    }

    private DreiCloudApplication getDreiCloudApplication() {
        // Get application from context
        DreiCloudApplication application = null;

        // This blocks the calling thread, polling every 100 ms until the application reports that
        // it is initialized. An interrupt stops the wait early, and whatever application was
        // obtained so far is returned.
        while (application == null || !application.isInitialized()) {
            application = (DreiCloudApplication) getContext();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }

        // Check if application could be obtained
        if (application == null) {
            throw new IllegalStateException("Could not get application context.");
        }

        return application;
    }

    private static class Item {

        public String directory;
        public String file;

        public Item(String directory, String file) {
            this.directory = directory;
            this.file = file;
        }
    }
}
