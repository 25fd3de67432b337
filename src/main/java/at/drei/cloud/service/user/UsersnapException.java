package at.drei.cloud.service.user;

/**
 * A feedback request to Usersnap failed: network error or a response other than 2xx. The message
 * tells which.
 */
public class UsersnapException extends Exception {
	
	public UsersnapException(String message) {
		super(message);
	}
	
}
