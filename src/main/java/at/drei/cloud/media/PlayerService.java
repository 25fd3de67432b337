/*
 * Plays the audio files of one folder node as a playlist from an Android service. Start intents
 * with ACTION_* values drive playback, and bound clients reach the same instance through
 * PlayerBinder. A node already marked as cached plays from the app's downloads directory. Any
 * other node is first fetched by an AsyncTask running a FileDownloadTask, then played from that
 * same path. MyPlayer reports state changes back to this service, which updates the notification,
 * broadcasts EVENT_* intents, remembers the last one in sLastEvent and moves to the next track
 * when one ends. The flags mDownloading, mPreparing and mStopped coordinate these paths across the
 * main thread and the download thread.
 */
package at.drei.cloud.media;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.download.DownloadTask;
import at.drei.cloud.service.download.FileDownloadTask;
import at.drei.cloud.util.FileUtils;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.HttpDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implements MyPlayer.Listener so each player it creates reports state changes and errors back
 * here.
 */
public class PlayerService extends Service implements MyPlayer.Listener {
    private static final String LOG_TAG = PlayerService.class.getSimpleName();

    /**
     * Actions accepted by onStartCommand, each mapped to one private control method.
     */
    public static final String ACTION_PLAY = "at.drei.cloud.action.PLAY";
    public static final String ACTION_PAUSE = "at.drei.cloud.action.PAUSE";
    public static final String ACTION_RESUME = "at.drei.cloud.action.RESUME";
    public static final String ACTION_STOP = "at.drei.cloud.action.STOP";
    public static final String ACTION_NEXT = "at.drei.cloud.action.NEXT";
    public static final String ACTION_PREVIOUS = "at.drei.cloud.action.PREVIOUS";

    /**
     * START, PAUSE and DOWNLOADING are broadcast and kept in sLastEvent, FAILED is only broadcast,
     * and STOP is sometimes stored without a broadcast. META_DATA is received as a start action,
     * not sent.
     */
    public static final String EVENT_START = "at.drei.cloud.event.START";
    public static final String EVENT_PAUSE = "at.drei.cloud.event.PAUSE";
    public static final String EVENT_STOP = "at.drei.cloud.event.STOP";
    public static final String EVENT_FAILED = "at.drei.cloud.event.FAILED";
    public static final String EVENT_DOWNLOADING = "at.drei.cloud.event.DOWNLOAD";
    public static final String EVENT_META_DATA = "at.drei.cloud.event.META_DATA";

    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_CONTINUE_PLAYBACK = "CONTINUE_PLAYBACK";
    public static final String EXTRA_PARENT_NODE_ID = "PARENT_NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
    public static final String EXTRA_TITLE = "TITLE";
    public static final String EXTRA_ARTIST = "ARTIST";
    public static final String EXTRA_ALBUM = "ALBUM";
    public static final String EXTRA_PICTURE = "PICTURE";

    /**
     * Static, so getLastEvent works without a bound instance; play reads it to tell whether the
     * current track was paused.
     */
    private static Intent sLastEvent;

    private DreiCloudApplication mApplication;
    private NodeDataDao mNodeDao;
    private MyPlayer mPlayer;
    private AudioPlayerListener mListener;
    private PlayerNotifier mNotifier;
    /**
     * Volatile because doInBackground assigns it on a worker thread while cancelIfDownloading
     * reads it on the main thread.
     */
    private volatile FileDownloadTask mDownloadTask;
    /**
     * Cleared in playNode, then filled either by CacheWriter in createNewPlayer or by an
     * EVENT_META_DATA intent; the title, artist and bitmap getters read it.
     */
    private MetaTags mMetaTags;

    private final IBinder mBinder = new PlayerBinder();

    /**
     * Folder whose audio children form the playlist; an ACTION_PLAY without a parent extra keeps
     * the previous value.
     */
    private long mParentNodeId;
    private long mCurrentNodeId;
    private boolean mShuffle = false;

