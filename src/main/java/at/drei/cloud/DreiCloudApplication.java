/*
 * Sets up the process-wide application object, which the rest of the app then uses as a shared
 * access point. onCreate runs a fixed sequence: preference wrappers, file and database migration,
 * a blocking load of stored rows into fields, private directories, notification channels, helpers,
 * a reset of interrupted transfers, a server URL from managed configuration and the camera-upload
 * schedule. After that, getters return the cached rows, while the store and remove methods change
 * the field at once and write the database on a new thread that nobody waits for. Clients for the
 * server APIs and for plain HTTP are built lazily from the configured server URL and dropped when
 * that URL changes. Synchronized methods guard the creation of these clients and the encryption
 * password the main client carries.
 */
package at.drei.cloud;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.sqlite.db.SupportSQLiteDatabase;

import at.drei.cloud.data.DbMigrator;
import at.drei.cloud.data.DreiCloudDatabase;
import at.drei.cloud.data.FileMigrator;
import at.drei.cloud.data.OldDbHelper;
import at.drei.cloud.data.dao.BrandingDataDao;
import at.drei.cloud.data.dao.DownloadDataDao;
import at.drei.cloud.data.dao.EncryptionDataDao;
import at.drei.cloud.data.dao.FileDataDao;
import at.drei.cloud.data.dao.ImageDownloadDataDao;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.data.dao.PasswordPoliciesDataDao;
import at.drei.cloud.data.dao.RoomDataDao;
import at.drei.cloud.data.dao.ServerDataDao;
import at.drei.cloud.data.dao.TokenDataDao;
import at.drei.cloud.data.dao.UploadDataDao;
import at.drei.cloud.data.dao.UserDataDao;
import at.drei.cloud.model.BrandingData;
import at.drei.cloud.model.DownloadData;
import at.drei.cloud.model.EncryptionData;
import at.drei.cloud.model.ImageDownloadData;
import at.drei.cloud.model.PasswordPoliciesData;
import at.drei.cloud.model.ServerData;
import at.drei.cloud.model.TokenData;
import at.drei.cloud.model.UploadData;
import at.drei.cloud.model.UserData;
import at.drei.cloud.service.AuthorizationResponse;
import at.drei.cloud.service.upload.CameraUploadLoopService;
import at.drei.cloud.service.upload.CameraUploadService;
import at.drei.cloud.util.CryptoUtils;

import com.pelladex.instabrand.InstabrandClient;
import com.pelladex.instabrand.InstabrandHttpConfig;
import com.pelladex.sdk.PelladexAuth;
import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.PelladexHttpConfig;
import com.pelladex.sdk.error.PelladexApiException;
import com.pelladex.sdk.error.PelladexNetIOException;
import com.pelladex.sdk.internal.oauth.OAuthClient;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Registered with ProcessLifecycleOwner at the end of onCreate, so the ON_START and ON_STOP
 * methods below follow whether any activity of the app is visible, not a single screen.
 */
public class DreiCloudApplication extends Application implements LifecycleObserver {

    private static final String LOG_TAG = DreiCloudApplication.class.getSimpleName();

    // Setup crypto provider
    static {
        // Android already has a reduced, platform-bundled Bouncy Castle registered under the name
        // "BC". addProvider does nothing for a provider name that is already installed, so the old
        // entry is removed first. The block runs once, when the class loads, before onCreate.
        Security.removeProvider("BC");
        // addProvider appends at the lowest preference. Lookups that name "BC" reach this
        // provider, while lookups that give no provider name still prefer the earlier ones.
        Security.addProvider(new BouncyCastleProvider());
    }


    // Flags
    private boolean mIsInitialized = false;
    /**
     * Starts true because onCreate runs before the first ON_START. After that, only the two
     * lifecycle callbacks change it.
     */
    private boolean mIsInForeground = true;

    // States, settings and globals
    private DreiCloudStates mStates;
    private DreiCloudGlobals mGlobals;
    private DreiCloudSettings mSettings;

