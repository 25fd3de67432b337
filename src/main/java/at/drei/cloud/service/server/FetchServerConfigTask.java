/*
 * Fetches the server version and two password policy sets through the SDK client off the main
 * thread, converts them into app model objects and stores each through the application.
 * doInBackground fetches the version first and then the policies. Any PelladexException ends the
 * remaining steps and is mapped to a response code. onPostExecute then passes success or that code
 * to the callback, if one was set before the task finishes.
 */
package at.drei.cloud.service.server;

import android.os.AsyncTask;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.PasswordPoliciesData;
import at.drei.cloud.model.ServerData;
import at.drei.cloud.service.DreiCloudResponse;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;

import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.model.PasswordPolicies;
import com.pelladex.sdk.model.PasswordPoliciesCharacterType;

import java.util.ArrayList;
import java.util.List;

public class FetchServerConfigTask extends AsyncTask<Void, Void, DreiCloudResponse> {

    private static final String LOG_TAG = FetchServerConfigTask.class.getSimpleName();

    private final DreiCloudApplication mApplication;
    /**
     * Optional; while null, onPostExecute drops the result without notifying anyone.
     */
    private Callback mCallback;

    public FetchServerConfigTask(DreiCloudApplication application) {
        mApplication = application;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected DreiCloudResponse doInBackground(Void... params) {
        try {
            Log.d(LOG_TAG, "Fetching server config ...");
            // Order matters: if the version fetch throws, no policies are fetched, and data stored
            // before the failure stays stored.
            fetchServerData();
            fetchPasswordPoliciesData();
            Log.d(LOG_TAG, "Server config fetch was successful.");
            return new DreiCloudResponse(DreiCloudResponseCode.SUCCESS);
        } catch (PelladexException e) {
            // Converts the SDK error into the app's response code, which is both logged and
            // returned so the callback receives it.
            DreiCloudResponseCode responseCode = DreiCloudResponseParser.fromPelladexException(e);
            Log.e(LOG_TAG, "Server config fetch failed: Error " + responseCode.name() + ".");
            return new DreiCloudResponse(responseCode);
        }
    }

    private void fetchServerData() throws PelladexException {
        String version = mApplication.getPelladexClient().server().getVersion();
        ServerData serverData = toServerData(version);
        mApplication.storeServerData(serverData);
    }

    private void fetchPasswordPoliciesData() throws PelladexException {
        PelladexClient pelladexClient = mApplication.getPelladexClient();

        // Fetch and store password policies for data encryption
        PasswordPolicies encryptionPasswordPolicies = pelladexClient.server().policies()
                .getEncryptionPasswordPolicies();
        // Fixed id 1 marks the encryption policies, kept apart from id 2 used for the share
        // policies below.
        PasswordPoliciesData encPwPoliciesData = toPasswordPoliciesData(1, encryptionPasswordPolicies);
        mApplication.storePasswordPoliciesData(encPwPoliciesData);

        // Fetch and store password policies for shares
        PasswordPolicies sharePasswordPolicies = pelladexClient.server().policies()
                .getSharesPasswordPolicies();
        PasswordPoliciesData sharePwPoliciesData = toPasswordPoliciesData(2, sharePasswordPolicies);
        mApplication.storePasswordPoliciesData(sharePwPoliciesData);
    }

    @Override
    protected void onPostExecute(DreiCloudResponse response) {
        // AsyncTask runs this on the main thread, so callback methods run there too.
        if (mCallback == null) return;

        if (response.wasSuccessful()) {
            mCallback.onSuccess();
        } else {
            mCallback.onFailure(response.getCode());
        }
    }

    private static ServerData toServerData(String serverVersion) {
        ServerData serverData = new ServerData();
        serverData.setVersion(serverVersion);
        return serverData;
    }

    /**
     * Copies every policy field into a new PasswordPoliciesData carrying the given id, so the two
     * stored policy sets are told apart only by that id.
     */
    private static PasswordPoliciesData toPasswordPoliciesData(long id,
            PasswordPolicies passwordPolicies) {
        PasswordPoliciesData passwordPoliciesData = new PasswordPoliciesData();
        passwordPoliciesData.setId(id);
        passwordPoliciesData.setMinLength(passwordPolicies.getMinLength());
        List<PasswordPoliciesData.CharacterType> characterTypes = new ArrayList<>();
        for (PasswordPoliciesCharacterType characterType : passwordPolicies.getCharacterTypes()) {
            // Maps by constant name: each SDK character type becomes the app enum constant with
            // the same name, and valueOf throws IllegalArgumentException if no constant has that
            // name.
            characterTypes.add(PasswordPoliciesData.CharacterType.valueOf(characterType.name()));
        }
        passwordPoliciesData.setCharacterTypes(characterTypes);
        passwordPoliciesData.setRejectUserInfo(passwordPolicies.getRejectUserInfo());
        passwordPoliciesData.setRejectKeyboardPatterns(passwordPolicies.getRejectKeyboardPatterns());
        passwordPoliciesData.setRejectDictionaryWords(passwordPolicies.getRejectDictionaryWords());
        return passwordPoliciesData;
    }

    /**
     * Receives exactly one call per finished task: onSuccess, or onFailure with the mapped code.
     */
    public interface Callback {
        void onSuccess();

        void onFailure(DreiCloudResponseCode code);
    }
}
