package at.drei.cloud.service.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;
import at.drei.cloud.util.ArrayUtils;
import at.drei.cloud.util.FileUtils;
import at.drei.cloud.util.HttpStatus;
import at.drei.cloud.util.HttpUtils;
import at.drei.cloud.util.StreamUtils;

import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexNetIOInterruptedException;
import com.pelladex.sdk.model.Node;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Works through a stack of directory node IDs, newest request first. For each directory it lists
 * the image and video children that have no thumbnail status yet. It then either polls thumbnail
 * URLs on the media server or downloads the original images and scales them locally. The status is
 * set to 1 after a thumbnail is stored and to -1 for files that cannot be decoded.
 */
public class ThumbnailDownloadTask extends ThumbnailTask
{
	private static final String LOG_TAG = ThumbnailDownloadTask.class.getSimpleName();

    // Pending and retry times
	private static final int DOWNLOAD_BLOCK_SIZE = 8 * 1024;
    /**
     * Allows up to four attempts per item on network errors, with waits of 0 s, 1 s and 2 s before
     * the three retries.
     */
    private static final int DOWNLOAD_RETRY = 3;
    /**
     * Applied only once the waiting queue is empty; while nodes still wait, fetching their tokens
     * spaces out the checks.
     */
    private static final long PENDING_SLEEP_INTERVAL = 500;
    /**
     * The pending start time is never reset. So after the first rotation, every further pending
     * check moves the token to the back again.
     */
    private static final long PENDING_SKIP_INTERVAL = 5000;
    /**
     * A token is dropped only when this interval has passed and it has been rotated
     * PENDING_DROP_COUNT times. A dropped node keeps status 0 and is listed again on a later pass.
     */
    private static final long PENDING_DROP_INTERVAL = 20000;
    /**
     * Polling starts once this many tokens are active, or earlier when no nodes are left waiting.
     */
    private static final int PENDING_MIN_COUNT = 3;
    private static final int PENDING_DROP_COUNT = 4;

    // Stack of Node IDs for thumbnail download

    private Stack<Long> mNodeIds = new Stack<>();

    // Sort method used for the directory currently being processed
    private DreiCloudConstants.SortMethod mSortMethod;

    public ThumbnailDownloadTask(DreiCloudApplication application, Callback callback)
	{
		super(application, callback);
	}

	/**
	 * Pushing makes the latest request the next one processed. A directory that is already queued
	 * gets a second entry instead of being moved.
	 */
	public void enqueueNodeId(long nodeId)
	{
        mNodeIds.push(nodeId);
	}

    /**
     * The long is boxed, so this calls Vector.remove(Object), not remove(int index). Only the
     * first (oldest) matching entry is deleted. If the directory being processed is removed, its
     * pass sees a different top at the next item check and returns.
     */
    public void dequeueNodeId(long nodeId)
    {
        mNodeIds.remove(nodeId);
    }

    private Long peekNodeId()
    {
        synchronized (mNodeIds)
        {
            return mNodeIds.isEmpty() ? null : mNodeIds.peek();
        }
    }

	/**
	 * Runs until the stack is empty. A directory whose pass returns false stays queued and is
	 * rescanned later. Items finished in the meantime are excluded by their status.
	 */
	@Override
	public void createThumbnails() throws InterruptedException, ThumbnailException
	{
        while (!mNodeIds.isEmpty())
		{
            // Get next node and its children
            Long nextNodeId = peekNodeId();
            if (nextNodeId == null)
            {
                break;
            }
            long nodeId = nextNodeId;
            if (isNodeEncrypted(nodeId))
            {
                // Drop node from list if node was encrypted
                mNodeIds.remove(nodeId);
                continue;
            }
            mSortMethod = mApplication.getGlobals().getSortMethod();
            List<MediaNode> mediaNodes = getMediaNodes(nodeId, mSortMethod);

            // Download thumbnails from media server if available
            // or create them on local file system
            boolean result = false;
            // One token probe decides the source for the whole directory.
            if (isMediaServerAvailable(mediaNodes))
            {
                result = downloadThumbnails(nodeId, mediaNodes);
            }
            else
            {
                result= createThumbnails(nodeId, mediaNodes);
            }
            // False means the pass was cut short, so the entry must stay on the stack.
            if (result)
            {
                mNodeIds.remove(nodeId);
            }
		}
	}