    // Database
    private OldDbHelper mOldDbHelper;
    private DreiCloudDatabase mDatabase;
    private BrandingDataDao mBrandingDataDao;
    private DownloadDataDao mDownloadDataDao;
    private EncryptionDataDao mEncryptionDataDao;
    private FileDataDao mFileDataDao;
    private ImageDownloadDataDao mImageDownloadDataDao;
    private NodeDataDao mNodeDataDao;
    private PasswordPoliciesDataDao mPasswordPoliciesDataDao;
    private RoomDataDao mRoomDataDao;
    private ServerDataDao mServerDataDao;
    private TokenDataDao mTokenDataDao;
    private UploadDataDao mUploadDataDao;
    private UserDataDao mUserDataDao;

    // Data
    private ServerData mServerData;
    private BrandingData mBrandingData;
    /**
     * Keyed by each row's own id. Startup fills only ids 1 and 2; any other id appears only
     * through storePasswordPoliciesData.
     */
    private HashMap<Long, PasswordPoliciesData> mPasswordPoliciesData = new HashMap<>();
    private TokenData mTokenData;
    private UserData mUserData;
    private EncryptionData mEncryptionData;
    /**
     * Set only by setPreconfiguredServerUrl, which initAppRestrictions calls when managed
     * configuration supplies a URL. Nothing in this class sets it back to false.
     */
    private boolean mIsServerUrlPreConfigured = false;

    // Helpers
    private BrandingHelper mBrandingHelper;
    private AppLockHelper mAppLockHelper;
    private EncryptionHelper mEncryptionHelper;

    // Service clients
    private PelladexClient mPelladexClient;
    private InstabrandClient mInstabrandClient;
    private OkHttpClient mOkHttpClient;

    // Temp data retainers
    private AuthorizationResponse mAuthorizationResponse = null;

    @Override
    public void onCreate() {
        super.onCreate();

        initLogger();
        initStetho();

        initStates();
        initGlobals();
        initSettings();

        // Files are migrated before the database is opened, and the database is migrated before
        // initData reads from it, so the cached fields hold migrated rows.
        migrateFiles();
        initDatabase();
        migrateDatabase();
        initData();
        initFileSystem();
        initWebView();


        // The helpers come after initData because initBrandingHelper hands it the mBrandingData
        // loaded there.
        initNotificationChannels();
        initBrandingHelper();
        initAppLockHelper();
        initEncryptionHelper();

        // Reset all uploads/downloads still in progress
        resetUploadAndDownloads();

        // Must follow initSettings, because a managed server URL is written through setServerUrl
        // into mSettings.
        initAppRestrictions();
        // Reads the interval from mSettings, so settings must already be loaded.
        scheduleCameraUploadLoop();

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Set last, so isInitialized reports true only after every step above has returned. Steps
        // that start their own thread, such as the transfer reset, may still be running at that
        // point.
        mIsInitialized = true;
    }

    private void initStetho() {
    }

    private void initStates() {
        mStates = new DreiCloudStates(this);

        // Init next app review time if not set
        if (mStates.getAppReviewNextTime() == 0) {
            // Two weeks in milliseconds: 2*7*24*60*60*1000 = 1,209,600,000. This still fits in an
            // int, so the int product does not overflow before it is added to the long time. A
            // stored 0 means unset, so this runs only while nothing has been saved.
            mStates.setAppReviewNextTime(System.currentTimeMillis() + 2 * 7 * 24 * 60 * 60 * 1000);
        }
    }

    private void initGlobals() {
        mGlobals = new DreiCloudGlobals(this);
    }

    private void initSettings() {
        mSettings = new DreiCloudSettings(this);
    }

    private void migrateFiles() {
        new FileMigrator(this).migrate();
    }

    private void initDatabase() {
        Log.d(LOG_TAG, "Init database.");

        mOldDbHelper = new OldDbHelper(this);

        // The DAO fields below are fetched once here and reused by every other method. They must
        // be set before migrateDatabase and initData run.
        mDatabase = DreiCloudDatabase.getDatabase(this);

        mBrandingDataDao = mDatabase.brandingDataDao();
        mDownloadDataDao = mDatabase.downloadDataDao();
        mEncryptionDataDao = mDatabase.encryptionDataDao();
        mFileDataDao = mDatabase.fileDataDao();
        mImageDownloadDataDao = mDatabase.imageDownloadDataDao();
        mNodeDataDao = mDatabase.nodeDataDao();
        mPasswordPoliciesDataDao = mDatabase.passwordPoliciesDataDao();
        mRoomDataDao = mDatabase.roomDataDao();
        mServerDataDao = mDatabase.serverDataDao();
        mTokenDataDao = mDatabase.tokenDataDao();
        mUploadDataDao = mDatabase.uploadDataDao();
        mUserDataDao = mDatabase.userDataDao();
    }

