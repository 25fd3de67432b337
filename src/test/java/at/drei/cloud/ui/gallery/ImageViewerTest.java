package at.drei.cloud.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;
import at.drei.cloud.ServerTestCase;
import at.drei.cloud.ui.crypto.EncryptSetupActivity;
import at.drei.cloud.ui.directory.DirectoryActivity;

import com.pelladex.sdk.PelladexAuth;
import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.model.CreateRoomRequest;
import com.pelladex.sdk.model.FileUploadRequest;
import com.pelladex.sdk.model.Node;
import com.pelladex.sdk.model.UserKeyPairAlgorithm;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Tapping an image in a room opens the gallery at that image, which downloads it (scaled by
 * the server through its media token) and shows it; an image without a media token is fetched in
 * full through the SDK and scaled on the device.
 */
public class ImageViewerTest extends ServerTestCase {

    private DirectoryActivity mDirectory;

    @Test
    public void tapImageOpensGalleryAtIt() throws Exception {
        long roomId = admin().nodes().createRoom(new CreateRoomRequest.Builder("Photos").build()).getId();
        upload(roomId, "one.png", png(40, 30));
        Node two = upload(roomId, "two.png", png(64, 48));

        ImageViewerActivity viewer = openImage("Photos", "two.png");
        ViewPager pager = viewer.findViewById(R.id.view_gallery_pager);
        AppDriver.waitFor(() -> pager.getAdapter().getCount() == 2);
        assertEquals(two.getId(), ((GalleryPagerAdapter) pager.getAdapter()).getItemId(pager.getCurrentItem()));

        // The page downloads the image, scaled by the server for the screen, into the app's files.
        File stored = new File(AppDriver.app().getFilesDir(), "images/" + two.getId());
        AppDriver.waitFor(() -> stored.isFile() && BitmapFactory.decodeFile(stored.getPath()).getWidth() == 64);

        // Opened again, the gallery shows the stored image.
        viewer.finish();
        ImageViewerActivity again = openImage("two.png");
        AppDriver.waitFor(() -> shownBitmap(again, two.getId()) != null);
        assertEquals(64, shownBitmap(again, two.getId()).getWidth());
        assertEquals(48, shownBitmap(again, two.getId()).getHeight());
    }

    @Test
    public void imageWithoutMediaTokenIsDownloadedInFull() throws Exception {
        // Images in encrypted rooms get no media token: the app downloads and decrypts the whole
        // file through the SDK and scales it itself. The user's key pair exists on the server.
        PelladexClient user = new PelladexClient.Builder(new URL(mServer.url()))
                .auth(new PelladexAuth(null, null, userToken(), null)).encryptionPassword("Secret-123").build();
        user.account().setUserKeyPair(UserKeyPairAlgorithm.Version.A);
        long roomId = admin().nodes().createRoom(new CreateRoomRequest.Builder("Vault").build()).getId();
        adminRequest("PUT", "/admin/rooms/" + roomId + "/encryption", "{\"encrypted\": true}");
        byte[] image = png(50, 20);
        Node node = user.nodes().uploadFile("upload", new FileUploadRequest.Builder(roomId, "photo.png").build(),
                new ByteArrayInputStream(image), image.length, null);
        assertNull(node.getMediaToken());

        // The first tap asks for the encryption password.
        mDirectory = openMain();
        tapNode(mDirectory, "Vault");
        tapNode(mDirectory, "photo.png");
        AppDriver.waitFor(() -> dialog("encryption_setup_fragment") != null);
        dialog("encryption_setup_fragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EncryptSetupActivity setup = Robolectric.buildActivity(EncryptSetupActivity.class, nextStarted()).setup().get();
        AppDriver.waitFor(() -> setup.findViewById(R.id.view_password) != null);
        ((EditText) setup.findViewById(R.id.view_password)).setText("Secret-123");
        shadowOf(setup).clickMenuItem(R.id.action_done);
        AppDriver.waitFor(setup::isFinishing);

        ImageViewerActivity viewer = openImage("photo.png");
        AppDriver.waitFor(() -> shownBitmap(viewer, node.getId()) != null);
        assertEquals(50, shownBitmap(viewer, node.getId()).getWidth());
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
     * Logs in, opens the room and taps the file; builds the screen the app asks for.
     */
    private ImageViewerActivity openImage(String room, String file) throws Exception {
        mDirectory = openMain();
        tapNode(mDirectory, room);
        return openImage(file);
    }

    /**
     * Taps the file on the main screen and builds the screen the app asks for.
     */
    private ImageViewerActivity openImage(String file) throws Exception {
        tapNode(mDirectory, file);
        Intent intent = nextStarted();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
    }

    private Intent nextStarted() throws Exception {
        AppDriver.waitFor(() -> shadowOf(mDirectory).peekNextStartedActivity() != null);
        return shadowOf(mDirectory).getNextStartedActivity();
    }

    private AlertDialog dialog(String tag) {
        Fragment fragment = mDirectory.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment instanceof DialogFragment ? (AlertDialog) ((DialogFragment) fragment).getDialog() : null;
    }

    /** The bitmap that the page of this node shows, null while it shows none. */
    private static Bitmap shownBitmap(ImageViewerActivity viewer, long nodeId) {
        for (Fragment fragment : viewer.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ImageViewerFragment && ((ImageViewerFragment) fragment).getNodeId() == nodeId
                    && fragment.getView() != null) {
                Drawable drawable = ((ImageView) fragment.getView().findViewById(R.id.view_image)).getDrawable();
                if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                    return ((BitmapDrawable) drawable).getBitmap();
                }
            }
        }
        return null;
    }

    private Node upload(long parentId, String name, byte[] data) throws Exception {
        return admin().nodes().uploadFile("upload", new FileUploadRequest.Builder(parentId, name).build(),
                new ByteArrayInputStream(data), data.length, null);
    }

    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Signs in as the server's user through the OAuth stand-in and returns an access token. */
    private String userToken() throws Exception {
        String location = authorize(mServer.url() + "/oauth/authorize?response_type=code&client_id=test"
                + "&redirect_uri=test%3A%2F%2Fcallback&state=s");
        String code = Uri.parse(location).getQueryParameter("code");
        RequestBody form = new FormBody.Builder().add("grant_type", "authorization_code").add("code", code).build();
        Request request = new Request.Builder().url(mServer.url() + "/oauth/token").post(form).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getString("access_token");
        }
    }
}