    /**
     * Items with status 1 or -1 are skipped. Non-image items never get a status on the local path,
     * so they come back on every scan.
     */
    private List<MediaNode> getMediaNodes(long nodeId, DreiCloudConstants.SortMethod method)
    {
        // Get media nodes for given node ID
        List<NodeData> nodes = getNodes(nodeId, method);

        // Convert media nodes to node IDs and file types
        List<MediaNode> mediaNodes = new ArrayList<>();
        for (NodeData node : nodes)
        {
            // Exclude all items which already have a thumbnail status
            if (node.getThumbnailStatus() != 0)
            {
                continue;
            }

            // Add other items as file type to media node dictionary
            DreiCloudConstants.FileType fileType = FileUtils.getFileTypeFromExtension(node.getExtension());
            mediaNodes.add(new MediaNode(node.getId(), fileType));
        }
        return mediaNodes;
    }

    /**
     * Children come back in the same order as the chosen sort method; any method not listed uses
     * name order.
     */
    private List<NodeData> getNodes(long parentId, DreiCloudConstants.SortMethod method)
    {
        // Combine list of image and video file extensions
        List<String> mediaExtensions = ArrayUtils.toList(
                ArrayUtils.concat(DreiCloudConstants.SupportedFileExtensions.IMAGE, DreiCloudConstants.SupportedFileExtensions.VIDEO));

        // Get list of nodes depending on sort method
        List<NodeData> nodes;
        switch (method)
        {
            case EXTENSION:
                nodes = mNodeDao.getChildNodesByExtensionsOrderByExtension(parentId, mediaExtensions);
                break;
            case LAST_MODIFIED:
                nodes = mNodeDao.getChildNodesByExtensionsOrderChangedAt(parentId, mediaExtensions);
                break;
            case SIZE_USED:
                nodes = mNodeDao.getChildNodesByExtensionsOrderBySize(parentId, mediaExtensions);
                break;
            default:
                nodes = mNodeDao.getChildNodesByExtensionsOrderByName(parentId, mediaExtensions);
        }
        return nodes;
    }

    /**
     * Probes the last image in list order. Node ID 0 marks "no image found", so a directory with
     * only videos always takes the local path. Errors while getting the token are thrown as
     * ThumbnailException rather than returned as false.
     */
    private boolean isMediaServerAvailable(List<MediaNode> mediaNodes) throws ThumbnailException, InterruptedException
    {
        // Get last image Node
        long nodeId = 0;
        for (MediaNode node: mediaNodes)
        {
            if (node.fileType == DreiCloudConstants.FileType.IMAGE)
            {
                nodeId = node.nodeId;
            }
        }

        // Image Node not available
        if (nodeId == 0)
        {
            return false;
        }

        // Try to get media token for image Node
        return (getMediaToken(nodeId) != null);
    }