    private boolean mDownloading = false;
    /**
     * Set by stop so the next STATE_READY reports EVENT_STOP instead of start or pause; only that
     * READY branch clears it.
     */
    private boolean mStopped = false;
    /**
     * While true, next and previous are ignored. It is cleared when createNewPlayer finishes, when
     * a download starts or when no node is left to play.
     */
    private boolean mPreparing = false;
    /**
     * Rebuilt from the database by play and getPlaylist; getNextNodeId drops items whose node no
     * longer exists.
     */
    private ArrayList<PlayListItem> mPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(LOG_TAG, "onCreate");

        mApplication = (DreiCloudApplication) getApplication();
        mNodeDao = mApplication.getDatabase().nodeDataDao();
        mPlaylist = new ArrayList<>();
        mNotifier = new PlayerNotifier(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.v(LOG_TAG, "onTaskRemoved");

        // Swiping the app away hides the notification and ends the service.
        mNotifier.hideNotification();
        stopSelf();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry one of the ACTION_* values or EVENT_META_DATA; a missing
        // or unknown action throws. A null intent means the system restarted the sticky service,
        // which is ignored.
        if (intent == null) {
            return START_STICKY;
        }
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }
        Log.d(LOG_TAG, "onStartCommand action " + action);
        switch (action) {
            case ACTION_PLAY:
                // A missing node id gives 0, which playNextNode handles by stopping rather than
                // playing.
                long parentNodeId = intent.getLongExtra(EXTRA_PARENT_NODE_ID, mParentNodeId);
                long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
                boolean continuePlayback = intent.getBooleanExtra(EXTRA_CONTINUE_PLAYBACK, false);

                // Skipped only when the request repeats the node being downloaded and asks to
                // continue, so the running download is not restarted.
                if (!isDownloading() || !continuePlayback || nodeId != mCurrentNodeId) {
                    play(parentNodeId, nodeId, continuePlayback);
                }
                break;

            case ACTION_PAUSE:
                pause();
                break;

            case ACTION_RESUME:
                resume();
                break;

            case ACTION_STOP:
                stop();
                break;

            case ACTION_PREVIOUS:
                previous(true);
                break;

            case ACTION_NEXT:
                next(true);
                break;

            case EVENT_META_DATA:
                handleMetaData(intent);
                break;

            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        return START_STICKY;
    }

    /**
     * Only one listener is held; a new registration replaces the old one.
     */
    public void registerListener(AudioPlayerListener listener) {
        mListener = listener;
    }

    public void unregisterListener(AudioPlayerListener listener) {
        // Clears the listener whatever argument is passed.
        mListener = null;
    }

    public PlayerControl getPlayerControl() {
        // Null until the first node starts playing.
        return mPlayer != null ? mPlayer.getPlayerControl() : null;
    }

    public void shufflePlayList(boolean shuffle) {
        mShuffle = shuffle;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.getPlayerControl() != null && mPlayer.getPlayerControl().isPlaying();
    }

    public boolean isPaused() {
        // True for any player whose position is past zero, whether it is playing or not; stop
        // seeks to 0, which makes it false.
        return mPlayer != null && mPlayer.getPlayerControl() != null && mPlayer.getPlayerControl().getCurrentPosition() > 0;
    }

    public long getCurrentNodeId() {
        return mCurrentNodeId;
    }

    public ArrayList<PlayListItem> getPlaylist() {
        // Re-queries the folder on each call, which also restores items that getNextNodeId had
        // removed.
        mPlaylist = createPlaylist(mParentNodeId);
        return mPlaylist;
    }

    public boolean isPlaylistShuffled() {
        return mShuffle;
    }

    public String getTitle() {
        if (mMetaTags != null && mMetaTags.title != null && !mMetaTags.title.isEmpty()) {
            return mMetaTags.title;
        } else {
            // Falls back to the node's name from the database, or "" for an unknown node.
            return getFileName(mCurrentNodeId);
        }
    }