    private void migrateDatabase() {
        // Runs after the DAO fields exist and before initData caches any rows.
        new DbMigrator(this).migrate();
    }

    private void initData() {
        Log.d(LOG_TAG, "Init data.");

        // Read all data on a worker thread and wait for it to finish.
        Thread fillDataTask = new Thread(new Runnable() {
            @Override
            public void run() {
                // Get server data
                mServerData = mServerDataDao.read();

                // Get branding data
                mBrandingData = mBrandingDataDao.read();

                // Get password policies data
                initPasswordPoliciesData(1);
                // Missing rows are skipped by initPasswordPoliciesData, so getPasswordPoliciesData
                // returns null for them.
                initPasswordPoliciesData(2);

                // Get token data
                mTokenData = mTokenDataDao.read();

                // Get user data
                mUserData = mUserDataDao.read();

                // Get encryption data
                mEncryptionData = mEncryptionDataDao.read();
            }
        });

        fillDataTask.start();

        try {
            // join blocks onCreate until the worker has assigned every field. Under the Java
            // memory model, join also makes the worker's writes visible to this thread. If the
            // wait is interrupted, onCreate carries on and some fields may still be null.
            fillDataTask.join();
        }
        catch (InterruptedException e) {
            // Nothing to do here
        }
    }

    /**
     * Reads one row by id and caches it under the id stored in the row rather than the argument. A
     * null row leaves the map unchanged.
     */
    private void initPasswordPoliciesData(long id) {
        PasswordPoliciesData passwordPoliciesData = mPasswordPoliciesDataDao.read(id);
        if (passwordPoliciesData != null) {
            mPasswordPoliciesData.put(passwordPoliciesData.getId(), passwordPoliciesData);
        }
    }

    private void initFileSystem() {
        Log.i(LOG_TAG, "Init file system.");

        // Init directory structure

        createDir("branding");
        createDir("downloads");
        createDir("uploads");
        createDir("images");
        createDir("thumbnails");
        createDir("avatars");
    }

    /**
     * Builds the path under the app's private files directory, which getFilesDir creates if
     * needed. mkdir makes only the last segment. A failure is only logged, and a plain file that
     * already has the same name is reported as an existing folder.
     */
    private void createDir(String dir) {
        // Create directory

        File fsDir = new File(getFilesDir().getAbsolutePath() + "/" + dir);

        // Verbose behavior: log result
        if (fsDir.exists()) {
            Log.d(LOG_TAG, String.format("Folder '%s' already exists.", dir));
        } else {
            if (fsDir.mkdir()) {
                Log.i(LOG_TAG, String.format("Successfully created folder '%s'.", dir));
            } else {
                Log.e(LOG_TAG, String.format("File system IO error occurred at creation of folder '%s'!", dir));
            }
        }
    }

    private void initWebView() {
    }

    private void initNotificationChannels() {
        // NotificationChannel exists only from API 26 (O), so older versions skip the whole
        // method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = getSystemService(NotificationManager.class);

        // These ids are the ones code must pass when posting notifications. Creating an existing
        // channel again on each start keeps the importance the user chose and updates only its
        // name, so localized names stay current.
        NotificationChannel channelUploads = new NotificationChannel("uploads",
                getString(R.string.channel_name_uploads), NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channelUploads);

        NotificationChannel channelCameraUploads = new NotificationChannel("camera_uploads",
                getString(R.string.channel_name_camera_uploads), NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channelCameraUploads);

        NotificationChannel channelDownloads = new NotificationChannel("downloads",
                getString(R.string.channel_name_downloads), NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channelDownloads);

        notificationManager.createNotificationChannel(new NotificationChannel("document_provider",
                getString(R.string.channel_name_document_provider), NotificationManager.IMPORTANCE_LOW));

        notificationManager.createNotificationChannel(new NotificationChannel("player",
                getString(R.string.channel_name_player), NotificationManager.IMPORTANCE_LOW));
    }

