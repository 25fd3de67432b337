/*
 * Shows an audio playback screen that drives a background PlayerService in two ways: it sends
 * commands as started-service intents and reads state over a bound connection. onCreate builds the
 * toolbar, buttons and a MediaController, and on a fresh launch with valid parent and node ids it
 * sends a PLAY intent. onStart binds to the service, and onStop unregisters the listener and
 * unbinds; playerService stays null until the connection callback sets it. The service reports
 * back through the AudioPlayerListener callbacks, which refresh either the cover fragment or the
 * playlist fragment, both swapped into the same container. The fragment shown, the shuffle flag
 * and the last error text survive recreation through the saved-state bundle.
 */
package at.drei.cloud.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import at.drei.cloud.R;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.ui.applock.AppLockSecuredActivity;
import at.drei.cloud.util.UiUtils;

public class AudioPlayerActivity extends AppLockSecuredActivity implements
        AudioPlayerListener {

    private static final String LOG_TAG = AudioPlayerActivity.class.getSimpleName();

    /**
     * Saved-state keys, read back in onCreate and onRestoreInstanceState.
     */
    private static final String STATE_ACTIVE_FRAGMENT = "fragment_to_be_shown";
    private static final String STATE_ERROR_OCCURRED = "error_occurred";
    private static final String STATE_RANDOM_ENABLED = "random_enabled";

    public static final String EXTRA_PARENT_ID = "parent_id";
    public static final String EXTRA_NODE_ID = "node_id";

    private PlayerService playerService;

    private PlayImageFragment mImageFragment;
    private PlayListFragment mListFragment;
    private MediaController mediaController;
    private Toolbar mToolbar;
    /**
     * True while the playlist fragment fills the container and false for the cover fragment;
     * onResume uses it to pick which one to restore.
     */
    private boolean listShown = false;
    private boolean randomized = false;
    /**
     * Localized error text shown in place of track info; onMediaChanged clears it, and onError
     * sets it only while nothing is playing.
     */
    private String error = null;

    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName cls, IBinder binder) {
            Log.d(LOG_TAG, "connected: " + cls.getClassName());

            // Checks that the connected component is PlayerService before the binder cast below,
            // so a binder from another component is never cast.
            if (cls.getClassName().equals(PlayerService.class.getCanonicalName())) {
                PlayerService.PlayerBinder pBinder = (PlayerService.PlayerBinder) binder;
                playerService = pBinder.getService();

                playerService.registerListener(AudioPlayerActivity.this);
                // The shuffle state comes from the service rather than from the saved bundle,
                // because the service holds the playlist; the button icon is made to match it.
                AudioPlayerActivity.this.randomized = playerService.isPlaylistShuffled();
                ImageButton btn = (ImageButton) findViewById(R.id.button_randomize);
                if (btn != null) {

                    if (randomized) {
                        btn.setImageResource(R.drawable.ic_shuffle_white_24dp);
                    } else {
                        btn.setImageResource(R.drawable.ic_shuffle_none_white_24dp);
                    }
                }

                // Three cases. A pending error is shown and the controller is set up in download
                // mode. A running download resets progress to 0 and passes no artist or bitmap.
                // Otherwise the current track info is pushed through onMediaChanged, which also
                // sets the controller up as a player.
                if (error != null && mImageFragment != null) {
                    mImageFragment.showError(error);
                    AudioPlayerActivity.this.setupController(false);
                } else if (playerService.isDownloading() && mImageFragment != null) {
                    mImageFragment.updateProgress(0);
                    onMediaChanged(playerService.getTitle(), null, null);
                } else {
                    onMediaChanged(playerService.getTitle(), playerService.getArtistAlbum(), playerService.getBitmap());
                }

            }
        }

        public void onServiceDisconnected(ComponentName cls) {
            Log.d(LOG_TAG, "onServiceDisconnected");
            // Clearing the reference makes the null checks in the click handlers, fragment setters
            // and callbacks skip their service calls.
            playerService = null;
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarColor();
        setContentView(R.layout.activity_audio_player);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setToolBarColor();

        // On recreation only the flags are read back and no PLAY intent is sent, so rotating the
        // screen does not restart playback.
        if (savedInstanceState != null) {

            listShown = savedInstanceState.getBoolean(STATE_ACTIVE_FRAGMENT, false);
            randomized = savedInstanceState.getBoolean(STATE_RANDOM_ENABLED, false);

        } else {

            Intent intent = getIntent();
            long parentId = intent.getLongExtra(EXTRA_PARENT_ID, -1);
            long nodeId = intent.getLongExtra(EXTRA_NODE_ID, -1);

            // The -1 defaults make a missing extra fail this check. Both ids must be positive
            // before playback is requested, and the request asks the service to continue playback.
            if (parentId > 0 && nodeId > 0) {

                Intent playIntent = new Intent(this, PlayerService.class);
                playIntent.setAction("at.drei.cloud.action.PLAY");
                playIntent.putExtra("PARENT_NODE_ID", parentId);
                playIntent.putExtra("NODE_ID", nodeId);
                playIntent.putExtra("CONTINUE_PLAYBACK", true);
                startService(playIntent);
            }

        }
        // Buttons and the controller exist before onStart binds, so the connection callback can
        // find the shuffle button and the controller.
        initViews();
        initMediaController();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    protected void onStart() {
        super.onStart();

        Intent intent = new Intent(this, PlayerService.class);
        // BIND_AUTO_CREATE creates the service even if no PLAY intent started it. The listener is
        // registered only later, in onServiceConnected.
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        Log.i(LOG_TAG, "onRestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);

        // Repeats the flag restore from onCreate and also updates both button icons to match. The
        // error text is restored only here, not in onCreate.
        if (savedInstanceState != null) {
            listShown = savedInstanceState.getBoolean(STATE_ACTIVE_FRAGMENT, false);
            randomized = savedInstanceState.getBoolean(STATE_RANDOM_ENABLED, false);

            ImageButton randomBtn = (ImageButton) findViewById(R.id.button_randomize);
            if (randomBtn != null) {

                if (randomized) {
                    randomBtn.setImageResource(R.drawable.ic_shuffle_white_24dp);
                } else {
                    randomBtn.setImageResource(R.drawable.ic_shuffle_none_white_24dp);
                }

            }

            ImageButton switchButton = (ImageButton) findViewById(R.id.button_list_toggle);
            if (switchButton != null) {

                if (listShown) {
                    switchButton.setImageResource(R.drawable.ic_audio_cover_white_24dp);
                } else {
                    switchButton.setImageResource(R.drawable.ic_audio_queue_white_24dp);
                }
            }

            error = savedInstanceState.getString(STATE_ERROR_OCCURRED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume re-attaches the fragment chosen by listShown without animation; a new
        // fragment is created only if the cached field is null.
        if (!listShown) {
            setImageFragment(false);
        } else {
            setPlayListFragment(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(STATE_ACTIVE_FRAGMENT, listShown);
        savedInstanceState.putBoolean(STATE_RANDOM_ENABLED, randomized);
        savedInstanceState.putString(STATE_ERROR_OCCURRED, error);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The unregister is guarded because the connection may not have completed yet;
        // unbindService pairs with the bind in onStart.
        if (playerService != null) {
            playerService.unregisterListener(AudioPlayerActivity.this);
        }

        unbindService(conn);
    }

    /**
     * setup buttons
     */
    private void initViews() {

        final ImageButton switchList = (ImageButton) findViewById(R.id.button_list_toggle);
        if (switchList != null) {

            switchList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle icon shows the view the next tap will switch to: the cover icon
                    // while the list is shown, and the queue icon while the cover is shown.
                    if (!listShown) {
                        setPlayListFragment(true);
                        switchList.setImageResource(R.drawable.ic_audio_cover_white_24dp);

                    } else {
                        setImageFragment(true);
                        switchList.setImageResource(R.drawable.ic_audio_queue_white_24dp);
                    }
                }
            });
        }

        final ImageButton randomize = (ImageButton) findViewById(R.id.button_randomize);
        if (randomize != null) {

            randomize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored until the service is bound. The flag flips, the icon
                    // follows, and the service is told the new shuffle state.
                    if (playerService != null) {

                        if (randomized) {
                            randomized = false;
                            randomize.setImageResource(R.drawable.ic_shuffle_none_white_24dp);

                        } else {
                            randomized = true;
                            randomize.setImageResource(R.drawable.ic_shuffle_white_24dp);
                        }
                        playerService.shufflePlayList(randomized);
                    }
                }
            });
        }

    }

    /**
     * setup mediacontroller, it is afterwards changed in setupController
     */
    private void initMediaController() {
        // The prev, next and stop handlers installed here do nothing; setupController replaces
        // them once the service is connected.
        mediaController = new MediaController(this, MediaController.ControllerType.AudioControl);

        final FrameLayout container = (FrameLayout) findViewById(R.id.container_player);
        mediaController.setAnchorView(container);

        if (container != null) {
            container.addView(mediaController);
        }

        mediaController.setPrevNextListeners(
                new View.OnClickListener() {
                    public void onClick(View v) {

                    }
                },
                new View.OnClickListener() {
                    public void onClick(View v) {

                    }
                });

        mediaController.useStopButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        initVolumeControl();

    }

    private void initVolumeControl() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The seek bar range equals the music stream's volume steps. For example, a maximum of 15
        // and a current volume of 7 put the thumb at 7 of 15, and the secondary progress fills the
        // whole track.
        final int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        final SeekBar volumeSeekBar = (SeekBar) findViewById(R.id.view_volume_bar);
        final ImageButton volumeButton = (ImageButton) findViewById(R.id.button_volume);
        if (volumeSeekBar != null && volumeButton != null) {

            // The volume button and the seek bar swap visibility: a tap on the button shows the
            // bar, and releasing the thumb hides the bar and brings the button back.
            volumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    volumeSeekBar.setVisibility(View.VISIBLE);
                    volumeButton.setVisibility(View.GONE);
                }
            });

            volumeSeekBar.setMax(streamMaxVolume);
            volumeSeekBar.setProgress(streamVolume);
            volumeSeekBar.setSecondaryProgress(streamMaxVolume);

            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Applied on every progress change. Flags 0 set the volume without showing the
                    // system volume UI or playing a sound.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    volumeSeekBar.setVisibility(View.GONE);
                    volumeButton.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    /**
     * change container view to image fragment
     */
    private void setImageFragment(boolean animate) {

        // Reuses the cached cover fragment. Dropping the list fragment reference stops
        // onMediaChanged from updating a fragment that is no longer shown.
        if (mImageFragment == null) {
            mImageFragment = new PlayImageFragment();
        }

        listShown = false;

        if (mListFragment != null) {

            mListFragment = null;
        }

        // Fills the fragment from the service before the transaction; a stored error takes
        // precedence over track text and artwork.
        if (playerService != null) {
            if (error != null) {
                mImageFragment.showError(error);
            } else {
                mImageFragment.updateText(playerService.getTitle(), playerService.getArtistAlbum());
                mImageFragment.updateBitmap(playerService.getBitmap());
            }
        }

        if (animate) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(R.id.container_image, mImageFragment, "PlayListFragment").commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_image, mImageFragment, "PlayListFragment").commit();
        }

    }

    /**
     * change container view to play-list-fragment
     */
    private void setPlayListFragment(boolean animate) {

        if (mListFragment == null) {
            mListFragment = new PlayListFragment();
        }

        listShown = true;

        if (playerService != null) {
            // Passes the service's playlist together with the current node id, and does so only
            // once the service is bound.
            mListFragment.updateList(playerService.getPlaylist(), playerService.getCurrentNodeId());
        }

        // The slide directions mirror setImageFragment: the list enters from the right, while the
        // cover enters from the left.
        if (animate) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.container_image, mListFragment, "PlayListFragment").commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_image, mListFragment, "PlayListFragment").commit();
        }

    }

    /**
     * change mediacontroller depending on what will be displayed ( downloadbar vs playback progress)
     */
    private void setupController(boolean asPlayer) {

        // Does nothing until both the controller and the bound service exist. The controller stays
        // disabled while its handlers are swapped and is re-enabled at the end; only player mode
        // attaches the service's player control.
        if (mediaController != null && playerService != null) {

            Log.e(LOG_TAG, "setup Controller " + (asPlayer ? "as Player" : "as Download"));

            mediaController.setEnabled(false);

            if (asPlayer) {
                mediaController.setMediaPlayer(playerService.getPlayerControl());
            }

            mediaController.setPrevNextListeners(
                    new View.OnClickListener() {
                        public void onClick(View v) {

                            // The controller stays disabled after a skip tap until the next
                            // onMediaChanged runs setupController again and re-enables it, which
                            // blocks repeated taps while the track changes.
                            mediaController.setEnabled(false);

                            Log.d(LOG_TAG, "next");

                            sendIntent("at.drei.cloud.action.NEXT");

                        }
                    },
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            mediaController.setEnabled(false);
                            Log.d(LOG_TAG, "previous");
                            sendIntent("at.drei.cloud.action.PREVIOUS");

                        }
                    });

            mediaController.useStopButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendIntent("at.drei.cloud.action.STOP");
                }
            });

            mediaController.setEnabled(true);
            mediaController.show(0);
        }
    }

    /**
     * Sends a command as a started-service intent rather than as a call through the binder.
     */
    private void sendIntent(String intentType) {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(intentType);
        startService(playIntent);
    }

    @Override
    public void onUpdateController() {
        if (mediaController != null) {
            mediaController.show(0);
        }
    }

    @Override
    public void onMediaChanged(final String title, final String albumArtist, final Bitmap bitmap) {
        // Service callbacks can arrive off the main thread, so all view updates run through
        // runOnUiThread. A new track clears any stored error. While downloading, the artist line
        // is blanked and the controller is set up in download mode.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                error = null;

                if (playerService != null) {

                    if (mImageFragment != null) {
                        mImageFragment.updateText(title, albumArtist);

                        mImageFragment.updateBitmap(bitmap);
                    }

                    if (mListFragment != null) {
                        mListFragment.updateList(playerService.getPlaylist(), playerService.getCurrentNodeId());
                    }
                    if (playerService.isDownloading()) {
                        AudioPlayerActivity.this.setupController(false);
                        if (mImageFragment != null) {
                            mImageFragment.updateText(playerService.getTitle(), null);
                        }
                    } else {
                        AudioPlayerActivity.this.setupController(true);
                    }
                }
            }
        });
    }

    @Override
    public void onReceivedInfo(String title, String albumArtist, Bitmap bitmap) {
        // Updates the fragment directly on the calling thread. A null bitmap leaves the current
        // artwork in place, while the text is always replaced.
        if (playerService == null || mImageFragment == null) {
            return;
        }

        mImageFragment.updateText(title, albumArtist);

        if (bitmap != null) {
            mImageFragment.updateBitmap(bitmap);
        }

    }

    @Override
    public void onDownloadProgress(final int progress) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mImageFragment != null) {
                    mImageFragment.updateProgress(progress);
                }
            }
        });
    }

    @Override
    public void onDownloadCanceled() {
        if (mImageFragment != null) {
            Log.e(LOG_TAG, "onDownloadCanceled");
            mImageFragment.cancelDownload();
        }
    }

    @Override
    public void onError(final DreiCloudResponseCode errorCode) {
        // The error is stored and shown only if the service is not playing, so a failure during
        // playback leaves the screen unchanged. The text comes from the response code's string
        // resource.
        if (mImageFragment != null && playerService != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!playerService.isPlaying()) {
                        error = getText(errorCode.getTextResId()).toString();
                        mImageFragment.showError(error);
                    }
                }
            });
        }
    }

    /*
     * styling
     */

    private void setStatusBarColor() {
        // A black status bar and a black toolbar with white icons and text style the player
        // screen.
        UiUtils.setStatusBarBgColor(this, Color.BLACK);
    }

    private void setToolBarColor() {
        UiUtils.setToolbarBgColor(mToolbar, Color.BLACK);
        UiUtils.setToolBarIconTextColor(mToolbar, Color.WHITE);
    }


}