    public String getArtistAlbum() {
        // No tags at all gives null, while tags with neither artist nor album give an empty
        // string; with both, the result is for example "Artist\nAlbum".
        String text;

        // No meta data available!
        if (mMetaTags == null) {
            text = null;
        }
        // Artist and album available!
        else if (mMetaTags.artist != null && mMetaTags.album != null) {
            text = mMetaTags.artist + "\n" + mMetaTags.album;
        }
        // Artist available!
        else if (mMetaTags.artist != null) {
            text = mMetaTags.artist;
        }
        // Album available!
        else if (mMetaTags.album != null) {
            text = mMetaTags.album;
        }
        else {
            text = "";
        }

        return text;
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = null;

        if (mMetaTags != null && mMetaTags.picture != null) {
            // Decodes again on every call; nothing is cached.
            bitmap = encodeBitmap(mMetaTags.picture);
        }

        return bitmap;
    }

    public static Intent getLastEvent() {
        return sLastEvent;
    }

    private void play(long parentNodeId, long startNodeId, boolean continuePlayback) {
        // The current node continues when it plays or was paused; otherwise, as after a failed
        // download, it starts again.
        boolean paused = sLastEvent != null && EVENT_PAUSE.equals(sLastEvent.getAction());
        // Example: track 7 is paused and ACTION_PLAY arrives for 7 with continue true, so it
        // resumes. The same request with continue false restarts 7 through the else branch.
        if ((isPlaying() || paused) && mCurrentNodeId == startNodeId && continuePlayback) {
            // A track that is already playing is left untouched; only a paused one is resumed.
            if (!isPlaying() && mCurrentNodeId == startNodeId) {
                resume();
            }
        }
        else {
            // Stops an unfinished download of the previous node before switching.
            cancelIfDownloading();

            mParentNodeId = parentNodeId;
            mCurrentNodeId = startNodeId;
            // The playlist must match the new folder before playNextNode runs, because later next
            // and previous steps search it.
            mPlaylist = createPlaylist(parentNodeId);

            playNextNode(startNodeId, true);
        }
    }

    private void pause() {
        // Pausing during a download abandons the download and records EVENT_STOP without
        // broadcasting it. A later play of that node therefore starts over instead of resuming.
        if (!mDownloading) {
            if (mPlayer != null) {
                mPlayer.getPlayerControl().pause();

                if (mListener != null) {
                    mListener.onUpdateController();
                }
            }
        }
        else {
            mNotifier.hideNotification();
            cancelIfDownloading();
            sLastEvent = new Intent(EVENT_STOP);
        }
    }

    private void resume() {
        Log.d(LOG_TAG, "resume");

        // Ignored while downloading, since no player exists yet for that node.
        if (mPlayer != null && !mDownloading) {
            mPlayer.getPlayerControl().start();

            if (mListener != null) {
                mListener.onUpdateController();
            }
        }
    }

    private void stop() {
        Log.d(LOG_TAG, "stop: " + mDownloading);
        // Setting the flag before seeking makes the resulting READY state hide the notification
        // and broadcast EVENT_STOP.
        mStopped = true;
        if (mDownloading) {
            // During a download the event is only stored, and mStopped stays true until some later
            // player reaches READY.
            sLastEvent = new Intent(EVENT_STOP);
            cancelIfDownloading();
        }
        else {
            if (mPlayer != null) {
                mPlayer.getPlayerControl().pause();
                mPlayer.getPlayerControl().seekTo(0);
            }
        }
    }

    private void previous(boolean autoplay) {
        // The guard drops repeated taps until the chosen node has a player or its download has
        // started.
        if (!mPreparing) {
            mPreparing = true;

            cancelIfDownloading();
            // getNextNodeId returns -1 for an emptied playlist; playNextNode then releases the
            // player instead of playing.
            playNextNode(getNextNodeId(mCurrentNodeId, true), autoplay);
        }
    }

    private void next(boolean autoplay) {
        if (!mPreparing) {
            mPreparing = true;

            cancelIfDownloading();
            playNextNode(getNextNodeId(mCurrentNodeId, false), autoplay);
        }
    }

