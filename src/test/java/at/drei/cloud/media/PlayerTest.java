package at.drei.cloud.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;
import at.drei.cloud.ServerTestCase;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.ui.directory.DirectoryActivity;

import com.pelladex.sdk.model.CreateRoomRequest;
import com.pelladex.sdk.model.DeleteNodesRequest;
import com.pelladex.sdk.model.FileUploadRequest;
import com.pelladex.sdk.model.Node;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * Tapping an audio file plays the room's audio files one after the other through
 * PlayerService; tapping a video plays it in the video player. The player stand-in reads the
 * downloaded file and plays 16,000 bytes per second.
 */
public class PlayerTest extends ServerTestCase {

    private DirectoryActivity mDirectory;

    @Test
    public void tapAudioPlaysRoomPlaylist() throws Exception {
        long roomId = admin().nodes().createRoom(new CreateRoomRequest.Builder("Music").build()).getId();
        Node first = upload(roomId, "first.mp3", bytes(32000));
        Node second = upload(roomId, "second.mp3", bytes(16000));
        upload(roomId, "notes.txt", bytes(10));

        AudioPlayerActivity player = open(AudioPlayerActivity.class, "Music", "first.mp3");
        PlayerService service = (PlayerService) AppDriver.service(PlayerService.class.getName());

        // Ready once the player has read the downloaded file: 32,000 bytes last two seconds.
        AppDriver.waitFor(() -> duration(service) == 2000);
        assertEquals(first.getId(), service.getCurrentNodeId());
        assertEquals(2, service.getPlaylist().size());
        assertArrayEquals(bytes(32000), Files.readAllBytes(cached(first).toPath()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("first", text(player, R.id.view_name));
        assertEquals("00:01", text(player, R.id.view_media_time_current));
        assertEquals("00:02", text(player, R.id.view_media_time_total));

        // The notification shown while playing posts to an existing channel, and its controls
        // reach the service.
        Notification notification = shadowOf(AppDriver.app().getSystemService(NotificationManager.class)).getNotification(5);
        assertNotNull(AppDriver.app().getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        View controls = notification.contentView.apply(AppDriver.app(), null);
        for (int id : new int[] {R.id.icon_previous, R.id.icon_pause_resume, R.id.icon_next}) {
            controls.findViewById(id).performClick();
        }
        for (String action : new String[] {"PREVIOUS", "PAUSE", "NEXT"}) {
            Intent intent = shadowOf(AppDriver.app()).getNextStartedService();
            assertEquals("at.drei.cloud.action." + action, intent.getAction());
            assertEquals(PlayerService.class.getName(), intent.getComponent().getClassName());
        }

        // At the end of the first track the next one of the room is downloaded and played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppDriver.waitFor(() -> service.getCurrentNodeId() == second.getId() && duration(service) == 1000);
        assertEquals("second", text(player, R.id.view_name));
    }

    @Test
    public void tapVideoPlaysItToTheEnd() throws Exception {
        long roomId = admin().nodes().createRoom(new CreateRoomRequest.Builder("Videos").build()).getId();
        Node clip = upload(roomId, "clip.mp4", bytes(48000));

        VideoPlayerActivity player = open(VideoPlayerActivity.class, "Videos", "clip.mp4");

        // The spinner goes when the player has read the downloaded file.
        AppDriver.waitFor(() -> player.findViewById(R.id.view_progress_bar).getVisibility() != View.VISIBLE);
        assertArrayEquals(bytes(48000), Files.readAllBytes(cached(clip).toPath()));

        // A tap shows the controls: 48,000 bytes last three seconds.
        player.findViewById(android.R.id.content).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("00:00", text(player, R.id.view_media_time_current));
        assertEquals("00:03", text(player, R.id.view_media_time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", text(player, R.id.view_media_time_current));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:03", text(player, R.id.view_media_time_current));
        assertEquals(View.VISIBLE, player.findViewById(R.id.container_controls).getVisibility());
    }

    @Test
    public void playersShowErrorWhenFileIsGone() throws Exception {
        long roomId = admin().nodes().createRoom(new CreateRoomRequest.Builder("Media").build()).getId();
        Node audio = upload(roomId, "gone.mp3", bytes(16000));
        Node video = upload(roomId, "gone.mp4", bytes(16000));
        mDirectory = openMain();
        tapNode(mDirectory, "Media");
        AppDriver.waitFor(() -> nodePosition(mDirectory, "gone.mp4") >= 0);
        admin().nodes().deleteNodes(new DeleteNodesRequest.Builder(Arrays.asList(audio.getId(), video.getId())).build());
        String message = AppDriver.app().getString(DreiCloudResponseCode.SERVER_NODE_NOT_FOUND.getTextResId());

        AudioPlayerActivity audioPlayer = open(AudioPlayerActivity.class, "gone.mp3");
        AppDriver.waitFor(() -> message.equals(text(audioPlayer, R.id.view_error_message)));
        assertEquals(View.VISIBLE, audioPlayer.findViewById(R.id.container_error).getVisibility());

        // Opening the video pauses the audio service first, whose failed download is over.
        VideoPlayerActivity videoPlayer = open(VideoPlayerActivity.class, "gone.mp4");
        AppDriver.waitFor(() -> videoPlayer.findViewById(R.id.container_error).getVisibility() == View.VISIBLE);
        assertEquals(message, text(videoPlayer, R.id.view_error_message));
    }

    @Test
    public void tappingPausedTrackAgainContinuesIt() throws Exception {
        long roomId = admin().nodes().createRoom(new CreateRoomRequest.Builder("Music").build()).getId();
        upload(roomId, "first.mp3", bytes(32000));
        open(AudioPlayerActivity.class, "Music", "first.mp3");
        PlayerService service = (PlayerService) AppDriver.service(PlayerService.class.getName());
        AppDriver.waitFor(() -> duration(service) == 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppDriver.app().startService(new Intent(AppDriver.app(), PlayerService.class).setAction(PlayerService.ACTION_PAUSE));
        AppDriver.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();

        // The player screen opened for the paused track goes on where it stopped.
        open(AudioPlayerActivity.class, "first.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertTrue(String.valueOf(service.getPlayerControl().getCurrentPosition()),
                service.getPlayerControl().getCurrentPosition() >= 1000);
    }

    @Test
    public void playerServiceRestartedWithoutIntentKeepsRunning() throws Exception {
        // After killing the process the system restarts the sticky service with no intent.
        Service service = AppDriver.service(PlayerService.class.getName());
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Logs in and opens the main screen, which fetches the user's account when it resumes; a user
     * looks at it before tapping.
     */
    private DirectoryActivity openMain() throws Exception {
        DirectoryActivity directory = openDirectory().get();
        AppDriver.waitFor(() -> AppDriver.app().getUserData() != null);
        return directory;
    }

    /**
     * Logs in, opens the room, taps the file and builds the player screen that the app starts.
     */
    private <T extends Activity> T open(Class<T> screen, String room, String file) throws Exception {
        mDirectory = openMain();
        tapNode(mDirectory, room);
        return open(screen, file);
    }

    /**
     * Taps the file on the main screen and builds the player screen that the app starts.
     */
    private <T extends Activity> T open(Class<T> screen, String file) throws Exception {
        tapNode(mDirectory, file);
        AppDriver.waitFor(() -> shadowOf(mDirectory).peekNextStartedActivity() != null);
        Intent intent = shadowOf(mDirectory).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        AppDriver.runStartedServices();
        return activity;
    }

    /** The length of the track the service has made ready, 0 before. */
    private static int duration(PlayerService service) {
        return service.getPlayerControl() != null ? service.getPlayerControl().getDuration() : 0;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static File cached(Node node) {
        return new File(AppDriver.app().getFilesDir(), "downloads/" + node.getId());
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + 7);
        }
        return data;
    }

    private Node upload(long parentId, String name, byte[] data) throws Exception {
        return admin().nodes().uploadFile("upload", new FileUploadRequest.Builder(parentId, name).build(),
                new ByteArrayInputStream(data), data.length, null);
    }
}
