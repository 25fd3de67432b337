/*
 * Streams one remote file to a caller's file descriptor while keeping a local copy, and records
 * progress in the local database. The constructor inserts a download row. run then fetches the
 * node's metadata and, only if that works, downloads into a stream that copies every byte both to
 * a file under the app's downloads folder and to the descriptor. The client's asynchronous
 * download becomes a blocking call through a lock and condition that the callbacks signal. Each
 * outcome updates the download row, and failures also close the descriptor with an error message
 * for the reader.
 */
package at.drei.cloud.provider;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.data.DreiCloudDatabase;
import at.drei.cloud.data.dao.DownloadDataDao;
import at.drei.cloud.data.dao.FileDataDao;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.DownloadData;
import at.drei.cloud.model.FileData;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;
import at.drei.cloud.util.StreamUtils;

import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexNetIOInterruptedException;
import com.pelladex.sdk.model.FileDownloadCallback;
import com.pelladex.sdk.model.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DocumentDownloadTask implements Runnable {

    private static final String LOG_TAG = DocumentDownloadTask.class.getSimpleName();

    private final DreiCloudApplication mApplication;

    private final NodeDataDao mNodeDao;

    private final DownloadDataDao mDownloadDao;

    private final FileDataDao mFileDao;

    /**
     * Passed to the client as a string key, which both start and cancel use; database rows are
     * keyed by node id instead.
     */
    private final int mDownloadId;

    /**
     * Set by getNode. The started and finished callbacks read its size, so it must be filled
     * before downloadFile runs.
     */
    private Node mNode;

    private long mNodeId;

    private final ParcelFileDescriptor mTargetFd;

    private final CancellationSignal mCancellationSignal;

    /**
     * Runs on the constructing thread and inserts a download row with status 1 before run is ever
     * called.
     */
    public DocumentDownloadTask(DreiCloudApplication application, int id,
                                ParcelFileDescriptor targetFd, CancellationSignal cancellationSignal,
                                long nodeId) {
        mApplication = application;

        DreiCloudDatabase db = application.getDatabase();
        mNodeDao = db.nodeDataDao();
        mDownloadDao = db.downloadDataDao();
        mFileDao = db.fileDataDao();

        mDownloadId = id;
        mTargetFd = targetFd;
        mCancellationSignal = cancellationSignal;
        mNodeId = nodeId;

        notifyStateCreated(nodeId);
    }

    @Override
    public void run() {
        // A failed metadata lookup has already closed the descriptor and written the row, so
        // nothing is left to do.
        boolean success = getNode();
        if (!success) {
            return;
        }

        downloadFile();
    }

    /**
     * Returns false on any client error. An interruption closes the descriptor plainly and marks
     * the row canceled. Other errors map to a response code whose text closes the descriptor with
     * an error and whose number goes into the row.
     */
    private boolean getNode() {
        boolean success = true;

        try {
            PelladexClient client = mApplication.getPelladexClient();
            mNode = client.nodes().getNode(mNodeId);
        } catch (PelladexNetIOInterruptedException e) {
            success = false;

            Log.d(LOG_TAG, String.format("Retrieval of node '%d' was canceled", mNodeId));
            notifyStateCanceled(mNodeId);
            try {
                mTargetFd.close();
            } catch (IOException ioe) {
                Log.e(LOG_TAG, String.format("Failed to close target file descriptor for download " +
                        "of '%d'!", mNodeId), ioe);
            }
        } catch (PelladexException e) {
            success = false;

            DreiCloudResponseCode responseCode = DreiCloudResponseParser.fromPelladexException(e);

            Log.e(LOG_TAG, String.format("Retrieval of node '%d' failed with '%d'!", mNodeId,
                    responseCode.getNumber()));

            deliverError(mApplication.getString(responseCode.getTextResId()));
            notifyStateFailed(mNodeId, responseCode);
        }

        return success;
    }

    private void downloadFile() {
        // Open proxy stream
        ProxyOutputStream proxyStream = null;
        FileOutputStream fileOutStream = null;
        ParcelFileDescriptor.AutoCloseOutputStream pfdOutStream = null;

        // The target file is named by node id, so node 42 goes to downloads/42 under the app files
        // dir. If that folder is missing, opening the file throws IOException and the row fails
        // with FS_FILE_WRITE_FAILED.
        File downloadsDir = new File(mApplication.getFilesDir().getAbsolutePath()
                + "/downloads");
        File nodeFile = new File(downloadsDir, Long.toString(mNodeId));

        try {
            PelladexClient client = mApplication.getPelladexClient();

            fileOutStream = new FileOutputStream(nodeFile.getAbsolutePath());
            // Wrapping the descriptor means that closing this stream also closes the descriptor.
            pfdOutStream = new ParcelFileDescriptor.AutoCloseOutputStream(mTargetFd);
            proxyStream = new ProxyOutputStream(fileOutStream, pfdOutStream);

            // Registered before the download starts, so a cancel request can reach the client
            // while startDownload is blocked.
            setupCancellationSignal(client);
            startDownload(client, proxyStream);
        } catch (PelladexException e) {
            DreiCloudResponseCode responseCode = DreiCloudResponseParser.fromPelladexException(e);

            Log.e(LOG_TAG, String.format("Download of node '%d' failed with '%d'!", mNodeId,
                    responseCode.getNumber()));

            deliverError(mApplication.getString(responseCode.getTextResId()));
            notifyStateFailed(mNodeId, responseCode);
        } catch (InterruptedException e) {
            Log.d(LOG_TAG, String.format("Download of node '%d' was canceled", mNodeId));
            notifyStateCanceled(mNodeId);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File system IO error occurred at download of node '%d'! " +
                    "(Exception message: %s)", mNodeId, e.getMessage()));

            DreiCloudResponseCode responseCode = DreiCloudResponseCode.FS_FILE_WRITE_FAILED;

            deliverError(mApplication.getString(responseCode.getTextResId()));
            notifyStateFailed(mNodeId, responseCode);
        } finally {
            // ProxyOutputStream does not forward close, so each underlying stream is closed on its
            // own, and this runs on every path.
            StreamUtils.closeStream(proxyStream);
            StreamUtils.closeStream(pfdOutStream);
            StreamUtils.closeStream(fileOutStream);
        }
    }

    private void setupCancellationSignal(final PelladexClient client) {
        // A null signal leaves the caller no way to cancel the download.
        if (mCancellationSignal != null) {
            mCancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                @Override
                public void onCancel() {
                    // Uses the same string id as startDownloadFileAsync, so the client can find
                    // this task's download.
                    client.nodes().cancelDownloadFileAsync(Integer.toString(mDownloadId));
                }
            });
        }
    }

    /**
     * Blocks until onFinished, onCanceled or onFailed signals the condition; onStarted and
     * onRunning do not wake it. Each callback writes its own row state before it signals.
     */
    private void startDownload(final PelladexClient client, ProxyOutputStream proxyStream)
            throws InterruptedException, PelladexException {
        final Lock sync = new ReentrantLock();
        final Condition finished = sync.newCondition();

        // Held from before the start, so the callbacks can't take it until await below releases it
        // and a quick download can't signal before this thread waits.
        sync.lock();
        client.nodes().startDownloadFileAsync(Integer.toString(mDownloadId), mNodeId, proxyStream,
                new FileDownloadCallback() {
                    @Override
                    public void onStarted(String s) {
                        Log.d(LOG_TAG, String.format("Started download of node '%d'.", mNodeId));
                        // Writes status 2 with 0 bytes done out of the size the node reported in
                        // getNode.
                        notifyStateStarted(mNodeId, mNode.getSize());
                    }

                    @Override
                    public void onRunning(String s, long l, long l1) {
                    }

                    @Override
                    public void onFinished(String s) {
                        Log.d(LOG_TAG, String.format("Download of node '%d' was successful.", mNodeId));
                        // notifyStateFinished runs before the signal, so the rows are written by
                        // the time startDownload returns.
                        notifyStateFinished(mNodeId, mNode.getSize());

                        sync.lock();
                        finished.signal();
                        sync.unlock();
                    }

                    @Override
                    public void onCanceled(String s) {
                        Log.d(LOG_TAG, String.format("Download of node '%d' was canceled", mNodeId));
                        notifyStateCanceled(mNodeId);

                        sync.lock();
                        finished.signal();
                        sync.unlock();
                    }

                    @Override
                    public void onFailed(String s, PelladexException e) {
                        DreiCloudResponseCode responseCode = DreiCloudResponseParser.fromPelladexException(e);
                        deliverError(mApplication.getString(responseCode.getTextResId()));
                        notifyStateFailed(mNodeId, responseCode);

                        sync.lock();
                        finished.signal();
                        sync.unlock();
                    }
                }
        );

        // await releases the lock while it waits and takes it back before returning, so the unlock
        // below balances the lock taken before the download started.
        finished.await();
        sync.unlock();
    }


    /**
     * closeWithError lets the reader on the other end of the descriptor see the message as the
     * cause of the failure.
     */
    private void deliverError(String errMsg) {
        try {
            mTargetFd.closeWithError(errMsg);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Failed to close target file descriptor for download " +
                    "of '%d'!", mNodeId), e);
        }
    }

    private void notifyStateCreated(long nodeId) {
        initDownloadsTable(nodeId);
    }

    private void notifyStateStarted(long nodeId, long totalBytes) {
        updateDownloadsTable(nodeId, 2, 0, totalBytes);
    }

    /**
     * Sets progress to totalBytes of totalBytes, for example 2048 of 2048, then marks the node row
     * with 5 and records the file.
     */
    private void notifyStateFinished(long nodeId, long totalBytes) {
        updateDownloadsTable(nodeId, 5, totalBytes, totalBytes);

        updateNodesTable(nodeId, 5);
        updateFilesTable(nodeId);
    }

    private void notifyStateCanceled(long nodeId) {
        updateDownloadsTable(nodeId, 4);
    }

    private void notifyStateFailed(long nodeId, DreiCloudResponseCode responseCode) {
        updateDownloadsTable(nodeId, responseCode);
    }

    /**
     * createdAt is stored in whole seconds, so 5500 ms becomes 5. The row id is the node id.
     */
    private void initDownloadsTable(long nodeId) {
        DownloadData download = new DownloadData();
        download.setId(nodeId);
        download.setCreatedAt(System.currentTimeMillis() / 1000);
        download.setStatus(1);
        mDownloadDao.insert(download);
    }

    private void updateDownloadsTable(long nodeId, int status) {
        mDownloadDao.updateDownloadStatus(nodeId, status);
    }

    private void updateDownloadsTable(long nodeId, int status, long currentBytes, long totalBytes) {
        mDownloadDao.updateDownloadStatusAndProgress(nodeId, status, currentBytes, totalBytes);
    }

    /**
     * Every failure writes status 6 together with the response code's number.
     */
    private void updateDownloadsTable(long nodeId, DreiCloudResponseCode responseCode) {
        mDownloadDao.updateDownloadStatusAndErrorCode(nodeId, 6,
                responseCode.getNumber());
    }

    private void updateNodesTable(long nodeId, int status) {
        mNodeDao.updateNodeDownloadStatus(nodeId, status);
    }

    /**
     * Does nothing if the node has no local row. Otherwise it copies the node's id, parent path,
     * name, extension, server version and hash into a new file row.
     */
    private void updateFilesTable(long nodeId) {
        NodeData node = mNodeDao.getNode(nodeId);
        if (node == null) {
            return;
        }

        FileData file = new FileData();
        file.setId(node.getId());
        file.setPath(node.getParentPath());
        file.setName(node.getName());
        file.setExtension(node.getExtension());
        file.setServerVersion(node.getServerVersion());
        file.setHash(node.getHash());

        mFileDao.insert(file);
    }

    /**
     * Writes each byte to every wrapped stream in the given order, here the local file first and
     * then the descriptor. If one stream throws, the later streams miss that write.
     */
    private static class ProxyOutputStream extends OutputStream {

        private OutputStream[] mStreams;

        public ProxyOutputStream(OutputStream... streams) {
            mStreams = streams;
        }

        @Override
        public void write(int b) throws IOException {
            for (OutputStream stream : mStreams) {
                stream.write(b);
            }
        }

        /**
         * write(byte[], int, int) is not overridden, so OutputStream's default sends ranged writes
         * one byte at a time through write(int).
         */
        @Override
        public void write(byte[] b) throws IOException {
            for (OutputStream stream : mStreams) {
                stream.write(b);
            }
        }

    }
}
