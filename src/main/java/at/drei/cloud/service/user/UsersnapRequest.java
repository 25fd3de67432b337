package at.drei.cloud.service.user;

/**
 * One feedback submission to the Usersnap feedback service. The API key selects the feedback
 * project (general feedback or NPS); rating and comment are the user's input.
 */
public class UsersnapRequest {
	
	private final String mApiKey;
	private final Integer mRating;
	private final String mComment;
	
	public UsersnapRequest(String apiKey, Integer rating, String comment) {
		mApiKey = apiKey;
		mRating = rating;
		mComment = comment;
	}
	
	public String getApiKey() {
		return mApiKey;
	}
	
	/**
	 * May be null when no rating was given.
	 */
	public Integer getRating() {
		return mRating;
	}
	
	public String getComment() {
		return mComment;
	}
	
}