    private void playNode(long nodeId, boolean continuePlayback) {
        Log.d(LOG_TAG, "playNode " + nodeId);
        // cancelIfDownloading does not reset mDownloading; the cache branch clears it directly,
        // and onPostExecute or onCancelled clear it for downloads.
        cancelIfDownloading();
        mCurrentNodeId = nodeId;
        // Dropped here so the previous node's tags are not shown while the new one downloads.
        mMetaTags = null;

        if (checkIsNodeInCache(nodeId)) {
            mDownloading = false;
            playNodeFromCache(nodeId, continuePlayback);
        }
        else {
            playNodeFromDownload(nodeId, continuePlayback);
        }
    }

    private void playNextNode(long nextNodeId, boolean continuePlayback) {
        Log.d(LOG_TAG, "Play next " + nextNodeId);
        // Positive ids play after the old player is released. Zero stops the current player
        // without releasing it. Negative ids release it and play nothing.
        if (nextNodeId > 0) {
            finishPlayer();
            playNode(nextNodeId, continuePlayback);
        }
        else if (nextNodeId == 0) {
            // Zero arrives, for example, from an ACTION_PLAY without EXTRA_NODE_ID.
            stop();
            mPreparing = false;
        }
        else {
            finishPlayer();
            mPreparing = false;
        }
    }

    private void playNodeFromCache(final long nodeId, final boolean continuePlayback) {
        // Cached files are found by node id alone, for example node 42 at <filesDir>/downloads/42.
        File downloadDir = new File(getFilesDir().getAbsolutePath() + "/downloads");
        String path = new File(downloadDir, Long.toString(nodeId)).getAbsolutePath();
        Log.d(LOG_TAG, String.format("Playing node '%d' from cache. (%s)", nodeId, path));

        createNewPlayer(new ExtractorRendererBuilder(this, "Android", Uri.parse(path),
                null, -1, DreiCloudConstants.FileType.AUDIO),
                nodeId, continuePlayback);
    }

    private void playNodeFromDownload(final long nodeId, final boolean continuePlayback) {
        // onPreExecute runs on the main thread and announces the download. doInBackground runs the
        // FileDownloadTask, whose callback feeds publishProgress. onPostExecute plays the file
        // from the cache path, unless the task was cancelled, in which case only onCancelled runs.
        AsyncTask<Long, Long, DreiCloudResponseCode> task = new AsyncTask<Long, Long, DreiCloudResponseCode>() {
            private String mFileName;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Until doInBackground creates the new task there is none to cancel.
                mDownloadTask = null;
                mDownloading = true;

                // Resolved on the main thread before doInBackground, which passes the name to the
                // FileDownloadTask.
                mFileName = getFileName(nodeId);
                sendDownloadBroadcast(mFileName);
                mNotifier.showDownloadNotification(mFileName);
            }

            @Override
            protected DreiCloudResponseCode doInBackground(Long... params) {
                // The same node id that was handed to execute.
                long nodeId = params[0];

                DownloadTask.Callback callback = new DownloadTask.Callback() {
                    @Override
                    public void onTaskCreated(long taskId, String fileName) {
                        mDownloading = true;

                        Log.d(LOG_TAG, "onTaskCreated " + taskId);

                        if (mListener != null) {
                            // Shows the file name with an empty subtitle and no picture until tags
                            // are fetched after the download.
                            mListener.onMediaChanged(fileName, "", null);
                            mListener.onDownloadProgress(0);
                        }
                    }

                    @Override
                    public void onTaskStarted(long taskId, String fileName, long fileSize) {
                        Log.d(LOG_TAG, "onTaskStarted");
                        publishProgress(0L, fileSize);
                        // Clearing the flag here lets next and previous work during a long
                        // download, since createNewPlayer only runs after it completes.
                        mPreparing = false;
                    }

                    @Override
                    public void onTaskRunning(long taskId, String fileName, long progress, long fileSize) {
                        publishProgress(progress, fileSize);
                    }

                    @Override
                    public void onTaskFinished(long taskId, String fileName, long fileSize) {
                        // Reports 100 percent once the file is complete.
                        publishProgress(fileSize, fileSize);
                    }

                    @Override
                    public void onTaskCanceled(long taskId, String fileName) {
                        Log.d(LOG_TAG, "onTaskCanceled");
                        // A cancelled download still returns SUCCESS; marked cancelled, the task
                        // runs onCancelled instead of playing the partial file in onPostExecute.
                        cancel(false);
                    }

                    @Override
                    public void onTaskFailed(long taskId, String fileName, DreiCloudResponseCode responseCode) {
                        Log.d(LOG_TAG, "onTaskFailed " + responseCode.name());
                        // Records a stop without broadcasting it; the listener learns of the
                        // failure only through the response code in onPostExecute.
                        sLastEvent = new Intent(EVENT_STOP);
                    }
                };

                int downloadId = mApplication.getStates().getDownloadId();
                // Published before running so the main thread can cancel this instance while
                // runWithResult is in progress.
                mDownloadTask = new FileDownloadTask(mApplication, callback, downloadId, nodeId, mFileName);
                return mDownloadTask.runWithResult();
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);

                // Multiplies before dividing so the percentage keeps whole-number precision on
                // long values: 512 of 2048 bytes gives 51200 / 2048 = 25. An empty file counts as
                // complete.
                int progressPercent = values[1] > 0 ? (int) ((values[0] * 100) / values[1]) : 100;

                if (mListener != null) {
                    mListener.onDownloadProgress(progressPercent);
                }
            }