    /**
     * Returns true only after every item has been handled. Returns false as soon as this directory
     * is no longer on top.
     */
    private boolean createThumbnails(long nodeId, List<MediaNode> mediaNodes) throws ThumbnailException,
            InterruptedException
    {
        for (MediaNode node: mediaNodes)
        {
            // Create thumbnail images
            createThumbnail(node);

            // Check interrupted and connectivity flags
            if (interrupted())
            {
                throw new InterruptedException();
            }
            // Connection type 0 with the mobile setting off stops the whole task, not just this
            // directory.
            if (mApplication.getConnectionType() == 0 && !mApplication.getSettings().isThumbnailDownloadMobile())
            {
                Log.d(LOG_TAG, "Connectivity or setting changed.");
                throw new InterruptedException();
            }

            // Check if different directory is now first in queue
            if (!Long.valueOf(nodeId).equals(peekNodeId()))
            {
                return false;
            }

            // Check if sort method has changed
            if (mApplication.getGlobals().getSortMethod() != mSortMethod)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns without a status update for non-images. A corrupt original gets status -1 and no
     * file.
     */
    private void createThumbnail(MediaNode node)
            throws ThumbnailException, InterruptedException
    {
        long nodeId = node.nodeId;
        DreiCloudConstants.FileType fileType = node.fileType;

        // Check storage size
        if (!checkIsSpaceAvailable())
        {
            throw new ThumbnailException(nodeId, DreiCloudResponseCode.FS_NOT_ENOUGH_FREE_SPACE);
        }

        int retry = 0;
        while (true)
        {
            Bitmap bitmap = null;
            try
            {
                // No thumbnail available for other file types than images!
                if (fileType != DreiCloudConstants.FileType.IMAGE)
                {
                    return;
                }

                // Download original image
                byte[] image = downloadImage(nodeId);

                // Creat thumbnail from original image
                bitmap = scaleImage(nodeId, image);
            }
            catch (ThumbnailException e)
            {
                // Retry on network error
                if (e.getCode().isNetworkError() && retry < DOWNLOAD_RETRY)
                {
                    Log.d(LOG_TAG, String.format("Next retry in %d seconds.", retry));
                    // The sleep time is the number of retries so far: 0 s, then 1 s, then 2 s.
                    Thread.sleep(retry * 1000);
                    ++retry;
                    continue;
                }
                else if (e.getCode() == DreiCloudResponseCode.FS_FILE_CORRUPT)
                {
                    // Create dummy thumbnail file to avoid repeated download of corrupt file
                    updateNodesTable(nodeId, -1);
                    break;
                }
                else
                {
                    // Rethrow any other exception
                    throw e;
                }
            }

            // Store downloaded thumbnail in file system and update nodes table
            storeFile(nodeId, bitmap);
            updateNodesTable(nodeId, 1);
            break;
        }
    }

	/**
	 * Buffers the whole original file in memory. An interrupted SDK transfer becomes
	 * InterruptedException so that cancellation is kept apart from ThumbnailException.
	 */
	private byte[] downloadImage(long nodeId) throws ThumbnailException, InterruptedException
	{
        byte[] content;
        ByteArrayOutputStream output = null;

        try
        {
            // Use PELLADEX SDK to download original image
            PelladexClient pelladexClient = mApplication.getPelladexClient();
            output = new ByteArrayOutputStream();
            pelladexClient.nodes().downloadFile(Long.toString(nodeId), nodeId, output, null);
            content = output.toByteArray();
        }
        catch (PelladexNetIOInterruptedException e)
        {
            // Handle interrupted IO exception
            throw new InterruptedException(e.getMessage());
        }
        catch (PelladexException e)
        {
            // Handle PELLADEX exceptions
            DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);
            Log.e(LOG_TAG, String.format("Download of image '%d' failed with '%d'!", nodeId, code.getNumber()));
            throw new ThumbnailException(nodeId, code);
        }
        finally
        {
            StreamUtils.closeStream(output);
        }
        return content;
	}

    /**
     * Returns true when both queues have drained, and false when another directory has taken the
     * top of the stack.
     */
    private boolean downloadThumbnails(long nodeId, List<MediaNode> mediaNodes)
            throws ThumbnailException, InterruptedException
    {
        // Create waiting queue for node IDs without media token and another
        // active queue having pending requests
        Queue<MediaNode> waitingQueue = new LinkedList<>(mediaNodes);
        Queue<MediaToken> activeQueue = new LinkedList<>();

        // Run loop till there are elements in one of the queues
        while (!waitingQueue.isEmpty() || !activeQueue.isEmpty())
        {
            // Try to fill active queue with media tokens
            if (!waitingQueue.isEmpty())
            {
                // Enqueue next node ID if it has a media token
                long newNodeId = waitingQueue.poll().nodeId;
                // At most one node moves from waiting to active per iteration.
                MediaToken token = getMediaToken(newNodeId);
                if (token != null)
                {
                    // The result is ignored here; only a failing status or an IO error matters,
                    // and those throw.
                    checkThumbnail(token);
                    activeQueue.add(token);
                }

                // Check if enough media tokens have been retrieved to download
                // thumbnails in parallel
                if (activeQueue.size() < PENDING_MIN_COUNT)
                {
                    continue;
                }
            }

            // Get next media token
            MediaToken token = activeQueue.peek();

            // Remember time of first check
            if (token.pendingTime == 0)
            {
                token.pendingTime = System.currentTimeMillis();
            }

            // Check if thumbnail is available for download
            if (checkThumbnail(token))
            {
                // Try to download thumbnail
                if (tryThumbnailDownload(token))
                {
                    // Delete node from queue if thumbnail download was successful
                    // or if error occurred which cannot be handled
                    activeQueue.remove(token);
                }
            }
            else
            {
                // Example: first check at t=0, rotated at t≥5 s, rotated again on each later
                // pending check. It is removed at the first pending check at t≥20 s once
                // skipCount≥4.
                long pendingTime = System.currentTimeMillis() - token.pendingTime;

                // If media token has been skipped a certain number of times and
                // time has expired remove token from list
                if (token.skipCount >= PENDING_DROP_COUNT &&
                        pendingTime >= PENDING_DROP_INTERVAL)
                {
                    activeQueue.remove(token);
                }
                else
                {
                    // If maximum wait time has elapsed move media token
                    // to end of list
                    if (pendingTime >= PENDING_SKIP_INTERVAL)
                    {
                        ++token.skipCount;
                        activeQueue.remove(token);
                        activeQueue.add(token);
                    }
                }

                // Wait a short time before next pending check
                if (waitingQueue.isEmpty())
                {
                    Thread.sleep(PENDING_SLEEP_INTERVAL);
                }
            }

            // Check interrupted and connectivity flags
            if (interrupted())
            {
                throw new InterruptedException();
            }
            if (mApplication.getConnectionType() == 0 && !mApplication.getSettings().isThumbnailDownloadMobile())
            {
                Log.d(LOG_TAG, "Connectivity or setting changed.");
                throw new InterruptedException();
            }

            // Check if different directory is now first in queue
            if (!Long.valueOf(nodeId).equals(peekNodeId()))
            {
                return false;
            }

            // Check if sort method has changed
            if (mApplication.getGlobals().getSortMethod() != mSortMethod)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when the node has no media token. The URL asks for a 240×240 rendition.
     */
    private MediaToken getMediaToken(long nodeId) throws ThumbnailException, InterruptedException
    {
        // Get media token for given node ID from media server
        Node node;
        try
        {
            PelladexClient pelladexClient = mApplication.getPelladexClient();
            node = pelladexClient.nodes().getNode(nodeId);

            // Media token was not available
            if (node.getMediaToken() == null)
            {
                return null;
            }
            URL url = pelladexClient.nodes().buildMediaUrl(node.getMediaToken(), 240, 240);

            return new MediaToken(node.getId(), url);
        }
        catch (PelladexNetIOInterruptedException e)
        {
            // Handle interrupted IO exception
            throw new InterruptedException(e.getMessage());
        }
        catch (PelladexException e)
        {
            // Handle PELLADEX exceptions
            DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);
            Log.e(LOG_TAG, String.format("Retrieval of media token for node '%d' failed with '%d'!",
                    nodeId, code.getNumber()));
            throw new ThumbnailException(nodeId, code);
        }
    }

    /**
     * Returns true for 200 (ready) and false for 202 (pending). Other statuses throw
     * SERVER_UNKNOWN_ERROR. IO errors throw NETWORK_COMMUNICATION_ERROR, the only code the
     * download retry treats as a network error.
     */
    private boolean checkThumbnail(MediaToken token) throws ThumbnailException, InterruptedException
    {
        // Build HTTP client for file download
        OkHttpClient httpClient = mApplication.getHttpClient();

        // Send HEAD request to check if thumbnail is ready or still pending
        try
        {
            // Send HTTP HEAD request for media token
            Request request = new Request.Builder()
                    .url(token.url)
                    .head()
                    .build();

            Call call = httpClient.newCall(request);
            Response response = HttpUtils.executeRequest(LOG_TAG, call);
            switch (HttpStatus.valueOf(response.code()))
            {
                case OK:
                    return true;
                case ACCEPTED:
                    return false;
                default:
                {
                    Log.e(LOG_TAG, String.format("Download of thumbnail for node '%d' failed!",
                            token.nodeId));
                    throw new ThumbnailException(token.nodeId, DreiCloudResponseCode.SERVER_UNKNOWN_ERROR);
                }
            }

        }
        catch (InterruptedIOException e)
        {
            if (e instanceof SocketTimeoutException)
            {
                throw new ThumbnailException(token.nodeId, DreiCloudResponseCode.NETWORK_COMMUNICATION_ERROR);
            }
            throw new InterruptedException();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, String.format("Network IO error at download of thumbnail for node '%d'!",
                    token.nodeId));
            throw new ThumbnailException(token.nodeId, DreiCloudResponseCode.NETWORK_COMMUNICATION_ERROR);
        }
    }

    /**
     * Returns true when the token can leave the queue, either stored or marked -1. Returns false
     * while the thumbnail is still pending. Free space is checked once, before any retry.
     */
    private boolean tryThumbnailDownload(MediaToken token) throws ThumbnailException, InterruptedException
    {
        // Check storage size
        if (!checkIsSpaceAvailable())
        {
            throw new ThumbnailException(token.nodeId, DreiCloudResponseCode.FS_NOT_ENOUGH_FREE_SPACE);
        }

        int retry = 0;
        while (true)
        {
            Bitmap bitmap = null;
            try
            {
                // Download thumbnail for node
                bitmap = downloadThumbnail(token);
            }
            catch (ThumbnailException e)
            {
                // Retry on network error
                if (e.getCode().isNetworkError() && retry < DOWNLOAD_RETRY)
                {
                    Log.d(LOG_TAG, String.format("Next retry in %d seconds.", retry));
                    Thread.sleep(retry * 1000);
                    ++retry;
                    continue;
                }
                else if (e.getCode() == DreiCloudResponseCode.FS_FILE_CORRUPT)
                {
                    // Create dummy thumbnail file to avoid repeated download of corrupt file
                    updateNodesTable(token.nodeId, -1);
                    return true;
                }
                else
                {
                    // Rethrow any other exception
                    throw e;
                }
            }

            // Check if bitmap is still pending
            if (bitmap == null)
            {
                return false;
            }

            // Store downloaded thumbnail in file system and update nodes table
            storeFile(token.nodeId, bitmap);
            updateNodesTable(token.nodeId, 1);
            return true;
        }
    }

    /**
     * Returns null for 202. Any other status besides 200 throws.
     */
    private Bitmap downloadThumbnail(MediaToken token) throws ThumbnailException, InterruptedException
    {
        // Build HTTP client for file download
        OkHttpClient httpClient = mApplication.getHttpClient();

        // Try to send GET request for media token
        BufferedInputStream input = null;
        ByteArrayOutputStream output = null;
        try
        {
            Request request = new Request.Builder()
                    .url(token.url)
                    .build();

            Call call = httpClient.newCall(request);
            Response response = HttpUtils.executeRequest(LOG_TAG, call);
            switch (HttpStatus.valueOf(response.code()))
            {
                case ACCEPTED:
                    // Thumbnail is still pending return null
                    response.close();
                    return null;
                case OK:
                    // Thumbnail is ready for download
                    Log.d(LOG_TAG, String.format("Started download of thumbnail for node '%d'.", token.nodeId));
                    break;
                default:
                    Log.e(LOG_TAG, String.format("Download of thumbnail for node '%d' failed!",
                            token.nodeId));
                    response.close();
                    throw new ThumbnailException(token.nodeId, DreiCloudResponseCode.SERVER_UNKNOWN_ERROR);
            }


            // Store response stream as byte array
            input = new BufferedInputStream(response.body().byteStream());
            output = new ByteArrayOutputStream();
            byte[] buffer = new byte[DOWNLOAD_BLOCK_SIZE];
            int readCount;
            while ((readCount = input.read(buffer)) != -1)
            {
                // Write data to byte array stream
                output.write(buffer, 0, readCount);

                // Check if operation was cancelled
                if (isInterrupted())
                {
                    throw new InterruptedException();
                }
            }
            Log.d(LOG_TAG, String.format("Successfully downloaded thumbnail for node '%d'.", token.nodeId));

            byte[] content = output.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
            if (bitmap == null)
            {
                Log.e(LOG_TAG, String.format("Decoding of thumbnail for node '%d' failed!", token.nodeId));
                // Status -1 is written here and again in the caller's FS_FILE_CORRUPT branch.
                updateNodesTable(token.nodeId, -1);
                throw new ThumbnailException(token.nodeId, DreiCloudResponseCode.FS_FILE_CORRUPT);
            }
            return bitmap;
        }
        catch (InterruptedIOException e)
        {
            if (e instanceof SocketTimeoutException)
            {
                throw new ThumbnailException(token.nodeId, DreiCloudResponseCode.NETWORK_COMMUNICATION_ERROR);
            }
            throw new InterruptedException();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, String.format("Network IO error at download of thumbnail for node '%d'!",
                    token.nodeId));
            throw new ThumbnailException(token.nodeId, DreiCloudResponseCode.NETWORK_COMMUNICATION_ERROR);
        }
        finally
        {
            StreamUtils.closeStream(output);
            StreamUtils.closeStream(input);
        }
    }

    /**
     * Child node ID with the file type derived from its extension.
     */
    private static class MediaNode
    {
        public long nodeId;
        public DreiCloudConstants.FileType fileType;

        public MediaNode(long nodeId, DreiCloudConstants.FileType fileType)
        {
            this.nodeId = nodeId;
            this.fileType = fileType;
        }
    }

    /**
     * skipCount counts rotations to the back of the active queue. pendingTime is the time of the
     * first check, with 0 meaning not checked yet.
     */
    private static class MediaToken
    {
        public long nodeId;
        public int skipCount;
        public long pendingTime;
        public URL url;

        public MediaToken(long nodeId, URL url)
        {
            this.nodeId = nodeId;
            this.url = url;
        }
    }
}
