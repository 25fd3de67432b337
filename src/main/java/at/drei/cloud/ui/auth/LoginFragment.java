package at.drei.cloud.ui.auth;

/**
 * A fragment that LoginActivity can host to let the user sign in.
 */
public interface LoginFragment {

    /**
     * Applies the branding colours to the fragment's views.
     */
    void setViewColors();
}
