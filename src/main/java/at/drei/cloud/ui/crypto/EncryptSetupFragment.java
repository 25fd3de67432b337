package at.drei.cloud.ui.crypto;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 */
public abstract class EncryptSetupFragment extends Fragment {
    /**
     * This shows a message resource inline on the current screen.
     */
    public abstract void showError(int messageResId);
}
