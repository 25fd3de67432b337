/*
 * Uploads one locally staged file to the Pelladex cloud and mirrors each stage into the app
 * database and a Callback. Constructing the task inserts the uploads row and reports creation.
 * run, executed later, finds the staged file and streams it to the server, overwriting a
 * same-named node. It then stores the returned node in the nodes and files tables and requests
 * missing file keys when the node is encrypted. Every outcome passes through a notifyState method
 * that writes the uploads row before calling the Callback, and cancelTask interrupts the thread
 * that run records.
 */
package at.drei.cloud.provider;

import android.database.sqlite.SQLiteConstraintException;
import android.os.ParcelFileDescriptor;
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
import com.pelladex.sdk.model.ResolutionStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class DocumentUploadTask implements Runnable, FileUploadCallback {

    private static final String LOG_TAG = DocumentUploadTask.class.getSimpleName();

    /**
     * Limit passed unchanged to generateMissingFileKeys on each call from createFileKeys.
     */
    private static final int MAX_FILE_KEYS = 10;


    /**
     * Receives every state change, keyed by upload ID, batch ID and document ID; onTaskCreated
     * fires from the constructor, the others from run or from the SDK progress and cancel
     * callbacks.
     */
    public interface Callback {
        void onTaskCreated(int uploadId, int uploadBatchId, String documentId, String displayName);
        void onTaskStarted(int uploadId, int uploadBatchId, String documentId, String displayName,
                           long size);
        void onTaskRunning(int uploadId, int uploadBatchId, String documentId, String displayName,
                           long count, long total);
        void onTaskCanceled(int uploadId, int uploadBatchId, String documentId,
                            String displayName);
        void onTaskFailed(int uploadId, int uploadBatchId, String documentId, String displayName,
                          DreiCloudResponseCode code);
        void onTaskFinished(int uploadId, int uploadBatchId, String documentId, String displayName,
                            long nodeId, long size);
    }

    private final Callback mCallback;

    private final DreiCloudApplication mApplication;

    private final NodeDataDao mNodeDao;
    private final UploadDataDao mUploadDao;
    private final FileDataDao mFileDao;

    /**
     * Identifies the uploads row; it also names the staged file under filesDir/uploads and serves
     * as the SDK upload tag.
     */
    private final int mUploadId;
    private final int mUploadBatchId;

    private final long mParentNodeId;

    private final String mDocumentId;
    private final String mFileName;
    private final int mClassification;

    /**
     * Set at the start of run so cancelTask has a thread to interrupt; null until run begins, and
     * reset to null at the end of a finished upload.
     */
    private Thread mThread;


    /**
     * Construction has side effects: it inserts the uploads row with its initial status and fires
     * onTaskCreated before run is ever scheduled, so each constructed task has a stored upload
     * row.
     */
    public DocumentUploadTask(Callback callback, DreiCloudApplication application,
                              int uploadId, int uploadBatchId, long parentNodeId,
                              String documentId, String fileName, int classification) {
        mCallback = callback;
        mApplication = application;

        DreiCloudDatabase database = application.getDatabase();
        mNodeDao = database.nodeDataDao();
        mUploadDao = database.uploadDataDao();
        mFileDao = database.fileDataDao();

        mUploadId = uploadId;
        mUploadBatchId = uploadBatchId;

        mParentNodeId = parentNodeId;

        mDocumentId = documentId;
        mFileName = fileName;
        mClassification = classification;

        notifyStateCreated();
    }


    /**
     * Returns the thread executing run, or null before run starts and after a successful finish.
     */
    public Thread getThread() {
        return mThread;
    }

    @Override
    public void run() {
        // Recorded first so a cancelTask call that arrives during the upload interrupts this
        // worker.
        mThread = Thread.currentThread();

        // Build local file path
        String path = mApplication.getFilesDir().getAbsolutePath() + "/uploads";
        // The staged copy is named by the upload ID alone, e.g. upload 42 is read from
        // <filesDir>/uploads/42; mFileName is only the name sent to the server.
        File file = new File(path, Integer.toString(mUploadId));
        // File.length returns 0 for a missing file; that value goes unused because the existence
        // check below returns first.
        long fileSize = file.length();

        if (!file.exists()) {
            Log.e(LOG_TAG, String.format(
                    "The file '%s' could not be found!", mUploadId));
            notifyStateFailed(DreiCloudResponseCode.FS_FILE_NOT_FOUND);
            return;
        }
        // Writes the started status with progress 0 of fileSize before any network work begins.
        notifyStateStarted(fileSize);

        Node node;
        try {
            // An interrupt maps to cancel and any mapped file or SDK error maps to failure; both
            // end run before the database is touched.
            node = uploadFile(mParentNodeId, mFileName, file);
        } catch (InterruptedException  e) {
            notifyStateCanceled();
            return;
        } catch (UploadException e) {
            notifyStateFailed(e.getCode());
            return;
        }

        if (node == null) {
            return;
        }

        try {
            // The node row is inserted before the file row; a constraint error on the node insert
            // fails the task and leaves the files table unchanged.
            updateNodesTable(mUploadId, node);
            updateFilesTable(node);
        } catch (UploadException e) {
            notifyStateFailed(e.getCode());
            return;
        }

        // Create missing file keys
        try {
            // Key generation runs only for encrypted nodes and only after the node is stored; an
            // interrupt here still reports canceled although the file is already on the server and
            // in the database.
            if (node.isEncrypted()) {
                createFileKeys(node.getId());
            }
        } catch (InterruptedException e) {
            notifyStateCanceled();
            return;
        } catch (UploadException e) {
            // A failed creation of file keys doesn't fail the upload
        }

        // The finished state reports the local file size as both count and total, not a size
        // returned by the server.
        notifyStateFinished(node.getId(), fileSize);

        mThread = null;
    }

    /**
     * Reading the field into a local keeps the null check and the interrupt on the same reference.
     * An interrupt that the SDK reports as PelladexNetIOInterruptedException ends in the canceled
     * state.
     */
    public void cancelTask() {
        Thread thread = mThread;
        if (thread != null) {
            thread.interrupt();
        }
    }


    /**
     * Streams the file through a read-write ParcelFileDescriptor into the SDK upload, passing this
     * task as the progress callback and the upload ID as its tag, and returns the server Node.
     * File errors become FS_FILE_READ_FAILED and SDK errors a parsed response code, both wrapped
     * in UploadException.
     */
    private Node uploadFile(long parentNodeId,
                                          String fileName, File file)
            throws UploadException, InterruptedException {

        Node node = null;

        FileInputStream inputStream = null;
        ParcelFileDescriptor fileDesc = null;
        try {
            PelladexClient client = mApplication.getPelladexClient();

            FileUploadRequest request = new FileUploadRequest.Builder(parentNodeId, fileName)
                    .resolutionStrategy(ResolutionStrategy.OVERWRITE)
                    .build();

            // ParcelFileDescriptor.open throws FileNotFoundException itself when the file cannot
            // be opened; the null check sends a null result down the same read-failed path.
            fileDesc = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            if (fileDesc == null) {
                throw new FileNotFoundException();
            }
            inputStream = new FileInputStream(fileDesc.getFileDescriptor());
            // The size is taken from the open descriptor rather than from the length measured in
            // run.
            long fileSize = fileDesc.getStatSize();

            node = client.nodes().uploadFile(Integer.toString(mUploadId),
                    request, inputStream, fileSize, this);

        } catch (FileNotFoundException e) {
            DreiCloudResponseCode code = DreiCloudResponseCode.FS_FILE_READ_FAILED;
            Log.e(LOG_TAG, String.format("Upload of '%s' failed with '%d'!",
                    fileName, code.getNumber()));
            throw new UploadException(mUploadId, code);

        } catch (PelladexNetIOInterruptedException e) {

            // Caught before the general PelladexException, so a network interrupt becomes an
            // InterruptedException, which run reports as canceled rather than failed.
            throw new InterruptedException(e.getMessage());

        } catch (PelladexException e) {
            DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);
            Log.e(LOG_TAG, String.format("Upload of '%s' failed with '%d'!",
                    fileName, code.getNumber()));
            throw new UploadException(mUploadId, code);

        } finally {
            // Both handles are handed to StreamUtils on every path, including when opening failed
            // and they are still null.
            StreamUtils.closeStream(inputStream);
            StreamUtils.closeFileDescriptor(fileDesc);
        }
        return node;
    }

    /**
     * Asks the server to generate missing file keys for the uploaded node; an interrupt becomes
     * InterruptedException, and any other SDK error becomes an UploadException, which run ignores.
     */
    private void createFileKeys(long nodeId) throws UploadException, InterruptedException {
        try {
            PelladexClient client =  mApplication.getPelladexClient();

            Log.d(LOG_TAG, String.format("Started creation of file keys for file '%d'", nodeId));

            client.nodes().generateMissingFileKeys(nodeId, MAX_FILE_KEYS);

            Log.d(LOG_TAG, String.format("Creation of file keys for file '%d' was successful.",
                    nodeId));

        } catch (PelladexNetIOInterruptedException e) {
            throw new InterruptedException(e.getMessage());

        } catch (PelladexException e) {
            DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);
            Log.e(LOG_TAG, String.format("Creation of file keys for file '%d' failed with '%d'!",
                    nodeId, code.getNumber()));
            throw new UploadException(mUploadId, code);
        }
    }


    /**
     * SDK upload callbacks. Progress and cancel are forwarded into the same state updates that run
     * uses. A failure also leaves uploadFile as a PelladexException, which run reports.
     */
    @Override
    public void onStarted(String tag) {

    }

    @Override
    public void onRunning(String tag, long count, long total) {
        // Each SDK progress report rewrites the uploads row with count and total and forwards them
        // to the callback, on whatever thread the SDK calls from.
        notifyStateRunning(count, total);
    }

    @Override
    public void onFinished(String tag, Node result) {

    }

    @Override
    public void onCanceled(String tag) {
        Log.d(LOG_TAG, String.format("Canceled upload of '%s'.", mFileName));
        notifyStateCanceled();
    }

    @Override
    public void onFailed(String tag, PelladexException e) {
        // The parsed code is used only for this log line.
        DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);
        Log.e(LOG_TAG, String.format(
                "Upload of '%s' failed with '%d'!", mFileName, code.getNumber()));
    }


    /**
     * Runs inside the constructor, so the row exists before any later status update targets it by
     * ID.
     */
    private void notifyStateCreated() {
        initUploadsTable(mUploadId, mUploadBatchId, mParentNodeId, mFileName, mClassification);

        mCallback.onTaskCreated(mUploadId, mUploadBatchId, mDocumentId, mFileName);
    }

    /**
     * Each notifyState method writes the uploads row first and calls the callback second, so a
     * listener that reads the table when notified sees the new status.
     */
    private void notifyStateStarted(long fileSize) {
        updateUploadsTable(mUploadId, 2, 0, fileSize);

        mCallback.onTaskStarted(mUploadId, mUploadBatchId, mDocumentId, mFileName, fileSize);
    }

    private void notifyStateRunning(long count, long total) {
        updateUploadsTable(mUploadId, 3, count, total);

        mCallback.onTaskRunning(mUploadId, mUploadBatchId, mDocumentId, mFileName,
                count, total);
    }

    private void notifyStateFinished(long nodeId, long fileSize) {
        long timestamp = System.currentTimeMillis();
        // Progress is stored as fileSize of fileSize, so the row reads as complete.
        updateUploadsTable(mUploadId, 5, fileSize, fileSize);

        mCallback.onTaskFinished(mUploadId, mUploadBatchId, mDocumentId, mFileName,
                nodeId, fileSize);
    }

    private void notifyStateCanceled() {
        // Cancel writes only the status and leaves the last stored progress in place.
        updateUploadsTable(mUploadId, 4);

        mCallback.onTaskCanceled(mUploadId, mUploadBatchId, mDocumentId, mFileName);
    }

    private void notifyStateFailed(DreiCloudResponseCode code) {
        // Stores the code's number next to the status so the failure reason is kept in the table.
        updateUploadsTable(mUploadId, 6, code);

        mCallback.onTaskFailed(mUploadId, mUploadBatchId, mDocumentId, mFileName, code);
    }


    private void initUploadsTable(int uploadId, int uploadBatchId, long parentNodeId,
                                  String name, int classification) {
        UploadData entity = new UploadData();
        entity.setId(uploadId);
        entity.setBatchId(uploadBatchId);
        entity.setParentId(parentNodeId);
        entity.setName(name);
        entity.setClassification(classification);
        entity.setStatus(1);
        mUploadDao.insert(entity);
    }

    /**
     * Three overloads pick the DAO update by what changed: status alone, status with progress, or
     * status with an error code number.
     */
    private void updateUploadsTable(int id, int status) {
        mUploadDao.updateUploadStatus(id, status);
    }

    private void updateUploadsTable(int id, int status, long count, long total) {
        mUploadDao.updateUploadStatusAndProgress(id, status, count, total);
    }

    private void updateUploadsTable(int id, int status, DreiCloudResponseCode code) {
        mUploadDao.updateUploadStatusAndErrorCode(id, status, code.getNumber());
    }

    private void updateNodesTable(int id, Node node) throws UploadException {

        // The insert time in milliseconds is stored as the row's client version.
        NodeData entity = toNodeData(node, System.currentTimeMillis());

        try {
            mNodeDao.insert(entity);
        } catch (SQLiteConstraintException e) {
            DreiCloudResponseCode code = DreiCloudResponseCode.DATABASE_UNKNOWN_ERROR;
            Log.e(LOG_TAG, String.format(
                    "Database update failed at upload of file '%s' failed with '%d'!",
                    mDocumentId, code.getNumber()));
            // Every constraint violation maps to the single DATABASE_UNKNOWN_ERROR code.
            throw new UploadException(id, code);
        }
    }

    private void updateFilesTable(Node node) {
        FileData entity = toFileData(node);
        mFileDao.insert(entity);
    }

    /**
     * Copies server Node fields into a NodeData row. Name and extension come from FileUtils, split
     * by node type; nullable share counters default to 0; the download, thumbnail and preview
     * statuses all start at 0.
     */
    private static NodeData toNodeData(Node node, long clientVersion) {

        // Parse name and extension from base data
        String[] splitName = FileUtils.getNameAndExtension(node.getType().getValue(),
                node.getName());

        // Handle null for parent ID
        long parentId = 0;
        // A null parent ID is stored as 0, e.g. null becomes 0 while 17 stays 17.
        if (node.getParentId() != null) {
            parentId = node.getParentId();
        }

        // Create entity object and map values
        NodeData entity = new NodeData();
        entity.setId(node.getId());
        entity.setType(node.getType().getValue());
        entity.setName(splitName[0]);
        entity.setExtension(splitName[1]);
        entity.setSize(node.getSize());
        entity.setClientVersion(clientVersion);
        entity.setServerVersion(node.getBranchVersion());
        entity.setCountChildren(node.getCntChildren());
        entity.setParentId(parentId);
        entity.setParentPath(node.getParentPath());
        entity.setHash(node.getHash());
        entity.setCreatedAt(DateUtils.formatTime(node.getCreatedAt()));
        entity.setCreatedBy(node.getCreatedBy().getDisplayName());
        entity.setChangedAt(DateUtils.formatTime(node.getUpdatedAt()));
        entity.setChangedBy(node.getUpdatedBy().getDisplayName());
        // Classification stays null when the server sent none, instead of defaulting the way the
        // share counts do.
        entity.setClassification((node.getClassification() != null) ?
                (int) node.getClassification().getValue() : null);
        entity.setNotes(node.getNotes());
        entity.setCountUploadShares((node.getCntUploadShares() != null) ?
                node.getCntUploadShares() : 0);
        entity.setCountDownloadShares((node.getCntDownloadShares() != null) ?
                node.getCntDownloadShares() : 0);
        entity.setIsEncrypted(node.isEncrypted());
        entity.setIsFavorite(node.isFavorite());
        // Each permission flag is copied one by one from the node's permissions object.
        entity.setManage(node.getPermissions().getManage());
        entity.setReadNode(node.getPermissions().getRead());
        entity.setCreateNode(node.getPermissions().getCreate());
        entity.setChangeNode(node.getPermissions().getChange());
        entity.setDeleteNode(node.getPermissions().getDelete());
        entity.setManageUlShare(node.getPermissions().getManageUploadShare());
        entity.setManageDlShare(node.getPermissions().getManageDownloadShare());
        entity.setReadRecycleBin(node.getPermissions().getReadRecycleBin());
        entity.setRestoreRecycleBin(node.getPermissions().getRestoreRecycleBin());
        entity.setDeleteRecycleBin(node.getPermissions().getDeleteRecycleBin());
        entity.setDownloadStatus(0);
        entity.setThumbnailStatus(0);
        entity.setPreviewStatus(0);

        return entity;
    }

    /**
     * Builds the smaller files-table row from the same node, using the parent path as its path and
     * the same name split as toNodeData.
     */
    private static FileData toFileData(Node node) {

        // Parse name and extension from base data
        String[] splitName = FileUtils.getNameAndExtension(node.getType().getValue(),
                node.getName());

        // Create entity object and map values
        FileData entity = new FileData();
        entity.setId(node.getId());
        entity.setPath(node.getParentPath());
        entity.setName(splitName[0]);
        entity.setExtension(splitName[1]);
        entity.setServerVersion(node.getBranchVersion());
        entity.setHash(node.getHash());

        return entity;
    }


    /**
     * Carries a response code out of uploadFile, createFileKeys and updateNodesTable so run can
     * pass it to notifyStateFailed; the message names the upload ID and the code's number.
     */
    private static class UploadException extends Exception {

        private final DreiCloudResponseCode mCode;

        public UploadException(int uploadId, DreiCloudResponseCode code) {
            super(String.format("Upload '%d' failed with '%d'!", uploadId, code.getNumber()));
            mCode = code;
        }

        public DreiCloudResponseCode getCode() {
            return mCode;
        }

    }

}
