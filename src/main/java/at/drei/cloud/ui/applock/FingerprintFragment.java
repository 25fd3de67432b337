/*
 * Shows the fingerprint unlock screen inside AppLockActivity and ties fingerprint listening to its
 * own lifecycle. Each resume asks the host to start authentication and each pause asks it to stop,
 * so the sensor is only listened to while this fragment is resumed. Taps on the icon area go to
 * the host, which answers with a hint to use the sensor. Only an AppLockActivity can host it,
 * because every call goes through that cast reference.
 */
package at.drei.cloud.ui.applock;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import at.drei.cloud.R;

/**
 * This Fragment shows the Fingerprint Unlock User Interface.
 */
public class FingerprintFragment extends Fragment {

    /**
     * The Activity which hosts this Fragment
     */
    private AppLockActivity mActivity;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Every later callback goes through mActivity, so a host of any other type is rejected
            // here at attach time instead of failing later.
            mActivity = (AppLockActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + AppLockActivity.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fingerprint, container, false);


        // ///////////////////
        // FINGERPRINT ICON //
        // ///////////////////

        ViewGroup containerIcon = (ViewGroup) view.findViewById(R.id.container_icon);
        containerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host shows a snackbar telling the user to touch the sensor, since tapping
                // the icon cannot authenticate.
                mActivity.onFingerprintIconClicked();
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening starts each time the fragment resumes.
        mActivity.onStartFingerprintAuthentication();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping on every pause pairs with starting on every resume. This cancels the scan when
        // the activity leaves the foreground or when this fragment is replaced by the PIN
        // fragment.
        mActivity.onStopFingerprintAuthentication();
    }

}
