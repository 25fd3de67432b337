/*
 * Downloads the server's branding (product name, colors, links and four images) on a worker thread
 * and stores it in the application, reporting the outcome through Callback. run() captures the
 * server URL and client, then download() compares the stored version with the server's and returns
 * early when they match. On a change, downloadBranding() builds a BrandingData from the
 * attributes, fetches every image into cache temp files, and only then replaces the files in the
 * branding directory. Cancellation interrupts the running thread and reports nothing to the
 * callback; other failures are mapped to a BrandingResponseCode.
 */
package at.drei.cloud.service.branding;

import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.BrandingData;
import at.drei.cloud.service.BrandingResponseCode;
import at.drei.cloud.service.BrandingResponseParser;
import at.drei.cloud.util.BrandingUtils;
import at.drei.cloud.util.FileUtils;

import com.pelladex.instabrand.Branding;
import com.pelladex.instabrand.InstabrandClient;
import com.pelladex.instabrand.error.InstabrandException;
import com.pelladex.instabrand.error.InstabrandNetIOInterruptedException;

import java.io.File;
import java.io.IOException;

public class BrandingDownloadTask implements Runnable {

    /**
     * Constants
     */

    private static final String LOG_TAG = BrandingDownloadTask.class.getSimpleName();

    /**
     * Variant keys passed with a color key to Branding.getColor.
     */
    private static final String COLOR_TYPE_NORMAL = "normal";
    private static final String COLOR_TYPE_DARK = "dark";

    /**
     * Color keys; the primary color is read in both variants, the accent only in the normal one.
     */
    private static final String COLOR_PRIMARY = "mainColor";
    private static final String COLOR_ACCENT = "additionalColor";

    /**
     * Size keys for Branding.downloadImage; the splash background and app logo use medium, the two
     * other logos small.
     */
    private static final String IMG_SIZE_SMALL = "small";
    private static final String IMG_SIZE_MEDIUM = "medium";

    /**
     * Image keys requested from the branding, each paired with one FILE_ name below.
     */
    private static final String IMG_START_BG = "appSplashImage";
    private static final String IMG_START_LOGO = "appLogo";
    private static final String IMG_START_ING_LOGO = "ingredientLogo";
    private static final String IMG_NAV_HEAD_LOGO = "squaredLogo";

    /**
     * Fixed names of the image files in the branding directory; the same strings are stored in
     * BrandingData, so each download overwrites the previous files.
     */
    private static final String FILE_START_BG = "start_background";
    private static final String FILE_START_LOGO = "start_logo";
    private static final String FILE_START_ING_LOGO = "start_ingredient_logo";
    private static final String FILE_DRAWER_HEAD_LOGO = "drawer_header_logo";

    /**
     * Member
     */

    private final DreiCloudApplication mApplication;
    private final Callback mCallback;

    /**
     * Set by run() on the worker thread so cancelTask() can interrupt it; before run() starts it
     * is null and cancelling has no effect.
     */
    private Thread mThread;

    /**
     * Both are read once per run, so the URL compared with the stored data is the same one written
     * into the new data.
     */
    private String mServerUrl;
    private InstabrandClient mInstabrandClient;

    /**
     * Life cycle
     */

    /**
     * Creates a BrandingDownloadTask.
     * @param application Application instance.
     * @param callback Callback.
     */
    public BrandingDownloadTask(DreiCloudApplication application, Callback callback) {
        mApplication = application;
        mCallback = callback;
    }

    @Override
    public void run() {
        // Must be set before any blocking call so an interrupt from cancelTask() reaches the
        // download.
        mThread = Thread.currentThread();
        try {
            mServerUrl = mApplication.getServerUrl();
            mInstabrandClient = mApplication.getInstabrandClient();
            download();
            // Also reached when the version was unchanged and nothing was written.
            mCallback.onTaskFinished();
        } catch (InstabrandNetIOInterruptedException | InterruptedException e) {
            // A canceled run ends silently: neither onTaskFinished nor onTaskFailed is called.
            Log.i(LOG_TAG, "Branding download was canceled.");
        } catch (InstabrandException e) {
            Log.e(LOG_TAG, e.getMessage());
            // Library errors are translated into a response code for the callback.
            mCallback.onTaskFailed(BrandingResponseParser.fromInstabrandException(e));
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
            // File errors (temp file creation, copying) are reported as FS_ERROR.
            mCallback.onTaskFailed(BrandingResponseCode.FS_ERROR);
        }
    }

