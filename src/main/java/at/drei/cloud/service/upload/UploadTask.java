/*
 * Uploads one content URI into a remote parent node through the SDK client and mirrors every stage
 * in the uploads table and a listener. The constructor reads the URI's display name and size,
 * inserts an uploads row with status 1 and reports creation. run() then uploads the stream, stores
 * the returned node in the nodes and files tables, requests file keys for encrypted nodes and
 * reports completion. Along the way it writes status 2 when started, 3 on each progress update, 5
 * when finished, 4 when canceled and 6 with an error code when failed. cancelTask interrupts the
 * thread running run(), and an interrupted SDK transfer is turned into the canceled state rather
 * than a failure.
 */
package at.drei.cloud.service.upload;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.data.DreiCloudDatabase;
import at.drei.cloud.data.dao.FileDataDao;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.data.dao.UploadDataDao;
import at.drei.cloud.model.FileData;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.model.UploadData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;
import at.drei.cloud.util.FileUtils;
import at.drei.cloud.util.StreamUtils;

import com.pelladex.instabrand.util.DateUtils;
import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexNetIOInterruptedException;
import com.pelladex.sdk.model.FileUploadCallback;
import com.pelladex.sdk.model.FileUploadRequest;
import com.pelladex.sdk.model.Node;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * One instance handles one upload id; it is both the Runnable an executor runs and the upload
 * callback handed to the SDK, so progress reaches the table and listener through this object.
 */
public class UploadTask implements Runnable, FileUploadCallback {

    private static final String LOG_TAG = UploadTask.class.getSimpleName();

    /**
     * Passed unchanged as the second argument of generateMissingFileKeys after an encrypted
     * upload.
     */
    private static final int MAX_FILE_KEYS = 10;

    private final DreiCloudApplication mApplication;
    private final NodeDataDao mNodeDao;
    private final UploadDataDao mUploadDao;
    private final FileDataDao mFileDao;

    private final Callback mCallback;

    /**
     * Keys the uploads row and is also turned into the string identifier handed to the SDK for
     * this transfer.
     */
    private final int mUploadId;
    private final int mUploadBatchId;
    /**
     * The upload number and total are only forwarded to the listener, so it can show a position
     * within the batch.
     */
    private final int mUploadNumber;
    private final int mUploadTotal;
    private final long mParentNodeId;
    private final Uri mUri;
    private final int mClassification;
    private final boolean mIsTakePhotoUpload;

    /**
     * Stays null when the metadata query is denied or returns no row, and run() checks it to fail
     * before any network call; the size then stays 0.
     */
    private String mFileName = null;
    private long mFileSize = 0L;

    /**
     * Set when run() begins and cleared only after a finished upload, so cancelTask has nothing to
     * interrupt before run() starts.
     */
    private Thread mThread;

    public UploadTask(DreiCloudApplication application, Callback callback,
                      int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal,
                      long parentNodeId, Uri uri, int classification, boolean isTakePhotoUpload) {

        mApplication = application;
        DreiCloudDatabase database = application.getDatabase();
        mNodeDao = database.nodeDataDao();
        mUploadDao = database.uploadDataDao();
        mFileDao = database.fileDataDao();

        mCallback = callback;

        mUploadId = uploadId;
        mUploadBatchId = uploadBatchId;
        mUploadNumber = uploadNumber;
        mUploadTotal = uploadTotal;
        mParentNodeId = parentNodeId;
        mUri = uri;
        mClassification = classification;
        mIsTakePhotoUpload = isTakePhotoUpload;

        // Metadata is read first so the created callback already carries the file name, and the
        // row is inserted here so every later status update in run() targets an existing row.
        readFileMetaData();
        notifyStateCreated();
    }

    public int getUploadId() {
        return mUploadId;
    }

    public Thread getThread() { return mThread; }