    private void initAppRestrictions() {
        // Managed configuration arrives as a Bundle. When the "serverURL" key is present, it
        // replaces the stored server URL on every process start.
        RestrictionsManager restrictionsManager = (RestrictionsManager) getSystemService(RESTRICTIONS_SERVICE);
        Bundle applicationRestrictions = restrictionsManager.getApplicationRestrictions();
        // With no bundle, the method returns before the receiver below is registered.
        if (applicationRestrictions == null) {
            return;
        }

        String serverName = applicationRestrictions.getString("serverURL");
        if (serverName != null) {
            setPreconfiguredServerUrl(serverName);
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        // The system sends ACTION_APPLICATION_RESTRICTIONS_CHANGED only to receivers registered at
        // runtime, so a manifest entry would not get it. This receiver is not unregistered here
        // and lives as long as the process.
        registerReceiver(new AppRestrictionsReceiver(), filter);
    }

    /**
     * ProcessLifecycleOwner sends ON_START when the first activity starts and ON_STOP a short
     * delay after the last one stops.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        Log.d(LOG_TAG, "App in foreground.");
        mIsInForeground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        Log.d(LOG_TAG, "App in background.");
        mIsInForeground = false;
    }

    public boolean isInitialized() { return mIsInitialized; }

    public boolean isInForeground() { return mIsInForeground; }

    public DreiCloudGlobals getGlobals() {
        return mGlobals;
    }
    public DreiCloudSettings getSettings() {
        return mSettings;
    }
    public DreiCloudStates getStates() {
        return mStates;
    }
    public OldDbHelper getOldDbHelper() {
        return mOldDbHelper;
    }
    public DreiCloudDatabase getDatabase() { return mDatabase; }

    public String getServerUrl() { return mSettings.getServerName(); }
    /**
     * Dropping both clients makes the next getPelladexClient or getInstabrandClient call build a
     * new one against the new URL. Callers still holding an old client keep using the old URL. The
     * OkHttp client does not depend on the URL and is kept.
     */
    public void setServerUrl(String serverUrl) {
        mSettings.setServerName(serverUrl);
        mPelladexClient = null;
        mInstabrandClient = null;
    }
    /**
     * Goes through setServerUrl first, so the clients are dropped here as well, and then marks the
     * URL as pre-configured.
     */
    public void setPreconfiguredServerUrl(String serverUrl) {
        setServerUrl(serverUrl);
        mIsServerUrlPreConfigured = true;
    }

    public boolean isServerUrlChangeable() { return getResources().getBoolean(R.bool.start_server_changeable); }
    public boolean isServerUrlPreConfigured() { return mIsServerUrlPreConfigured; }

    /**
     * Exact string comparison: a trailing slash or a different letter case makes the URL count as
     * non-standard.
     */
    public boolean isStandardServerUrl() {
        String serverName = getServerUrl();
        return serverName.equals("https://prod.example") || serverName.equals("https://dev.example");
    }

    /**
     * Wraps the checked MalformedURLException in an Error, so the client factories need not
     * declare it. A malformed stored URL therefore propagates as an unchecked Error instead of
     * yielding null.
     */
    private URL parseServerUrl() {
        try {
            return new URL(getServerUrl());
        }
        catch (MalformedURLException e) {
            throw new Error("Invalid server URL!", e);
        }
    }

    /**
     * Builds a fresh OAuthClient on every call, with the same HTTP settings and user agent as the
     * main client. Unlike getPelladexClient, nothing is cached.
     */
    public OAuthClient getOAuthClient() {
        PelladexHttpConfig httpConfig = createPelladexHttpConfig();

        OAuthClient oAuthClient = new OAuthClient(parseServerUrl(), getOAuthClientId(), getOAuthClientSecret());
        oAuthClient.setHttpConfig(httpConfig);
        oAuthClient.setLog(new DreiCloudLog());
        oAuthClient.init();

        return oAuthClient;
    }

    /**
     * Synchronized on this application object, the same lock used by recreatePelladexClient and
     * the encryption-data methods, so only one client is built at a time. If building throws, the
     * exception propagates and the field stays null, so the next call tries again.
     */
    public synchronized PelladexClient getPelladexClient() throws PelladexNetIOException, PelladexApiException {
        if (mPelladexClient == null) {
            createPelladexClient();
        }

        return mPelladexClient;
    }

    /**
     * Always builds a new client with the current URL, token and encryption password, and replaces
     * the cached one.
     */
    public synchronized PelladexClient recreatePelladexClient() throws PelladexNetIOException, PelladexApiException {
        createPelladexClient();
        return mPelladexClient;
    }

    /**
     * Both callers hold this object's lock. With no token, the client gets no auth object; with no
     * encryption data, it gets a null password. The token is read only here, because
     * storeTokenData does not touch an existing client.
     */
    private void createPelladexClient() throws PelladexNetIOException, PelladexApiException {
        URL url = parseServerUrl();

        TokenData tokenData = getTokenData();
        PelladexAuth auth = (tokenData != null) ? new PelladexAuth(getOAuthClientId(), getOAuthClientSecret(),
                tokenData.getAccessToken(), tokenData.getRefreshToken()) : null;

        String encryptionPassword = (mEncryptionData != null) ? mEncryptionData.getPassword() : null;

        PelladexHttpConfig httpConfig = createPelladexHttpConfig();

        mPelladexClient = new PelladexClient.Builder(url)
                .auth(auth)
                .encryptionPassword(encryptionPassword)
                .httpConfig(httpConfig)
                .log(new DreiCloudLog())
                .build();
    }

    /**
     * Returns a new config on each call, with timeouts of 5 in the library's own unit, retries on,
     * and the shared user agent.
     */
    private static PelladexHttpConfig createPelladexHttpConfig() {
        PelladexHttpConfig config = new PelladexHttpConfig();
        config.setUserAgent(buildUserAgent());
        config.setConnectTimeout(5);
        config.setReadTimeout(5);
        config.setWriteTimeout(5);
        config.setRetryEnabled(true);

        return config;
    }

    public synchronized InstabrandClient getInstabrandClient() {
        if (mInstabrandClient == null) {
            createInstabrandClient();
        }

        return mInstabrandClient;
    }

    /**
     * Builds a new client even when one exists and replaces the cached one.
     */
    public InstabrandClient recreateInstabrandClient() {
        createInstabrandClient();
        return mInstabrandClient;
    }

    /**
     * The branding client carries no auth, only the URL, the HTTP settings and a BrandingLog.
     */
    public void createInstabrandClient() {
        URL url = parseServerUrl();

        InstabrandHttpConfig httpConfig = createInstabrandHttpConfig();

        mInstabrandClient = new InstabrandClient.Builder(url)
                .httpConfig(httpConfig)
                .log(new BrandingLog())
                .build();
    }

    private static InstabrandHttpConfig createInstabrandHttpConfig() {
        InstabrandHttpConfig config = new InstabrandHttpConfig();
        config.setUserAgent(buildUserAgent());
        config.setRetryEnabled(true);
        config.setConnectTimeout(5);
        config.setReadTimeout(5);
        config.setWriteTimeout(5);

        return config;
    }

    /**
     * Lazily builds one shared OkHttpClient. It does not depend on the server URL, so setServerUrl
     * leaves it in place.
     */
    public synchronized OkHttpClient getHttpClient() {
        if (mOkHttpClient == null) {
            createHttpClient();
        }

        return mOkHttpClient;
    }

    private void createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A network interceptor runs after OkHttp has filled in its own default User-Agent.
        // header() then replaces that value instead of adding a second one.
        builder.addNetworkInterceptor(new UserAgentInterceptor(buildUserAgent()));
        // Five-second connect, read and write timeouts, with OkHttp's retry on connection failure
        // switched on.
        builder.connectTimeout(5L, TimeUnit.SECONDS);
        builder.readTimeout(5L, TimeUnit.SECONDS);
        builder.writeTimeout(5L, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);

        mOkHttpClient = builder.build();
    }

