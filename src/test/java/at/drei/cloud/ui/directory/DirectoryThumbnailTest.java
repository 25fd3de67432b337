/*
 * Uploads an 800x600 PNG and a text file through the admin API, switches the emulated network to
 * Wi-Fi and opens the folder. It then waits until the image's row shows its image container and a
 * bitmap. Finally, it checks that the bitmap has the scaled width while the text file's row shows
 * no image.
 */
package at.drei.cloud.ui.directory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * After a folder's fetch, the thumbnail of an image is fetched by its media URL and shown in
 * the image's row.
 */
public class DirectoryThumbnailTest extends DirectoryTestCase {

    @Test
    public void imageRowShowsFetchedThumbnail() throws Exception {
        long room = createRoom("Photos");
        uploadFile(room, "beach.png", png(800, 600));
        uploadFile(room, "notes.txt", "notes".getBytes());
        // Set before the screen opens, so the folder's fetch already sees Wi-Fi.
        onWifi();
        DirectoryActivity activity = openDirectory().get();
        waitForNames(activity, Arrays.asList("Photos"));
        clickName(activity, "Photos");
        waitForNames(activity, Arrays.asList("beach.png", "notes.txt"));

        AppDriver.waitFor(() -> row(activity, "beach.png").findViewById(R.id.container_image).getVisibility() == View.VISIBLE);
        // One bound row is kept, so the next wait polls the drawable of this very ImageView.
        ImageView image = row(activity, "beach.png").findViewById(R.id.image);
        // bitmapWidth gives 0 for any other drawable or a missing bitmap, so this waits until a
        // bitmap is set. Fitting 800x600 into 240x240 scales by 240 / 800 = 0.3, giving 240x180.
        AppDriver.waitFor(() -> bitmapWidth(image.getDrawable()) > 0);
        // Scaled down by the server to fit 240x240.
        assertEquals(240, bitmapWidth(image.getDrawable()));
        // The text file gets no thumbnail, so its image container stays hidden.
        assertEquals(View.GONE, row(activity, "notes.txt").findViewById(R.id.container_image).getVisibility());
    }

    /**
     * Robolectric's device is on mobile data, where thumbnails are not fetched by default.
     */
    private static void onWifi() {
        ConnectivityManager manager = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected, available network of type TYPE_WIFI with subtype 0.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static int bitmapWidth(Drawable drawable) {
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null
                ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    private static byte[] png(int width, int height) throws Exception {
        // A blank RGB image of the given size; only its dimensions matter for the scaling check.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO encodes the image as PNG bytes in memory, ready to pass to uploadFile.
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