    @Override
    public void run() {

        // Recorded so cancelTask, called from another thread, can interrupt this one.
        mThread = Thread.currentThread();

        // A missing name means readFileMetaData could not read the URI, so the task fails with a
        // read error without contacting the server.
        if (mFileName == null) {
            Log.e(LOG_TAG, String.format("File '%s' could not be read!", mUri));
            notifyStateFailed(DreiCloudResponseCode.FS_FILE_READ_FAILED);
            return;
        }

        notifyStateStarted(mFileSize);

        Node node = null;
        try {
            node = uploadFile(mParentNodeId, mFileName, mUri);
        }
        catch (InterruptedException e) {
            notifyStateCanceled();
            return;
        }
        catch (UploadException e) {
            notifyStateFailed(e.getCode());
            return;
        }

        if (node == null) { return; }

        // The node row is written before the file row; a constraint clash on the node insert
        // reports the upload as failed even though the server already holds the file.
        try {
            updateNodesTable(mUploadId, node);
            updateFilesTable(node);
        }
        catch (UploadException e) {
            notifyStateFailed(e.getCode());
            return;
        }

        // Only an interruption changes the outcome here; any other key-creation error is swallowed
        // and the upload is still reported as finished.
        try {
            if (node.isEncrypted()) {
                createFileKeys(node.getId());
            }
        }
        catch (InterruptedException e) {
            notifyStateCanceled();
            return;
        }
        catch (UploadException e) {
            // Ignore
        }

        notifyStateFinished(node.getId(), mFileSize);

        mThread = null;
    }