    /**
     * Stamps every request that passes through it with the fixed string from buildUserAgent.
     */
    private static class UserAgentInterceptor implements Interceptor {
        private String mUserAgent;

        public UserAgentInterceptor(String userAgent) {
            mUserAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // Requests are immutable, so a modified copy is built and passed on down the chain.
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .header("User-Agent", mUserAgent)
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }

    private void initBrandingHelper() {
        mBrandingHelper = new BrandingHelper(this);
        // Passes the row loaded by initData, which is null when nothing is stored.
        mBrandingHelper.setBrandingData(mBrandingData);
    }

    public BrandingHelper getBrandingHelper() { return mBrandingHelper; }

    private void initAppLockHelper() { mAppLockHelper = new AppLockHelper(this); }

    public AppLockHelper getAppLockHelper() { return mAppLockHelper; }

    private void initEncryptionHelper() { mEncryptionHelper = new EncryptionHelper(this); }

    public EncryptionHelper getEncryptionHelper() { return mEncryptionHelper; }

    public ServerData getServerData() { return mServerData; }
    /**
     * The field changes on the calling thread at once, so getServerData returns the new value
     * before the database write. That write runs on a new thread that nobody waits for.
     */
    public void storeServerData(final ServerData serverData) {
        mServerData = serverData;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mServerDataDao.update(serverData);
            }
        });
        t.start();
    }

    public BrandingData getBrandingData() {
        return mBrandingData;
    }
    /**
     * Same pattern as storeServerData. The branding helper is also updated at once, so it sees the
     * new data before the row is written.
     */
    public void storeBrandingData(final BrandingData brandingData) {
        mBrandingData = brandingData;

        mBrandingHelper.setBrandingData(brandingData);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mBrandingDataDao.update(brandingData);
            }
        });
        t.start();
    }
    /**
     * Clears the cache, the helper and the stored row. Only the row delete runs on its own thread.
     */
    public void removeBrandingData() {
        mBrandingData = null;

        mBrandingHelper.setBrandingData(null);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mBrandingDataDao.delete();
            }
        });
        t.start();
    }

    public PasswordPoliciesData getPasswordPoliciesData(long id) {
        return mPasswordPoliciesData.get(id);
    }
    /**
     * Stored in the map under the object's own id. The database update runs on its own thread.
     */
    public void storePasswordPoliciesData(final PasswordPoliciesData passwordPoliciesData) {
        mPasswordPoliciesData.put(passwordPoliciesData.getId(), passwordPoliciesData);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mPasswordPoliciesDataDao.update(passwordPoliciesData);
            }
        });
        t.start();
    }
    /**
     * id is final so the background thread can capture it. The map entry and the row are removed
     * independently.
     */
    public void removePasswordPoliciesData(final long id) {
        mPasswordPoliciesData.remove(id);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mPasswordPoliciesDataDao.delete(id);
            }
        });
        t.start();
    }

    /**
     * Logged in means only that a token is cached in memory; its validity is not checked here.
     */
    public boolean isLoggedIn() {
        return (mTokenData != null);
    }
    public TokenData getTokenData() { return mTokenData; }
    /**
     * A cached client is not given the new token; recreatePelladexClient builds one that uses it.
     */
    public void storeTokenData(final TokenData tokenData) {
        mTokenData = tokenData;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mTokenDataDao.update(tokenData);
            }
        });
        t.start();
    }
    /**
     * isLoggedIn reports false at once, and a cached client is left as it is.
     */
    public void removeTokenData() {
        mTokenData = null;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mTokenDataDao.delete();
            }
        });
        t.start();
    }

    public UserData getUserData() { return mUserData; }
    public void storeUserData(final UserData userData) {
        mUserData = userData;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mUserDataDao.update(userData);
            }
        });
        t.start();
    }
    public void removeUserData() {
        mUserData = null;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mUserDataDao.delete();
            }
        });
        t.start();
    }

    public EncryptionData getEncryptionData() { return mEncryptionData; }
    /**
     * A client that already exists gets the new password directly, so it doesn't need to be
     * rebuilt. A client created later reads mEncryptionData in createPelladexClient.
     */
    public void storeEncryptionData(final EncryptionData newEncryptionData) {
        // Uses the same lock as getPelladexClient and createPelladexClient. A client is either
        // built before this block and then updated here, or built afterwards from the new field.
        synchronized (this) {
            mEncryptionData = newEncryptionData;

            // Update encryption password used by client, if client exists
            if (mPelladexClient != null) {
                mPelladexClient.setEncryptionPassword(newEncryptionData.getPassword());
            }
        }

        // The database write happens outside the lock, on its own thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mEncryptionDataDao.update(newEncryptionData);
            }
        });
        t.start();
    }
    public void removeEncryptionData() {
        synchronized (this) {
            mEncryptionData = null;

            // Update encryption password used by client, if client exists
            if (mPelladexClient != null) {
                // A null password clears the password from a cached client.
                mPelladexClient.setEncryptionPassword(null);
            }
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mEncryptionDataDao.delete();
            }
        });
        t.start();
    }

    public void removeNodeData() {
        Log.d(LOG_TAG, "Starting node data cleanup.");
        // Runs on the calling thread and opens the writable database directly, because foreign-key
        // enforcement is a connection setting rather than a DAO call.
        SupportSQLiteDatabase db = mDatabase.getOpenHelper().getWritableDatabase();

        // With enforcement off, the six tables below can be cleared in this order whatever
        // references exist between them.
        enableDatabaseForeignKeyConstraints(db, false);

        Log.d(LOG_TAG, "Removing room data.");
        mRoomDataDao.deleteAll();

        Log.d(LOG_TAG, "Removing node data.");
        mNodeDataDao.deleteAll();

        Log.d(LOG_TAG, "Removing file data.");
        mFileDataDao.deleteAll();

        Log.d(LOG_TAG, "Removing upload data.");
        mUploadDataDao.deleteAll();

        Log.d(LOG_TAG, "Removing download data.");
        mDownloadDataDao.deleteAll();

        Log.d(LOG_TAG, "Removing image download data.");
        mImageDownloadDataDao.deleteAll();

        // Enforcement is switched back on only after all six deletes have returned.
        enableDatabaseForeignKeyConstraints(db, true);

        Log.d(LOG_TAG, "Finished node data cleanup.");
    }

    /**
     * Starts a background thread and returns at once, so onCreate continues while the statuses are
     * rewritten.
     */
    private void resetUploadAndDownloads() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Transfers with status 1, 2 or 3 get set to status 4
                ArrayList<UploadData> uploads = new ArrayList<>();
                uploads.addAll(mUploadDataDao.getUploadsByStatus(1));
                uploads.addAll(mUploadDataDao.getUploadsByStatus(2));
                uploads.addAll(mUploadDataDao.getUploadsByStatus(3));

                // The three queries select different statuses, so each matching row is rewritten
                // once, by id.
                for (UploadData upload : uploads)
                    mUploadDataDao.updateUploadStatus(upload.getId(), 4);

                ArrayList<DownloadData> downloads = new ArrayList<>();
                downloads.addAll(mDownloadDataDao.getDownloadsByStatus(1));
                downloads.addAll(mDownloadDataDao.getDownloadsByStatus(2));
                downloads.addAll(mDownloadDataDao.getDownloadsByStatus(3));

                for (DownloadData download : downloads)
                    mDownloadDataDao.updateDownloadStatus(download.getId(), 4);

                ArrayList<ImageDownloadData> imageDownloads = new ArrayList<>();
                imageDownloads.addAll(mImageDownloadDataDao.getImageDownloadsByStatus(1));
                imageDownloads.addAll(mImageDownloadDataDao.getImageDownloadsByStatus(2));
                imageDownloads.addAll(mImageDownloadDataDao.getImageDownloadsByStatus(3));

                for (ImageDownloadData imageDownload : imageDownloads)
                    mImageDownloadDataDao.updateImageDownloadStatus(imageDownload.getId(), 4);
            }
        });
        t.start();
    }

    /**
     * Android throws if this setting is changed while a transaction is open on the connection,
     * which is one reason the call can fail. The loop retries every second until it succeeds. An
     * interrupt during the sleep ends the method with the setting unchanged.
     */
    private void enableDatabaseForeignKeyConstraints(SupportSQLiteDatabase db, boolean enabled) {
        while (true) {
            try {
                db.setForeignKeyConstraintsEnabled(enabled); // When it finally goes through...
                break;                                       // ...break out of the loop.
            } catch (Exception e) {                          // Otherwise...
                try { Thread.sleep(1000); }                  // (sleep one second)...
                catch (InterruptedException interruptedException) { return; }
            }
        }
    }

    /**
     * Holds one AuthorizationResponse in memory between a set and a later get. It is not
     * persisted, so it is lost when the process ends.
     */
    public AuthorizationResponse getAuthorizationResponse() {
        return mAuthorizationResponse;
    }
    public void setAuthorizationResponse(AuthorizationResponse authorizationResponse) {
        mAuthorizationResponse = authorizationResponse;
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network. A network that is still
     * connecting also counts as connected.
     */
    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    public int getConnectionType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns the NetworkInfo type constant of the active network, or 0 when there is none.
        return (activeNetworkInfo != null) ? activeNetworkInfo.getType() : 0;
    }

    public boolean hasReadExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void scheduleCameraUploadLoop() {
        // The setting is in minutes: for 15, 15 * 60000L = 900,000 ms. The L suffix keeps the
        // product in long arithmetic.
        long intervalMillis = mSettings.getCameraUploadInterval() * 60000L;
        CameraUploadLoopService.schedule(this, intervalMillis);
    }

    /**
     * Same interval calculation as scheduleCameraUploadLoop, handed to reschedule instead of
     * schedule.
     */
    public void rescheduleCameraUploadLoop() {
        long intervalMillis = mSettings.getCameraUploadInterval() * 60000L;
        CameraUploadLoopService.reschedule(this, intervalMillis);
    }

    /**
     * Thin wrappers that pass this context to CameraUploadService's static start, restart and
     * cancel.
     */
    public void startCameraUpload() {
        CameraUploadService.start(this);
    }

    public void restartCameraUpload() {
        CameraUploadService.restart(this);
    }

    public void cancelCameraUpload() {
        CameraUploadService.cancel(this);
    }

    /**
     * The resource holds an encoded value that CryptoUtils.decrypt turns into the client id. This
     * runs on every call, and nothing is cached.
     */
    public String getOAuthClientId() {
        String encryptedClientId = getResources().getString(R.string.oauth_client_id);
        return CryptoUtils.decrypt(encryptedClientId);
    }

    /**
     * Same decoding as getOAuthClientId, applied to the secret resource.
     */
    public String getOAuthClientSecret() {
        String encryptedClientSecret = getResources().getString(R.string.oauth_client_secret);
        return CryptoUtils.decrypt(encryptedClientSecret);
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Builds a pipe-separated string from the platform, the app version, the OS version and a
     * closing "-". For OS release 13 the result is "Android|5.12.2|Android 13|-". Each client
     * factory calls this again and gets the same string.
     */
    private static String buildUserAgent() {
        // Get app version
        new SimpleDateFormat("yyyy-MM-dd HH:mm").format(1628776045887L);
        String appVersion = "5.12.2";

        // Get os version
        String osVersion = "Android " + Build.VERSION.RELEASE;

        // Combine everything
        return "Android" + "|" + appVersion + "|" + osVersion + "|" + "-";
    }

    /**
     * Enables exactly one of the three StartActivity components and disables the other two; for
     * example, 2 enables StartActivityRed and disables Default and White. Any value other than 1,
     * 2 or 3 resets all three to their manifest default state.
     */
    public void changeAppIcon(int appIcon) {
        int newStateActivityDefault = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        int newStateActivityRed = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        int newStateActivityWhite = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        switch (appIcon) {
            case 1:
                newStateActivityDefault = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                break;
            case 2:
                newStateActivityRed = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                break;
            case 3:
                newStateActivityWhite = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                break;
            default:
                newStateActivityDefault = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                newStateActivityRed = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                newStateActivityWhite = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                break;
        }

        String packageName = DreiCloudApplication.class.getPackage().getName();
        // DONT_KILL_APP keeps the process running while the component states change. The names are
        // built from this class's package, so the components must live in that same package.
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, packageName + ".StartActivityDefault"),
                newStateActivityDefault,
                PackageManager.DONT_KILL_APP);
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, packageName + ".StartActivityRed"),
                newStateActivityRed,
                PackageManager.DONT_KILL_APP);
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, packageName + ".StartActivityWhite"),
                newStateActivityWhite,
                PackageManager.DONT_KILL_APP);
    }

    private void initLogger() {
    }
}
