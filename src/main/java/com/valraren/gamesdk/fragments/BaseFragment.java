/*
 * Shared base for the SDK's screens. onCreate sets up analytics, the logger, preferences, the API
 * client and a progress dialog, then calls the subclass's trackScreen. Subclasses inflate views in
 * onCreateView, and onActivityCreated then retains the instance and calls setupScreen, so setup
 * code can rely on those views. Requests sent through requestManager with tag are cancelled on
 * detach, and a showing progress dialog is dismissed on destroy.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.helper.AnalyticsHelper;
import com.valraren.gamesdk.helper.ConfigurableLogger;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.SdkPreferences;

abstract public class BaseFragment extends Fragment {
    /**
     * The simple class name, used for logging and request cancellation; two instances of one
     * subclass share the same tag.
     */
    protected final String tag = this.getClass().getSimpleName();
    protected com.valraren.gamesdk.helper.ConfigurableLogger logHelper;
    protected View rootView;
    /**
     * The hosting activity; showProgress and subclasses cast it to Activity.
     */
    protected Context context;
    /**
     * Custom content put into progressDialog by showProgress; it must contain progress_dialog_msg.
     */
    protected View progressView;
    protected ProgressDialog progressDialog;
    protected com.valraren.gamesdk.helper.ServerApiClient requestManager;
    protected SdkPreferences config;

    abstract protected void trackScreen();

    abstract protected void setupScreen();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, so onCreate is not repeated for
        // it. The fields built there persist; onAttach renews context and the dialog.
        setRetainInstance(true);
        setupScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();

        GoogleAnalyticHelper.init(context.getApplicationContext());
        FirebaseHelper.init(context.getApplicationContext());
        AnalyticsHelper.prepareAnalytics(this.context);

        logHelper = new ConfigurableLogger(this.context);

        // Preferences are set up first because the API client is initialized with the keys they
        // hold.
        this.config = SdkPreferences.getInstance().init(this.context);
        this.requestManager = com.valraren.gamesdk.helper.ServerApiClient.getInstance().init(this.context, this.config.getApiKey(), this.config.getSbApiKey());

        this.progressDialog = new ProgressDialog(this.context);
        this.progressView = ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.progress_dialog_with_bg, null);
        ((TextView) this.progressView.findViewById(R.id.progress_dialog_msg)).setText(this.context.getString(R.string.loading));

        // Runs last, after both analytics helpers have been initialized above.
        this.trackScreen();
    }

    @Override
    public void onAttach(Activity activity) {
        // The context is refreshed here because a retained instance can be reattached to a new
        // activity, and so is the progress dialog built on the old one.
        this.context = getActivity();
        // On the first attach progressDialog is still null and onCreate builds it; a retained
        // instance reattaching gets a dialog on the new activity.
        if (this.progressDialog != null) {
            this.progressDialog = new ProgressDialog(this.context);
            this.progressView = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.progress_dialog_with_bg, null);
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() {
        // Cancels every pending request carrying this fragment's tag, so Volley delivers none of
        // their responses after detach.
        this.requestManager.cancelAll(this.tag);
        super.onDetach();
    }

    /**
     * Creates the dialog lazily if missing. Passing cancelable as true does not reset a dialog
     * made non-cancelable by an earlier call.
     */
    public void showProgress(String msg, boolean cancelable) {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this.context);
            this.progressView = ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.progress_dialog_with_bg, null);
        }

        if (!cancelable) {
            this.progressDialog.setCancelable(false);
        }
        // Shows only while the activity is not finishing. An empty msg falls back to the loading
        // string, and setContentView after show swaps in progressView.
        if (!((Activity) this.context).isFinishing()) {
            this.progressDialog.show();
            TextView text = (TextView) this.progressView.findViewById(R.id.progress_dialog_msg);
            if (TextUtils.isEmpty(msg)) {
                text.setText(this.context.getString(R.string.loading));
            } else {
                text.setText(msg);
            }
            this.progressDialog.setContentView(progressView);
        }

    }

    @Override
    public void onDestroy() {
        // Dismisses a showing dialog so it does not outlive the fragment.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