    public void cancelTask() {
        // Copied to a local first so a concurrent reset of the field between the null check and
        // interrupt() cannot throw.
        Thread thread = mThread;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Queries the display name and size columns; a denied query or an empty cursor leaves
     * mFileName null, which run() treats as an unreadable file.
     */
    private void readFileMetaData() {

        Cursor cursor = null;
        try {
            cursor = mApplication.getContentResolver().query(mUri,
                    new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null);
        }
        catch (SecurityException e) {
            Log.e(LOG_TAG, String.format("URI '%s' could not be read!", mUri), e);
            return;
        }

        // Only the first row is used.
        if (cursor != null && cursor.moveToNext()) {
            mFileName = cursor.getString(0);
            mFileSize = cursor.getLong(1);

            // A name without extension gets one from the content resolver's MIME type, e.g.
            // "IMG_0001" becomes "IMG_0001.jpg" if the helper maps the type to "jpg"; if no
            // extension is found the name stays as read.
            if (FileUtils.getExtensionFromName(mFileName) == null) {

                String extension = FileUtils.getExtensionFromMimeType(mApplication.getContentResolver().getType(mUri));
                if (extension != null) {
                    mFileName += "." + extension;
                }
            }
        }

        if (cursor != null) { cursor.close(); }
    }

    /**
     * Opens the URI read-only and streams it to the SDK, which blocks until the transfer ends;
     * errors are mapped to an UploadException with a response code, and an SDK interruption to
     * InterruptedException.
     */
    private Node uploadFile(long parentNodeId, String fileName, Uri uri)
            throws UploadException, InterruptedException {

        FileInputStream fileInputStream = null;
        ParcelFileDescriptor parcelFileDescriptor = null;

        try {
            PelladexClient pelladex = mApplication.getPelladexClient();

            FileUploadRequest request = new FileUploadRequest.Builder(parentNodeId, fileName).build();

            parcelFileDescriptor = mApplication.getContentResolver().openFileDescriptor(uri, "r");
            // A null descriptor is handled like a missing file, so it ends in the same read-failed
            // code.
            if (parcelFileDescriptor != null) {
                fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());

                // The length sent comes from the descriptor's stat, not from the size read in
                // readFileMetaData.
                long inputStreamSize = parcelFileDescriptor.getStatSize();
                // Passing this as the callback routes progress and cancel events to onRunning and
                // onCanceled while the call blocks.
                Node node = pelladex.nodes().uploadFile(Integer.toString(mUploadId), request,
                        fileInputStream, inputStreamSize, this);

                return node;

            } else {
                throw new FileNotFoundException();
            }
        }
        catch (FileNotFoundException e) {
            DreiCloudResponseCode code = DreiCloudResponseCode.FS_FILE_READ_FAILED;
            Log.e(LOG_TAG, String.format("Upload of '%s' failed with '%d'!", uri, code.getNumber()));
            throw new UploadException(mUploadId, code);
        }
        catch (PelladexNetIOInterruptedException e) {
            throw new InterruptedException(e.getMessage());
        }
        catch (PelladexException e) {
            DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);
            Log.e(LOG_TAG, String.format("Upload of '%s' failed with '%d'!", uri, code.getNumber()));
            throw new UploadException(mUploadId, code);
        }
        finally {
            StreamUtils.closeStream(fileInputStream);
            StreamUtils.closeFileDescriptor(parcelFileDescriptor);
        }
    }

    /**
     * Asks the server to generate missing file keys for the new node, with the same interruption
     * and error mapping as uploadFile.
     */
    private void createFileKeys(long fileNodeId) throws UploadException, InterruptedException {
        try {
            PelladexClient pelladex = mApplication.getPelladexClient();

            Log.d(LOG_TAG, String.format("Started creation of file keys for file '%d'", fileNodeId));
            pelladex.nodes().generateMissingFileKeys(fileNodeId, MAX_FILE_KEYS);
            Log.d(LOG_TAG, String.format("Creation of file keys for file '%d' was successful.", fileNodeId));
        }
        catch (PelladexNetIOInterruptedException e) {
            throw new InterruptedException(e.getMessage());
        }
        catch (PelladexException e) {
            DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);
            Log.e(LOG_TAG, String.format("Creation of file keys for file '%d' failed with '%d'!",
                    fileNodeId, code.getNumber()));
            throw new UploadException(mUploadId, code);
        }
    }

    @Override
    public void onStarted(String s) {
        // Do nothing
    }

    /**
     * Every progress event writes status 3 with both byte counts to the table and then calls the
     * listener, so how often the table is written depends on how often the SDK reports.
     */
    @Override
    public void onRunning(String s, long bytesTransfered, long bytesTotal) {
        notifyStateRunning(bytesTransfered, bytesTotal);
    }

    @Override
    public void onFinished(String s, Node uploadNode) {
        // Do nothing
    }

    @Override
    public void onCanceled(String s) {
        Log.d(LOG_TAG, String.format("Canceled upload of '%s'.", mUri));
        notifyStateCanceled();
    }

    /**
     * Failures are already surfaced as PelladexException from uploadFile and handled there, so this
     * callback adds nothing.
     */
    @Override
    public void onFailed(String s, PelladexException exception) {
        // Do nothing
    }

    /**
     * Each notify method writes the table before calling the listener, so a listener that reads
     * the table sees the new state.
     */
    private void notifyStateCreated() {
        initUploadsTable(mUploadId, mUploadBatchId, mParentNodeId, mUri, mClassification);
        mCallback.onTaskCreated(mUploadId, mUploadBatchId, mUploadNumber, mUploadTotal, mUri, mFileName);
    }

    private void notifyStateStarted(long fileSize) {
        // Starts the progress at 0 with the size from readFileMetaData as target.
        updateUploadsTable(mUploadId, 2, 0, fileSize);
        mCallback.onTaskStarted(mUploadId, mUploadBatchId, mUploadNumber, mUploadTotal, mUri, mFileName, fileSize);
    }

    private void notifyStateRunning(long bytesTransferred, long bytesTotal) {
        updateUploadsTable(mUploadId, 3, bytesTransferred, bytesTotal);
        mCallback.onTaskRunning(mUploadId, mUploadBatchId, mUploadNumber, mUploadTotal, mUri, mFileName,
                bytesTransferred, bytesTotal);
    }

    private void notifyStateFinished(long nodeId, long fileSize) {
        // Progress and target are both set to the file size, e.g. 5000 of 5000 bytes, whatever the
        // last running update reported.
        updateUploadsTable(mUploadId, 5, fileSize, fileSize);
        mCallback.onTaskFinished(mUploadId, mUploadBatchId, mUploadNumber, mUploadTotal, mUri, mFileName,
                nodeId, fileSize, mIsTakePhotoUpload);
    }

    private void notifyStateCanceled() {
        // Only the status changes, so the row keeps the byte counts of the last running update.
        updateUploadsTable(mUploadId, 4);
        mCallback.onTaskCanceled(mUploadId, mUploadBatchId, mUploadNumber, mUploadTotal, mUri, mFileName);
    }

    private void notifyStateFailed(DreiCloudResponseCode code) {
        // The response code is stored by its number alongside status 6.
        updateUploadsTable(mUploadId, 6, code);
        mCallback.onTaskFailed(mUploadId, mUploadBatchId, mUploadNumber, mUploadTotal, mUri, mFileName, code);
    }

    /**
     * The stored name comes from its own query with a path fallback rather than from mFileName, so
     * it may lack the extension appended in readFileMetaData or exist when mFileName is null.
     */
    private void initUploadsTable(int uploadId, int uploadBatchId, long targetParentId, Uri fileUri, int classification) {

        String fileName = queryFileName(fileUri);

        UploadData uploadData = new UploadData();
        uploadData.setId(uploadId);
        uploadData.setBatchId(uploadBatchId);
        uploadData.setParentId(targetParentId);
        uploadData.setFileUri(fileUri.toString());
        uploadData.setName(fileName);
        uploadData.setClassification(classification);
        uploadData.setStatus(1);

        mUploadDao.insert(uploadData);
    }
    /**
     * The three overloads differ only in what they write beside the status: nothing, progress and
     * target, or an error code.
     */
    private void updateUploadsTable(int uploadId, int status) {
        mUploadDao.updateUploadStatus(uploadId, status);
    }

    private void updateUploadsTable(int uploadId, int status, long progress, long target) {
        mUploadDao.updateUploadStatusAndProgress(uploadId, status, progress, target);
    }

    private void updateUploadsTable(int uploadId, int status, DreiCloudResponseCode code) {
        mUploadDao.updateUploadStatusAndErrorCode(uploadId, status, code.getNumber());
    }

    /**
     * Stamps the node with the current time as its client version; a constraint violation on
     * insert is reported as a database error for this upload.
     */
    private void updateNodesTable(int uploadId, Node uploadNode) throws UploadException {

        NodeData nodeData = toNodeData(uploadNode, System.currentTimeMillis());

        try {
            mNodeDao.insert(nodeData);
        }
        catch (SQLiteConstraintException e) {

            DreiCloudResponseCode code = DreiCloudResponseCode.DATABASE_UNKNOWN_ERROR;
            Log.e(LOG_TAG, String.format("Database update failed at upload of file '%s' failed with '%d'!",
                    mUri, code.getNumber()));
            throw new UploadException(uploadId, code);
        }
    }

    private void updateFilesTable(Node uploadNode) {
        FileData fileData = toFileData(uploadNode);
        mFileDao.insert(fileData);
    }

    /**
     * A denied query leaves the cursor null, so the name falls through to the URI's last path
     * segment.
     */
    private String queryFileName(Uri fileUri) {

        String fileName = null;

        Cursor cursor = null;
        try {
            cursor = mApplication.getContentResolver().query(fileUri,
                    new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        }
        catch (SecurityException e) {
            Log.e(LOG_TAG, String.format("Could not read metadata from '%s'!", fileUri));
        }

        if (cursor != null && cursor.moveToNext()) {
            fileName = cursor.getString(0);
        }

        if (cursor != null) { cursor.close(); }

        if (fileName == null) {
            fileName = FileUtils.getFileNameFromPath(fileUri.getLastPathSegment());
        }

        return fileName;
    }

    /**
     * Splits the server name into name and extension by node type and copies server fields and
     * permissions into a local row.
     */
    private static NodeData toNodeData(Node node, long clientVersion) {

        String[] nameExtension = FileUtils.getNameAndExtension(node.getType().getValue(), node.getName());

        // A missing parent id is stored as 0.
        long parentId = node.getParentId() != null ? node.getParentId() : 0L;

        NodeData data = new NodeData();
        data.setId(node.getId());
        data.setType(node.getType().getValue());
        data.setName(nameExtension[0]);
        data.setExtension(nameExtension[1]);
        data.setSize(node.getSize());
        data.setClientVersion(clientVersion);
        data.setServerVersion(node.getBranchVersion());
        data.setCountChildren(node.getCntChildren());
        data.setParentId(parentId);
        data.setParentPath(node.getParentPath());
        data.setHash(node.getHash());
        data.setCreatedAt(DateUtils.formatTime(node.getCreatedAt()));
        data.setCreatedBy(node.getCreatedBy().getDisplayName());
        data.setChangedAt(DateUtils.formatTime(node.getUpdatedAt()));
        data.setChangedBy(node.getUpdatedBy().getDisplayName());
        // Classification stays null when absent, whereas missing share counts below become 0.
        data.setClassification(node.getClassification() != null ? node.getClassification().getValue() : null);
        data.setNotes(node.getNotes());
        data.setCountUploadShares(node.getCntUploadShares() != null ? node.getCntUploadShares() : 0);
        data.setCountDownloadShares(node.getCntDownloadShares() != null ? node.getCntDownloadShares() : 0);
        data.setIsEncrypted(node.isEncrypted());
        data.setIsFavorite(node.isFavorite());
        data.setManage(node.getPermissions().getManage());
        data.setReadNode(node.getPermissions().getRead());
        data.setCreateNode(node.getPermissions().getCreate());
        data.setChangeNode(node.getPermissions().getChange());
        data.setDeleteNode(node.getPermissions().getDelete());
        data.setManageUlShare(node.getPermissions().getManageUploadShare());
        data.setManageDlShare(node.getPermissions().getManageDownloadShare());
        data.setReadRecycleBin(node.getPermissions().getReadRecycleBin());
        data.setRestoreRecycleBin(node.getPermissions().getRestoreRecycleBin());
        data.setDeleteRecycleBin(node.getPermissions().getDeleteRecycleBin());

        // Download, thumbnail and preview states start at 0 for the freshly uploaded node.
        data.setDownloadStatus(0);
        data.setThumbnailStatus(0);
        data.setPreviewStatus(0);

        return data;
    }

    /**
     * Builds the smaller files-table row from the same name split, parent path, branch version and
     * hash.
     */
    private static FileData toFileData(Node node) {

        String[] nameExtension = FileUtils.getNameAndExtension(node.getType().getValue(), node.getName());

        FileData data = new FileData();
        data.setId(node.getId());
        data.setPath(node.getParentPath());
        data.setName(nameExtension[0]);
        data.setExtension(nameExtension[1]);
        data.setServerVersion(node.getBranchVersion());
        data.setHash(node.getHash());

        return data;
    }


    /**
     * Carries the response code from the failing step to run(), which passes it to
     * notifyStateFailed; the message holds the upload id and code number.
     */
    private static class UploadException extends Exception {

        private final DreiCloudResponseCode mCode;

        public UploadException(int uploadId, DreiCloudResponseCode code) {
            super(String.format("Upload '%d' failed with '%d'!", uploadId, code.getNumber()));
            mCode = code;
        }

        public DreiCloudResponseCode getCode() { return mCode; }
    }


    /**
     * Receives each state change after its table write; created is called on the constructing
     * thread, the others on the thread running run() or delivering the SDK's callbacks.
     */
    public interface Callback {
        void onTaskCreated(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal,
                           Uri fileUri, String fileName);
        void onTaskStarted(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal,
                           Uri fileUri, String fileName, long fileSize);
        void onTaskRunning(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal,
                           Uri fileUri, String fileName, long bytesTransferd, long bytesTotal);
        void onTaskFinished(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal,
                            Uri fileUri, String fileName, long nodeId, long fileSize, boolean isTakePhotoUpload);
        void onTaskCanceled(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal,
                            Uri fileUri, String fileName);
        void onTaskFailed(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal,
                           Uri fileUri, String fileName, DreiCloudResponseCode code);
    }
}
