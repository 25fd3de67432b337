package at.drei.cloud.service.user;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.R;
import at.drei.cloud.util.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Base of the tasks that send feedback to the Usersnap feedback service. A request is POSTed as
 * JSON {"apiKey": ..., "rating": ..., "comment": ...} to the service URL, which is the string
 * resource usersnap_api_url unless the default SharedPreferences hold another URL under
 * PREF_KEY_API_URL.
 */
public abstract class UsersnapTask<T1, T2, T3> extends AsyncTask<T1, T2, T3> {
	
	private static final String LOG_TAG = UsersnapTask.class.getSimpleName();
	
	/**
	 * Key of the setting (default SharedPreferences, String) that overrides the service URL.
	 */
	public static final String PREF_KEY_API_URL = "pref_usersnap_api_url";
	
	private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
	
	protected DreiCloudApplication mApplication;
	
	public UsersnapTask(DreiCloudApplication application) {
		mApplication = application;
	}
	
	protected UsersnapRequest createRequest(String apiKey, Integer rating, String comment) {
		return new UsersnapRequest(apiKey, rating, comment);
	}
	
	/**
	 * Blocks until the service has answered. Any 2xx status counts as success. An interrupt of
	 * the calling thread ends the call with InterruptedException.
	 */
	protected void sendRequest(UsersnapRequest request) throws InterruptedException, UsersnapException {
		String body;
		try {
			JSONObject json = new JSONObject();
			json.put("apiKey", request.getApiKey());
			json.put("rating", request.getRating() != null ? request.getRating() : JSONObject.NULL);
			json.put("comment", request.getComment());
			body = json.toString();
		} catch (JSONException ex) {
			throw new UsersnapException("Could not build Usersnap request!");
		}
		
		Request httpRequest = new Request.Builder()
				.url(getApiUrl())
				.post(RequestBody.create(MEDIA_TYPE_JSON, body))
				.build();
		
		Call call = mApplication.getHttpClient().newCall(httpRequest);
		Response response = null;
		try {
			response = HttpUtils.executeRequest(LOG_TAG, call);
			if (!response.isSuccessful()) {
				throw new UsersnapException(String.format("Usersnap request failed! " + 
						"(HTTP status: %d)", response.code()));
			}
		} catch (InterruptedIOException ex) {
			if (ex instanceof SocketTimeoutException || "timeout".equals(ex.getMessage())) {
				throw new UsersnapException(String.format("Network timeout at Usersnap request! " + 
						"(Exception message: %s)", ex.getMessage()));
			}
			throw new InterruptedException();
		} catch (IOException ex) {
			throw new UsersnapException(String.format("Network IO error at Usersnap request! " + 
					"(Exception message: %s)", ex.getMessage()));
		} finally {
			if (response != null) {
				response.close();
			}
		}
	}
	
	private String getApiUrl() {
		String defaultUrl = mApplication.getString(R.string.usersnap_api_url);
		return PreferenceManager.getDefaultSharedPreferences(mApplication)
				.getString(PREF_KEY_API_URL, defaultUrl);
	}
	
}