            @Override
            protected void onPostExecute(DreiCloudResponseCode responseCode) {
                // Cleared first so resume and pause treat the node as playable again.
                mDownloading = false;
                if (responseCode.isSuccess()) {
                    Log.d(LOG_TAG, "onPostExecute: " + responseCode.name());
                    playNodeFromCache(nodeId, continuePlayback);
                }
                else if (mListener != null) {
                    mListener.onError(responseCode);
                    sendErrorBroadcast(nodeId, responseCode);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                Log.e(LOG_TAG, "playFromDownload onCancelled");
                // A cancelled download neither plays nor reports an error.
                mDownloading = false;
            }
        };

        task.execute(nodeId);
    }

    private void createNewPlayer(ExtractorRendererBuilder rendererBuilder, long nodeId, boolean playWhenReady) {
        // Callers reach this after finishPlayer has released the previous player, and mPlayer is
        // simply replaced.
        Log.d(LOG_TAG, "create new player " + nodeId);
        // Create player.
        mPlayer = new MyPlayer(rendererBuilder);
        mPlayer.setPlayWhenReady(playWhenReady);
        // Registered before prepare so the first state changes already arrive at onStateChanged.
        mPlayer.addListener(this);
        mPlayer.prepare();

        // Fetch media meta data.
        CacheWriter cacheWriter = new CacheWriter(this);
        // Tags come from CacheWriter for this node and may be null; getTitle then falls back to
        // the file name.
        mMetaTags = cacheWriter.fetchTags(nodeId);
        Bitmap bitmap = null;

        if (mMetaTags != null && mMetaTags.picture != null) {
            bitmap = encodeBitmap(mMetaTags.picture);
        }

        if (mListener != null) {
            mListener.onMediaChanged(getTitle(), getArtistAlbum(), bitmap);
        }

        mPreparing = false;
    }

    private void finishPlayer() {
        if (mPlayer != null) {
            // Pauses and rewinds before release; mPlayer keeps pointing at the released instance
            // until createNewPlayer replaces it.
            mPlayer.getPlayerControl().pause();
            mPlayer.getPlayerControl().seekTo(0);
            mPlayer.release();
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                Log.d(LOG_TAG, "Player state changed: Buffering.");
                break;

            case ExoPlayer.STATE_ENDED:
                Log.d(LOG_TAG, "Player state changed: Ended.");
                // getNextNodeId wraps around, so the playlist loops: with A, B, C, the end of C
                // moves on to A.
                next(true);
                break;

            case ExoPlayer.STATE_IDLE:
                Log.d(LOG_TAG, "Player state changed: Idle.");
                break;

            case ExoPlayer.STATE_PREPARING:
                Log.d(LOG_TAG, "Player state changed: Preparing.");
                break;

            case ExoPlayer.STATE_READY:
                Log.d(LOG_TAG, "Player state changed: Ready.");
                // Reports a stop after stop has rewound the player, then clears the flag so later
                // READY states report normally again.
                if (mStopped) {
                    mNotifier.hideNotification();
                    Intent stopEvent = new Intent(EVENT_STOP);

                    sendBroadcast(stopEvent);
                    sLastEvent = stopEvent;
                    mStopped = false;
                }
                else {
                    String text = getTitle();

                    // A ready player at position 0 that is not playing, such as one prepared with
                    // playWhenReady false, sends no event.
                    if (mPlayer.getPlayerControl().isPlaying()) {
                        Intent stateEvent;

                        mNotifier.showNotification(true, text);

                        // Play event.
                        stateEvent = new Intent(EVENT_START);
                        stateEvent.putExtra(EXTRA_TITLE, text);

                        sendBroadcast(stateEvent);
                        sLastEvent = stateEvent;
                    }
                    else if (mPlayer.getCurrentPosition() > 0) {
                        Intent stateEvent;

                        mNotifier.showNotification(false, text);

                        // Pause event.
                        stateEvent = new Intent(EVENT_PAUSE);
                        stateEvent.putExtra(EXTRA_TITLE, text);

                        sendBroadcast(stateEvent);
                        sLastEvent = stateEvent;
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onError(Exception e) {
        Log.e(LOG_TAG, "onError");
        // Stays the generic playback error unless a more specific cause below matches.
        DreiCloudResponseCode errorCode = DreiCloudResponseCode.MEDIA_PLAYBACK_ERROR;

        if (e instanceof UnsupportedDrmException) {
            // Special case DRM failures.
            errorCode = DreiCloudResponseCode.MEDIA_UNSUPPORTED_DRM;
        }
        else if (e instanceof ExoPlaybackException) {
            Throwable cause = e.getCause();

            if (cause instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecTrackRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecTrackRenderer.DecoderInitializationException) cause;

                // A null decoder name means no decoder was chosen, while a named one failed while
                // being created.
                if (decoderInitializationException.decoderName == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorCode = DreiCloudResponseCode.MEDIA_DECODER_QUERY_FAILED;
                    }
                    else if (decoderInitializationException.secureDecoderRequired) {
                        errorCode = DreiCloudResponseCode.MEDIA_NO_SECURE_DECODER;
                    }
                    else {
                        errorCode = DreiCloudResponseCode.MEDIA_NO_DECODER;
                    }
                }
                else {
                    errorCode = DreiCloudResponseCode.MEDIA_DECODER_INSTANTIATING_FAILURE;
                }
            }
            else if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException ex = (HttpDataSource.InvalidResponseCodeException) cause;
                // Only 404 gets its own code; other HTTP statuses keep the generic error.
                if (ex.responseCode == 404) {
                    errorCode = DreiCloudResponseCode.MEDIA_FILE_DELETED;
                }
            }
            else if (cause instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
                errorCode = DreiCloudResponseCode.MEDIA_NOT_SUPPORTED;
            }
        }

        // Errors go only to the listener; nothing is broadcast and the notification is unchanged.
        if (mListener != null) {
            mListener.onError(errorCode);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    /**
     * Keeps, in the order the DAO returns them, only children of type "file" whose extension maps
     * to AUDIO. A folder without any gives an empty list.
     */
    private ArrayList<PlayListItem> createPlaylist(final long parentNodeId) {
        BlockingResult<List<NodeData>> pl = new BlockingResult<List<NodeData>>() {
            @Override
            public List<NodeData> query() {
                return mNodeDao.getChildNodes(parentNodeId);
            }
        };

        pl.execute();

        List<NodeData> files = pl.get();
        ArrayList<PlayListItem> result = new ArrayList<>();

        for (NodeData node : files) {
            if (node.getType().equals("file") &&
                    FileUtils.getFileTypeFromExtension(node.getExtension()) == DreiCloudConstants.FileType.AUDIO) {
                result.add(new PlayListItem(node.getId(), node.getName()));
            }
        }

        return result;
    }

    /**
     * Each pass locates the current item and picks a neighbour or a random item, wrapping to the
     * first or last. It then checks that node still exists under mParentNodeId, removing it and
     * retrying if not. Example: with A, B, C and C current, moving forward wraps to A. If A is
     * gone, the list becomes B, C and the next pass wraps to B.
     */
    private long getNextNodeId(long currentId, boolean previous) {
        Log.d(LOG_TAG, "getNextNodeId " + mPlaylist.size());
        PlayListItem current = null;
        PlayListItem next = null;

        while (next == null && !mPlaylist.isEmpty()) {
            // Find current item in playlist.
            current = findCurrentPlaylistItem(currentId);

            if (mShuffle) {
                // Shuffle ignores the direction, so previous also jumps to a random item.
                next = findRandomPlaylistItem(current);
            }
            else {
                next = findNextPlaylistItem(current, previous);
            }

            // Use first or last item in playlist.
            if (next == null) {
                if (previous) {
                    next = mPlaylist.get(mPlaylist.size() - 1);
                }
                else {
                    next = mPlaylist.get(0);
                }
            }

            if (next != null) {
                if (!checkExistsNode(mParentNodeId, next.getNodeId())) {
                    mPlaylist.remove(next);
                    next = null;
                    Log.d(LOG_TAG, "remove item");
                }
            }
        }

        // -1 means every item was removed.
        return mPlaylist.isEmpty() ? -1 : next == null ? 0 : next.getNodeId();
    }

    private PlayListItem findCurrentPlaylistItem(long nodeId) {
        PlayListItem current = null;

        for (PlayListItem item : mPlaylist) {
            if (item.getNodeId() == nodeId) {
                current = item;
                break;
            }
        }

        return current;
    }

    private PlayListItem findRandomPlaylistItem(PlayListItem current) {
        PlayListItem random = null;

        if (current != null) {
            // A single remaining item is returned even though it is the current one.
            if (mPlaylist.size() == 1) {
                random = mPlaylist.get(0);
            }
            else {
                int currentPosition = mPlaylist.indexOf(current);
                int randomPosition;

                do {
                    // Redraws until the position differs from the current one; the size is at
                    // least 2 here, so the loop can end.
                    randomPosition = new Random().nextInt(mPlaylist.size());
                }
                while (randomPosition == currentPosition);

                random = mPlaylist.get(randomPosition);
            }
        }

        return random;
    }

    private PlayListItem findNextPlaylistItem(PlayListItem current, boolean previous) {
        PlayListItem next = null;

        if (current != null) {
            int currentPosition = mPlaylist.indexOf(current);

            if (previous) {
                // From index 0, previous yields null so the caller wraps to the last item; from
                // the last index, next wraps to the first.
                if (currentPosition > 0 && currentPosition < mPlaylist.size()) {
                    next = mPlaylist.get(currentPosition - 1);
                }
            }
            else {
                if (currentPosition >= 0 && currentPosition < mPlaylist.size() - 1) {
                    next = mPlaylist.get(currentPosition + 1);
                }
            }
        }

        return next;
    }

    private boolean checkExistsNode(final long parentNodeId, final long nodeId) {
        BlockingResult<Boolean> pl = new BlockingResult<Boolean>() {
            @Override
            public Boolean query() {
                // Checks the pair of parent and node, so a node moved to another folder also
                // counts as missing.
                return mNodeDao.getNode(parentNodeId, nodeId) != null;
            }
        };

        pl.execute();

        return pl.get();
    }

    private boolean checkIsNodeInCache(final long nodeId) {
        BlockingResult<NodeData> node = new BlockingResult<NodeData>() {
            @Override
            public NodeData query() {
                return mNodeDao.getNode(nodeId);
            }
        };

        node.execute();

        NodeData nodeData = node.get();
        int downloadStatus;

        // An unknown node is treated like status 0, that is, not cached.
        if (nodeData != null) {
            downloadStatus = nodeData.getDownloadStatus();
        }
        else {
            downloadStatus = 0;
        }

        boolean inCache = false;

        switch (downloadStatus) {
            case 0:
            case 1:
            case 2:
            case 3:
                Log.d(LOG_TAG, String.format("Node '%d' not in download cache.", nodeId));
                break;

            // Only status 5 counts as cached; every other value leads to a download.
            case 5:
                inCache = true;
                Log.d(LOG_TAG, String.format("Node '%d' found in download cache.", nodeId));
                break;

            default:
                Log.d(LOG_TAG, String.format("Download cache for node '%d' is invalid.", nodeId));
                break;
        }

        return inCache;
    }

    private boolean checkIsNodeEncrypted(final long nodeId) {
        BlockingResult<NodeData> node = new BlockingResult<NodeData>() {
            @Override
            public NodeData query() {
                return mNodeDao.getNode(nodeId);
            }
        };

        node.execute();

        NodeData nodeData = node.get();
        // False for an unknown node as well as for a known unencrypted one.
        return nodeData != null && nodeData.isEncrypted();
    }

    private void cancelIfDownloading() {
        // Read once into a local so the null check and the cancel use the same instance. It is
        // null between onPreExecute and the assignment in doInBackground, so a cancel in that
        // window does nothing.
        FileDownloadTask downloadTask = mDownloadTask;
        if (mDownloading && downloadTask != null) {
            downloadTask.cancelTask();

            if (mListener != null) {
                mListener.onDownloadCanceled();
            }
        }
    }

    private String getFileName(final long nodeId) {
        BlockingResult<NodeData> node = new BlockingResult<NodeData>() {
            @Override
            public NodeData query() {
                return mNodeDao.getNode(nodeId);
            }
        };
        // Stays "" when the node is not in the database.
        String fileName = "";

        node.execute();

        NodeData nodeData = node.get();
        if (nodeData != null) {
            fileName = nodeData.getName();
        }

        return fileName;
    }

    private void handleMetaData(Intent intent) {
        // Replaces all tags at once; missing extras become null, so a title-only intent clears the
        // artist, album and picture.
        MetaTags metaTags = new MetaTags();
        metaTags.title = intent.getStringExtra(EXTRA_TITLE);
        metaTags.artist = intent.getStringExtra(EXTRA_ARTIST);
        metaTags.album = intent.getStringExtra(EXTRA_ALBUM);
        metaTags.picture = intent.getByteArrayExtra(EXTRA_PICTURE);

        mMetaTags = metaTags;

        Bitmap bitmap = encodeBitmap(metaTags.picture);

        Log.d(LOG_TAG, "handle meta data " + metaTags.title);

        if (mListener != null) {
            // Uses onReceivedInfo rather than onMediaChanged, so listeners can tell tag updates
            // apart from a track change.
            mListener.onReceivedInfo(getTitle(), getArtistAlbum(), bitmap);
        }
    }

    private Bitmap encodeBitmap(byte[] picture) {
        Bitmap bitmap = null;

        if (picture != null) {
            // Returns null for absent or undecodable bytes, logging only the latter.
            bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);

            if (bitmap == null) {
                Log.e(LOG_TAG, "Bitmap is null");
            }

        }

        return bitmap;
    }

    private void sendErrorBroadcast(long nodeId, DreiCloudResponseCode responseCode) {
        Intent error = new Intent(EVENT_FAILED);
        error.putExtra(EXTRA_NODE_ID, nodeId);
        // Sends the numeric form of the code and, unlike the state events, does not update
        // sLastEvent.
        error.putExtra(EXTRA_ERROR_CODE, responseCode.getNumber());
        sendBroadcast(error);
    }

    private void sendDownloadBroadcast(String fileName) {
        Log.d(LOG_TAG, "send download broadcast");

        // Download event.
        Intent downloadEvent = new Intent(EVENT_DOWNLOADING);
        downloadEvent.putExtra(EXTRA_TITLE, fileName);

        sendBroadcast(downloadEvent);
        // Stored so play sees a download rather than a pause as the last state.
        sLastEvent = downloadEvent;
    }

    /**
     * The IBinder interface for applications interested in playing media.
     */
    public class PlayerBinder extends Binder {
        /**
         * Bound clients use this to call the running service directly.
         */
        public PlayerService getService() {
            return PlayerService.this;
        }
    }
}
