/*
 * Plays one stored node's video full screen. The node id from the launching intent is looked up in
 * the database, and the video is either played straight from the app's local downloads directory
 * or first downloaded and then played from there. preparePlayer builds a player once a url is
 * known and none exists, and releasePlayer saves its position so that a rebuilt player resumes at
 * the same point. Lifecycle callbacks pause playback on stop and restart it when shown again,
 * surface callbacks hand the player its drawing surface, and player callbacks drive the spinner,
 * the error panel and the controls.
 */
package at.drei.cloud.media;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.R;
import at.drei.cloud.data.AsyncResult;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.download.DownloadTask;
import at.drei.cloud.service.download.FileDownloadTask;
import at.drei.cloud.ui.applock.AppLockSecuredActivity;
import at.drei.cloud.util.UiUtils;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.upstream.HttpDataSource;

import java.io.File;
import java.util.List;

/**
 * The activity is also its own surface, player-state, caption and audio-capability listener, so
 * all of those callbacks land in the methods below.
 */
public class VideoPlayerActivity extends AppLockSecuredActivity 
        implements SurfaceHolder.Callback, MyPlayer.Listener,
                MyPlayer.CaptionListener, AudioCapabilitiesReceiver.Listener {
    
    /**
     * Intent extra key for the node id, read as a long; a missing extra yields -1.
     */
    public final static String VIDEO_NODE = "VideoNode";
    
    private final static String LOG_TAG = VideoPlayerActivity.class.getSimpleName();

    private View root;
    private LinearLayout controlView;
    private AspectRatioFrameLayout videoFrame;
    private LinearLayout errorContainer;
    private SurfaceView surfaceView;
    private TextView errorView;
    private ProgressBar bufferBar;
    private MediaController mediaController;
    /**
     * Holds the last started download so that onNewIntent, onDestroy and onBackPressed can cancel
     * it; it stays set after the task ends.
     */
    private AsyncTask<Long, Long, DreiCloudResponseCode> downloadTask;
    
    private DreiCloudApplication mApplication;
    private NodeDataDao mNodeDao;
    private BrandingHelper mBrandingHelper;
    /**
     * Absolute path of the local video file; null until the node's file is known, and
     * preparePlayer does nothing while it is null.
     */
    private String url;
    private MyPlayer player;
    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
    /**
     * Set for each new player and after an error; preparePlayer then calls prepare once and clears
     * it.
     */
    private boolean playerNeedsPrepare;
    /**
     * Position saved by releasePlayer and seeked to by the next player that is built, so a rebuild
     * resumes rather than restarts.
     */
    private long playerPosition;
    /**
     * Set only when onStop pauses a live player, so onShown restarts playback only if this
     * activity stopped it.
     */
    private boolean paused = false;
    private long mNodeId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (DreiCloudApplication)getApplication();
        mBrandingHelper = mApplication.getBrandingHelper();
        mNodeDao = mApplication.getDatabase().nodeDataDao();
        
        Intent intent = getIntent();
        // -1 when the intent carries no node id.
        mNodeId = intent.getLongExtra(VIDEO_NODE, -1);

        setContentView(R.layout.activity_video_player);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = findViewById(android.R.id.content);
        // ACTION_DOWN toggles the controls, and ACTION_UP is routed to performClick; returning
        // true consumes every touch on the content view.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleControlsVisibility();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        // Back, escape and menu are never consumed here, so the activity still handles them; other
        // keys go to the media controller when it exists.
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE && keyCode != KeyEvent.KEYCODE_MENU
                        && mediaController != null && mediaController.dispatchKeyEvent(event);
            }
        });

        controlView = (LinearLayout)findViewById(R.id.container_controls);
        videoFrame = (AspectRatioFrameLayout)findViewById(R.id.container_video);
        errorContainer = (LinearLayout)findViewById(R.id.container_error);
        errorView = (TextView)findViewById(R.id.view_error_message);
        bufferBar = (ProgressBar)findViewById(R.id.view_progress_bar);

        // Must run after root and controlView are set, because the controller is anchored to root
        // and added to controlView.
        initMediaController();

        // The receiver calls onAudioCapabilitiesChanged on this activity and is unregistered in
        // onDestroy.
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(this, this);
        audioCapabilitiesReceiver.register();
        
        // The spinner stays indeterminate until the player reports READY or download progress
        // arrives.
        bufferBar.setIndeterminate(true);
        bufferBar.setVisibility(View.VISIBLE);
        // The node lookup is asynchronous, so url is still null when onStart and onResume run
        // their first preparePlayer, which then returns early.
        playNode();
    }

    private void initMediaController() {
        surfaceView = (SurfaceView)findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);
        mediaController = new MediaController(this, MediaController.ControllerType.VideoControl);
        mediaController.setAnchorView(root);
        controlView.addView(mediaController);
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Releases the player, which saves its position, then resets the position to 0 so that the
        // next player starts from the beginning; the new intent's node is played in place of the
        // old one.
        releasePlayer();
        playerPosition = 0;
        setIntent(intent);
        // Cancelling keeps a download for the previous node from finishing and playing that node
        // in place of the new one.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        mNodeId = intent.getLongExtra(VIDEO_NODE, -1);
        url = null;
        playNode();
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Builds the player if a url is already known, otherwise only resumes an existing one.
        onShown();
        int accentColor = mBrandingHelper.getAccentColor();
        UiUtils.setProgressSpinnerColor(bufferBar, accentColor);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart has usually built the player already, so this only retries when there is still
        // none, for example while url is unset.
        if (player == null) {
            onShown();
        } else {
            Log.e(LOG_TAG, "onResume player is null");
        }
    }

    /**
     * Either builds a new player, or brings the existing one back to the foreground and restarts
     * it only if onStop paused it.
     */
    private void onShown() {
        if (player == null) {
            preparePlayer(true);
        } else {
            player.setBackgrounded(false);
            if (paused) {
                paused = false;
                player.getPlayerControl().start();
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(LOG_TAG, "stop");
        if (player != null) {
            // Pausing rather than releasing keeps the player and its position alive across stop
            // and start.
            player.getPlayerControl().pause();
            paused = true;
            Log.d(LOG_TAG, "player paused");
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the audio-capability callbacks before the player is released, so no rebuild is
        // attempted on a finished activity.
        audioCapabilitiesReceiver.unregister();
        releasePlayer();
        // A download still running would otherwise hold the activity and build a player for it.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    @Override
    public void onBackPressed() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        super.onBackPressed();
    }
    
    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        Log.d(LOG_TAG, "onAudioCapabilities changed");
        // With no player there is nothing to rebuild.
        if (player == null) {
            return;
        }
        boolean backgrounded = player.getBackgrounded();
        boolean playWhenReady = player.getPlayWhenReady();
        // The player is rebuilt with the new audio capabilities; releasePlayer saves the position,
        // and playWhenReady and backgrounded are carried over.
        releasePlayer();
        preparePlayer(playWhenReady);
        player.setBackgrounded(backgrounded);
    }

    // Internal methods

    private void preparePlayer(boolean playWhenReady) {
        // Returns early while url is null; playNodeFromCache calls onShown again once the path is
        // known.
        Log.d(LOG_TAG, "prepare player");
        if (url == null) {
            return;
        }

        if (player == null) {
            player = new MyPlayer(new ExtractorRendererBuilder(this, "Android", Uri.parse(url), null, -2,
                    DreiCloudConstants.FileType.VIDEO));
            player.addListener(this);
            player.setCaptionListener(this);
            Log.d(LOG_TAG, "playerPosition " + playerPosition);
            // Seeking before prepare makes a rebuilt player continue from the saved position, or
            // from 0 after onNewIntent.
            player.seekTo(playerPosition);
            playerNeedsPrepare = true;
            // The controller is re-pointed at each new player's control, since the previous one
            // was released.
            mediaController.setMediaPlayer(player.getPlayerControl());
            mediaController.setEnabled(true);
        }
        // prepare runs once per new player, or again on an existing player after showError has set
        // the flag.
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        // The surface is set on every call because surfaceCreated can fire before any player
        // exists and then sets nothing.
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(playWhenReady);
    }

    private void releasePlayer() {
        if (player != null) {
            // The position must be read before release, because the next player is seeked to it.
            playerPosition = player.getCurrentPosition();
            Log.d(LOG_TAG, "playerPosition " + playerPosition);
            player.release();
            player = null;
        }
    }

    // MyPlayer.Listener implementation

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            // Buffering and preparing both hide any earlier error and show the indeterminate
            // spinner; READY hides it again.
            case ExoPlayer.STATE_BUFFERING:
                Log.i(LOG_TAG, "buffering");
                errorContainer.setVisibility(View.GONE);
                bufferBar.setIndeterminate(true);
                bufferBar.setVisibility(View.VISIBLE);
                break;
            case ExoPlayer.STATE_PREPARING:
                Log.i(LOG_TAG, "preparing");
                errorContainer.setVisibility(View.GONE);
                bufferBar.setIndeterminate(true);
                bufferBar.setVisibility(View.VISIBLE);
                break;
            case ExoPlayer.STATE_ENDED:
                Log.i(LOG_TAG, "ended");
                showControls();
                break;
            case ExoPlayer.STATE_READY:
                Log.i(LOG_TAG, "ready");
                // INVISIBLE rather than GONE keeps the spinner's layout space.
                bufferBar.setVisibility(View.INVISIBLE);
                bufferBar.setIndeterminate(false);
                break;
            case ExoPlayer.STATE_IDLE:
                Log.i(LOG_TAG, "idle");
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(Exception e) {
        // Generic playback error, refined below by the exception type and its cause.
        DreiCloudResponseCode errorMessage = DreiCloudResponseCode.MEDIA_PLAYBACK_ERROR;

        if (e instanceof UnsupportedDrmException) {
            errorMessage = DreiCloudResponseCode.MEDIA_UNSUPPORTED_DRM;
        } else if (e instanceof ExoPlaybackException
                && e.getCause() instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
            MediaCodecTrackRenderer.DecoderInitializationException decoderInitializationException =
                    (MediaCodecTrackRenderer.DecoderInitializationException) e.getCause();
            // A null decoder name splits into query failure, missing secure decoder or no decoder;
            // a named decoder that failed maps to an instantiation failure.
            if (decoderInitializationException.decoderName == null) {
                if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                    errorMessage = DreiCloudResponseCode.MEDIA_DECODER_QUERY_FAILED;
                } else if (decoderInitializationException.secureDecoderRequired) {
                    errorMessage = DreiCloudResponseCode.MEDIA_NO_SECURE_DECODER;
                } else {
                    errorMessage = DreiCloudResponseCode.MEDIA_NO_DECODER;
                }
            } else {
                errorMessage = DreiCloudResponseCode.MEDIA_DECODER_INSTANTIATING_FAILURE;
            }
        } else if (e instanceof ExoPlaybackException 
                && e.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
            // file deleted
            HttpDataSource.InvalidResponseCodeException invalidResponseCode
                    = (HttpDataSource.InvalidResponseCodeException) e.getCause();
            // Only a 404 maps to a deleted file; any other HTTP code keeps the generic playback
            // error.
            if (invalidResponseCode.responseCode == 404) {
                errorMessage = DreiCloudResponseCode.MEDIA_FILE_DELETED;
            }
        } else if (e instanceof ExoPlaybackException 
                && e.getCause() instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
            // file format not supported
            errorMessage = DreiCloudResponseCode.MEDIA_NOT_SUPPORTED;
        }
        showError(errorMessage);
    }

    private void showError(final DreiCloudResponseCode message) {
        // Posted to the UI thread because player errors can arrive from off the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorView.setText(getText(message.getTextResId()));
                errorContainer.setVisibility(View.VISIBLE);
                if (bufferBar != null) {
                    bufferBar.setVisibility(View.INVISIBLE);
                }
                // The next preparePlayer then prepares the existing player again instead of
                // reusing its failed state.
                playerNeedsPrepare = true;
                showControls();
            }
        });
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Width is scaled by the pixel aspect ratio, so 1920 x 1080 with ratio 1.0 gives 1.78; a
        // height of 0 falls back to 1 to avoid dividing by zero.
        float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
        videoFrame.setAspectRatio(aspectRatio);
    }

    // MyPlayer.CaptionListener implementation

    @Override
    public void onCues(List<Cue> cues) {
    }

    // SurfaceHolder.Callback implementation

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With no player yet, preparePlayer attaches the surface later.
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // ignore.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface is detached from the player before it is destroyed.
        if (player != null) {
            player.blockingClearSurface();
        }
    }

    // Internal methods

    private void toggleControlsVisibility()  {
        // Hiding also collapses controlView, so it takes no space while the controls are hidden.
        if (mediaController.isShowing()) {
            mediaController.hide();
            controlView.setVisibility(View.GONE);
        } else {
            showControls();
        }
    }

    private void showControls() {
        // Layout params are reapplied each time so the controller spans the width and stays
        // centred horizontally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mediaController.setLayoutParams(params);
        mediaController.show(0);
        controlView.setVisibility(View.VISIBLE);
    }

    private void playNode() {
        // The lookup is observed with this activity as owner; a null node does nothing and leaves
        // the spinner showing.
        mNodeDao.getNodeAsyncResult(mNodeId).observe(this, new AsyncResult.Observer<NodeData>() {
            @Override
            public void onResult(NodeData node) {
                if (node == null) {
                    return;
                }
                // download status 3 or 5: the file is already stored locally
                if (node.getDownloadStatus() == 3 
                        || node.getDownloadStatus() == 5) {
                    playNodeFromCache(node.getId());
                } else {
                    playNodeFromDownload(node.getId());
                }
            }
        });
    }

    private void playNodeFromCache(long nodeId) {
        Log.d(LOG_TAG, "playNodeFromCache " + nodeId);
        // The path is the app's files directory plus /downloads/<nodeId>, so node 42 plays from
        // .../files/downloads/42.
        File dir = new File(getFilesDir().getAbsolutePath() + "/downloads");
        url = new File(dir, Long.toString(nodeId)).getAbsolutePath();
        // With url now set, onShown builds the player, or only resumes one if it already exists.
        onShown();
    }

    private void playNodeFromDownload(final long nodeId) {
        downloadTask = new AsyncTask<Long, Long, DreiCloudResponseCode>() {
            private String mFileName;
            private FileDownloadTask mDownloadTask;
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Reads the node's name before the background work starts; it is empty when the
                // node is not found.
                mFileName = getFileName(nodeId);
                bufferBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                
                // values holds {downloaded, total}; 25 of 100 bytes gives 25, and a total of 0
                // gives 0 to avoid dividing by zero.
                int progress = values[1] > 0 ? (int)(values[0] * 100 / values[1]) : 0;
                // The spinner turns determinate only once real progress appears.
                if (progress > 0) {
                    bufferBar.setIndeterminate(false);
                }
                bufferBar.setProgress(progress);
            }

            @Override
            protected DreiCloudResponseCode doInBackground(Long... longs) {
                // The node id passed to execute.
                long nodeId = longs[0];
                DownloadTask.Callback callback = new DownloadTask.Callback() {
                    @Override
                    public void onTaskCreated(long downloadId, String downloadFileName) {
                        // ignore
                    }

                    @Override
                    public void onTaskStarted(long downloadId, String downloadFileName, long downloadSize) {
                        // Start reports 0 of the size, and finish reports size of size, which
                        // shows as 100.
                        Long[] values = {0L, downloadSize};
                        publishProgress(values);
                    }

                    @Override
                    public void onTaskRunning(long downloadId, String downloadFileName, long downloadedSize, long downloadTotalSize) {
                        Long[] values = {downloadedSize, downloadTotalSize};
                        publishProgress(values);
                    }

                    @Override
                    public void onTaskFinished(long downloadId, String downloadFileName, long downloadSize) {
                        Long[] values = {downloadSize, downloadSize};
                        publishProgress(values);
                    }

                    // Failure and cancellation need no handling here because runWithResult returns
                    // the outcome to onPostExecute.
                    @Override
                    public void onTaskFailed(long downloadId, String downloadFileName, DreiCloudResponseCode result) {
                    }

                    @Override
                    public void onTaskCanceled(long downloadId, String downloadFileName) {
                    }
                };
                
                int downloadId = mApplication.getStates().getDownloadId();
                mDownloadTask = new FileDownloadTask(mApplication, callback, downloadId, nodeId, mFileName);
                // Runs the download on this background thread and returns its response code.
                return mDownloadTask.runWithResult();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // mDownloadTask is null if cancellation happens before doInBackground has created
                // it.
                if (mDownloadTask != null) {
                    mDownloadTask.cancelTask();
                }
            }

            @Override
            protected void onPostExecute(DreiCloudResponseCode result) {
                // On success the file is played from the local downloads path via
                // playNodeFromCache; on failure the response code is shown as an error.
                if (result.isSuccess()) {
                    playNodeFromCache(nodeId);
                } else {
                    showError(result);
                }
            }
        };
        downloadTask.execute(nodeId);
        
    }
    
    private String getFileName(final long nodeId) {
        // Wraps the DAO query so its result can be read directly with get.
        BlockingResult<NodeData> result = new BlockingResult<NodeData>() {
            @Override
            public NodeData query() {
                return mNodeDao.getNode(nodeId);
            }
        };
        result.execute();
        NodeData item = result.get();
        // A missing node yields an empty name rather than null.
        return (item != null) ? item.getName() : "";
    }
}
