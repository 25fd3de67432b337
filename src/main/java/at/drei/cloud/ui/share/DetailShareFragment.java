/*
 * Base fragment for both share detail layouts. It takes the presenter from the hosting
 * DetailShareActivity, lets the subclass inflate and fill its layout, then wires the link, QR code
 * and password actions. On each start, and whenever the activity calls refreshQrCodeView, it reads
 * the presenter's QR state and shows the loading spinner, the QR image or the error image. The QR
 * share action is enabled only when a bitmap is present. Both subclass layouts must contain every
 * view id looked up here.
 */
package at.drei.cloud.ui.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DetailShareFragment extends Fragment
{
    protected DetailShareActivity mActivity;

    protected DetailShareContract.Presenter mPresenter;

    protected BrandingHelper mBrandingHelper;

    private ImageView       mQrCodeView;
    private ProgressBar     mQrCodeLoadingView;
    private ImageView       mQrCodeErrorView;

    private ViewGroup mActionQrCodeContainer;
    private ImageView mActionQrCodeIcon;
    private TextView  mActionQrCodeLabel;

    /**
     * Shared by subclasses for the created and expiry dates. It uses the device's default locale
     * and time zone, so month names follow the device language.
     */
    protected SimpleDateFormat mDateForm;

    public DetailShareFragment()
    {
        mDateForm = new SimpleDateFormat("d. MMM yyyy", Locale.getDefault());
        mDateForm.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // A wrong host type is rethrown as a ClassCastException whose message names the
            // required activity class.
            mActivity = (DetailShareActivity) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString()
                    + " must implement " + DetailShareActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // onAttach has already run, so mActivity is set. The activity must have created its
        // presenter before this point.
        mPresenter = mActivity.getPresenter();
        mBrandingHelper = mPresenter.getBrandingHelper();

        // The subclass hook runs after mPresenter is assigned, so it can read its share from the
        // presenter.
        onCreateInternally();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // The init calls below search inside the view returned here, so they must follow it.
        View view =  onCreateViewInternally(inflater, parent, savedInstanceState);

        initQrCodeViews(view);
        initLinkActionViews(view);
        initQrCodeActionViews(view);
        // The subclass decides whether the password action is visible and clickable.
        initPasswordActionViews(view);

        return view;
    }

    private void initQrCodeViews(View view)
    {
        mQrCodeView = view.findViewById(R.id.image_qr_code);
        mQrCodeLoadingView = view.findViewById(R.id.view_qr_code_progress);
        mQrCodeErrorView = view.findViewById(R.id.view_qr_code_error);
    }

    private void initLinkActionViews(View view)
    {
        ViewGroup linkContainer = view.findViewById(R.id.container_action_link);

        linkContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mPresenter.executeShareLink();
            }
        });
    }

    private void initQrCodeActionViews(View view)
    {
        mActionQrCodeContainer = view.findViewById(R.id.container_action_qr_code);
        mActionQrCodeIcon = view.findViewById(R.id.icon_action_qr_code);

        mActionQrCodeLabel = view.findViewById(R.id.label_action_qr_code);

        mActionQrCodeContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mPresenter.executeShareQrCode();
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Runs on every start, so a QR result that arrived before the view existed is shown once
        // it does.
        refreshQrCodeView();
    }

    public void refreshQrCodeView()
    {
        // Not ready means no reply has arrived yet: the spinner shows and the QR action stays
        // disabled.
        if (!mPresenter.isQrCodeBitmapReady())
        {
            mQrCodeLoadingView.setVisibility(View.VISIBLE);
            setQrActionState(false);
        }
        else
        {
            // Ready with a null bitmap means the presenter's error callback ran, so the error
            // image is shown instead.
            mQrCodeLoadingView.setVisibility(View.GONE);

            Bitmap qrCodeBitmap = mPresenter.getQrCodeBitmap();

            if (qrCodeBitmap != null)
            {
                mQrCodeView.setImageBitmap(qrCodeBitmap);
                setQrActionState(true);
            }
            else
            {
                mQrCodeErrorView.setVisibility(View.VISIBLE);
                setQrActionState(false);
            }
        }
    }

    /**
     * Label, icon and container are switched together. A disabled container does not run its click
     * listener, so executeShareQrCode is reached only while a bitmap exists.
     */
    private void setQrActionState(boolean enabled)
    {
        if (enabled)
        {
            mActionQrCodeLabel.setEnabled(true);
            mActionQrCodeIcon.setEnabled(true);
            mActionQrCodeContainer.setEnabled(true);
        }
        else
        {
            mActionQrCodeLabel.setEnabled(false);
            mActionQrCodeIcon.setEnabled(false);
            mActionQrCodeContainer.setEnabled(false);
        }
    }

    /**
     * Call order: onCreateInternally runs in onCreate; onCreateViewInternally and then
     * initPasswordActionViews run in onCreateView.
     */
    protected abstract void onCreateInternally();
    protected abstract View onCreateViewInternally(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState);

    protected abstract void initPasswordActionViews(View view);
}