    /**
     * Cancels the task.
     */
    public void cancelTask() {
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * Downloads the branding.
     * @throws InstabrandException
     * @throws InterruptedException
     * @throws IOException
     */
    private void download() throws InstabrandException, InterruptedException, IOException {
        // Data from another server is dropped, so its version becomes 0 and any non-zero server
        // version forces a full download.
        BrandingData data = mApplication.getBrandingData();
        // Check if the app's branding data is from other server
        if (data != null && !mServerUrl.equals(data.getServerUrl())) {
            // Remove branding data of the other server
            mApplication.removeBrandingData();
            data = null;
        }

        Log.i(LOG_TAG, "Checking branding version ...");
        // Without stored data the version counts as 0; for example stored 5 and server 5 returns
        // early, while stored 5 and server 6 downloads.
        long currentVersion = data != null ? data.getChangedAt() : 0;
        long nextVersion = getBrandingVersion();
        if (currentVersion == nextVersion) {
            Log.i(LOG_TAG, "Branding wasn't changed.");
            return;
        }

        Log.i(LOG_TAG, "Branding was changed. Downloading current version ...");
        BrandingData nextData = downloadBranding();
        // Only reached when the whole download and copy succeeded; any exception leaves the stored
        // data untouched.
        mApplication.storeBrandingData(nextData);
        Log.i(LOG_TAG, "Branding was downloaded successfully.");
    }

    /**
     * Gets branding version.
     * @return Branding version.
     */
    private long getBrandingVersion() throws InstabrandException {
        return mInstabrandClient.getBrandingVersion();
    }

    /**
     * Downloads branding attributes and images.
     * @return BrandingData instance.
     */
    private BrandingData downloadBranding() throws InstabrandException, InterruptedException, IOException {
        Branding branding = mInstabrandClient.getBranding();
        // The version saved here as changedAt is what the next run compares against
        // getBrandingVersion().
        BrandingData data = createBrandingData(branding);
        data.setServerUrl(mServerUrl);

        // Every image is fetched into its own temp file before anything in the branding directory
        // is touched, so a failed or canceled download leaves the old files in place.
        File startBgTmpFile = createTempFile(FILE_START_BG);
        branding.downloadImage(IMG_START_BG, IMG_SIZE_MEDIUM, startBgTmpFile);
        File startLogoTmpFile = createTempFile(FILE_START_LOGO);
        branding.downloadImage(IMG_START_LOGO, IMG_SIZE_MEDIUM, startLogoTmpFile);
        File startIngredientLogoTmpFile = createTempFile(FILE_START_LOGO);
        branding.downloadImage(IMG_START_ING_LOGO, IMG_SIZE_SMALL, startIngredientLogoTmpFile);
        File drawerHeaderTmpFile = createTempFile(FILE_DRAWER_HEAD_LOGO);
        branding.downloadImage(IMG_NAV_HEAD_LOGO, IMG_SIZE_SMALL, drawerHeaderTmpFile);

        // From here the old files are gone; if a following copy throws, the branding directory may
        // be partly filled while no new BrandingData is stored.
        deleteOldFiles();

        // Each temp file is copied under its fixed name, the name is recorded in the data, and the
        // temp file is then removed.
        copyNewFile(startBgTmpFile, FILE_START_BG);
        data.setStartBackground(FILE_START_BG);
        deleteTmpFile(startBgTmpFile);
        copyNewFile(startLogoTmpFile, FILE_START_LOGO);
        data.setStartLogo(FILE_START_LOGO);
        deleteTmpFile(startLogoTmpFile);
        copyNewFile(startIngredientLogoTmpFile, FILE_START_ING_LOGO);
        data.setStartIngredientLogo(FILE_START_ING_LOGO);
        deleteTmpFile(startIngredientLogoTmpFile);
        copyNewFile(drawerHeaderTmpFile, FILE_DRAWER_HEAD_LOGO);
        data.setDrawerHeaderLogo(FILE_DRAWER_HEAD_LOGO);
        deleteTmpFile(drawerHeaderTmpFile);

        data.setDownloadedAt(System.currentTimeMillis());

        return data;
    }

    /**
     * Create BrandingData instance for branding.
     * @param branding Branding.
     * @return BrandingData instance.
     * @throws InstabrandException
     */
    private BrandingData createBrandingData(Branding branding) throws InstabrandException {
        BrandingData data = new BrandingData();
        data.setChangedAt(branding.getVersion());

        data.setProductName(branding.getProductName());
        // Each color is read by key and variant and converted to a hex string by BrandingUtils.
        data.setPrimaryColor(BrandingUtils.getHexColor(branding.getColor(COLOR_PRIMARY, COLOR_TYPE_NORMAL)));
        data.setPrimaryDarkColor(BrandingUtils.getHexColor(branding.getColor(COLOR_PRIMARY, COLOR_TYPE_DARK)));
        data.setAccentColor(BrandingUtils.getHexColor(branding.getColor(COLOR_ACCENT, COLOR_TYPE_NORMAL)));
        data.setColorizeUiBars(branding.getColorizeHeader());

        data.setImprintUrl(branding.getImprintUrl());
        data.setPrivacyUrl(branding.getPrivacyUrl());
        data.setSupportUrl(branding.getSupportUrl());

        return data;
    }

    /**
     * Deletes the old branding files.
     */
    private void deleteOldFiles() {
        Log.d(LOG_TAG, "Deleting old branding files ...");

        // Same directory that copyNewFile() writes into.
        String brandingPath = mApplication.getFilesDir().getAbsolutePath() + "/branding";
        File folder = new File(brandingPath);
        File[] files = folder.listFiles();
        // Directory doesn't exist or can't be read
        if (files == null) {
            // listFiles() returns null when the path is missing or not a directory, which is
            // treated as nothing to delete.
            return;
        }
        // Every entry is deleted and each result is ignored, so a file that cannot be deleted is
        // later overwritten by the copy.
        for (File file : files) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Creates a temp file for a branding image.
     * @param name Name.
     * @return Temp file.
     * @throws IOException
     */
    private File createTempFile(String name) throws IOException {
        Log.d(LOG_TAG, String.format("Creating temp file '%s' ...", name));

        File tmpDir = mApplication.getCacheDir();
        try {
            // The null suffix gives a ".tmp" ending, and the random part keeps names unique even
            // when two calls pass the same prefix; every prefix used here meets the
            // three-character minimum.
            return File.createTempFile(name, null, tmpDir);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Creating branding file '%s' failed!", name), e);
            // Rethrown after logging so run() can report FS_ERROR.
            throw e;
        }
    }

    /**
     * Copies a branding file from cache directory to branding directory.
     * @param tmpFile Temp branding file.
     * @param name Name for new branding file.
     * @throws IOException
     */
    private void copyNewFile(File tmpFile, String name) throws IOException {
        Log.d(LOG_TAG, String.format("Copying branding file '%s' ...", name));

        String brandingPath = mApplication.getFilesDir().getAbsolutePath() + "/branding";
        File brandingDirectory = new File(brandingPath);
        // The target lies under filesDir/branding with the given fixed name.
        File newFile = new File(brandingDirectory, name);
        try {
            FileUtils.copy(tmpFile, newFile);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Copying branding file '%s' failed!", name), e);
            throw e;
        }
    }

    /**
     * Deletes a tmp file.
     * @param file File.
     */
    private void deleteTmpFile(File file) {
        // The result of delete() is ignored, so a leftover temp file stays in the cache directory.
        Log.d(LOG_TAG, String.format("Deleting tmp branding file '%s' ...", file.getName()));

        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /**
     * Callback interface.
     */

    public interface Callback {

        /**
         * Called when the task is finished successfully.
         */
        void onTaskFinished();

        /**
         * Called when the task is failed.
         * @param responseCode Response code.
         */
        void onTaskFailed(BrandingResponseCode responseCode);
    }
}
