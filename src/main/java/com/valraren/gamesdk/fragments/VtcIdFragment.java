/*
 * Runs a web login page in a WebView and turns the JSON that the server puts in the result page's
 * body into a saved session. Each page start clears loginResultLoaded. When a finished URL is
 * recognised as the login result, the flag is set and injected JavaScript passes the body text to
 * HtmlResultBridge under the name "HTMLOUT". handleHTML parses that text on the main thread and
 * saves the session. It then either broadcasts the login and closes the activity, or first fetches
 * the user's info to decide whether to open AddPhoneFragment. A failed login shows a message
 * dialog.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.models.LoginMode;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.util.AccountTypeConstants;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.widgets.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class VtcIdFragment extends BaseFragment implements View.OnClickListener{
	private ImageButton backButton;
	private ImageButton closeButton;
	
	// The web view
	private WebView webView;
	
	// Set while the login result page is the page shown in the web view
	private volatile boolean loginResultLoaded = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_vtcid, container, false);
		
		webView = (WebView) rootView.findViewById(R.id.wv);
		backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
		closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
			
		// The back button is hidden, and onClick handles only the close button.
		backButton.setVisibility(View.INVISIBLE);
		closeButton.setOnClickListener(this);
		
		// Enable the javascript
		WebSettings webSettings = webView.getSettings();
		// Script must be enabled for the injected "javascript:" URL to run and reach the bridge.
		webSettings.setJavaScriptEnabled(true);
		
		// Exposes the bridge to page script as HTMLOUT; the name must match the call in
		// onPageFinished.
		webView.addJavascriptInterface(new HtmlResultBridge(getActivity()), "HTMLOUT");
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Every navigation clears the flag, so only a finished load of the result page
				// arms the bridge.
				loginResultLoaded = false;
				showProgress("", false);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.e("onPageFinished", url);
				try{
					// The dismiss is skipped while the activity is finishing, and any exception,
					// including a failed cast of the context to Activity, is only logged.
					if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) progressDialog.dismiss();
				}catch(Exception e){
					Log.w(tag, "wtf exception onPageFinished! " + e.toString());
				}
				
				// The result page holds the login JSON; hand it to the bridge
				if (requestManager.isLoginResultUrl(url)){
					loginResultLoaded = true;
					// The view is hidden before the body text is read, so the raw JSON result page
					// is not left on screen.
					view.setVisibility(View.INVISIBLE);
					view.loadUrl("javascript:HTMLOUT.processHTML(document.body.textContent);");
				}
			}
		});
		
		// The login flow starts here; everything after it is driven by the page callbacks above.
		webView.loadUrl(requestManager.getLoginUrl());
		return rootView;
	}
	
	/**
	 * Sets the message view inside the inherited progress layout to the logging-in string.
	 */
	@Override
	protected void trackScreen() {
		((TextView)progressView.findViewById(R.id.progress_dialog_msg)).setText(context.getString(R.string.logging_in));
	}

	@Override
	protected void setupScreen() {
		GoogleAnalyticHelper.trackScreen("LOGIN_CHANNEL");
		FirebaseHelper.trackScreen(this.getActivity(), "LOGIN_CHANNEL");
	}
	
	@Override
	public void onClick(View view) {
		// Closing finishes the host activity without any broadcast, so no session is sent out.
		if (view.getId() == R.id.btn_close){
			getActivity().finish();
		}
	}
	
	private void showUpdateFragment(ScoinSession session){
		// The new fragment receives LoginMode.LOGIN and the session; the back stack entry lets
		// Back return to this login page.
		Fragment updateFragment = new AddPhoneFragment();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		Bundle updateInfo = new Bundle();
		updateInfo.putSerializable("com.valraren.gamesdk.update_type", LoginMode.LOGIN);
		updateInfo.putParcelable("com.valraren.gamesdk.user", session);
		updateFragment.setArguments(updateInfo);
		
		ft.replace(R.id.container, updateFragment);
		// Add to back stack so that we can revert to login fragment if user wants to
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Check phone number user on server
	 */
	private Response.Listener<JSONObject> mobileCheckListener(final ScoinSession session){
		return new Response.Listener<JSONObject>() {
	    	@Override
	    	public void onResponse(JSONObject response) {
	            // Success is logged as soon as any response arrives, before status and error_code
	            // are checked.
	            GoogleAnalyticHelper.trackEvent("LOGIN_CHANNEL_GETINFO", "SUCCESS", "");
				FirebaseHelper.selectContent("LOGIN_CHANNEL_GETINFO", "SUCCESS", "");
	    		
				try {
					boolean success = response.getBoolean("status");
					int errorCode = response.getInt("error_code");
					
					if (success && errorCode == 0){
						JSONObject jData = response.getJSONObject("data");
						// The phone prompt opens when "mobile" is absent, empty, or the literal
						// string "null". When a number is already on file, the session is
						// broadcast and the activity is closed.
						if (!jData.has("mobile") || "null".equals(jData.getString("mobile")) || TextUtils.isEmpty(jData.getString("mobile"))){
							showUpdateFragment(session);
						} else {
							broadcastLoginAndFinish(session);
						}
					} else {
						// The login itself succeeded; a refused check does not stop it.
						broadcastLoginAndFinish(session);
					}
				} catch (JSONException e) {
					// A missing field lands here without a broadcast or a finish, so the activity
					// stays open.
					e.printStackTrace();
				}
	    	}
	    };
    }
	
	/** Broadcasts the session as a login success and closes the activity. */
	private void broadcastLoginAndFinish(ScoinSession session){
		// LocalBroadcastManager delivers only within this process. The activity finishes right
		// after the send.
		Intent intent = new Intent("com.scoin.login.success");
		Bundle bundle = new Bundle();
		bundle.putParcelable("com.valraren.gamesdk.user", session);
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		getActivity().finish();
	}
	
	private Response.ErrorListener broadcastLoginOnError(final ScoinSession session){
		return new Response.ErrorListener() {
    		@Override
	    	public void onErrorResponse(VolleyError error) {
    			if (error != null && !TextUtils.isEmpty(error.getMessage())){
        			GoogleAnalyticHelper.trackEvent("LOGIN_CHANNEL_GETINFO", "CONNECTION_ERROR", error.getMessage());
        			FirebaseHelper.selectContent("LOGIN_CHANNEL_GETINFO", "CONNECTION_ERROR", error.getMessage());
        		} else {
        			GoogleAnalyticHelper.trackEvent("LOGIN_CHANNEL_GETINFO", "CONNECTION_ERROR", "");
        			FirebaseHelper.selectContent("LOGIN_CHANNEL_GETINFO", "CONNECTION_ERROR", "");
        		}
    			// The session is still broadcast after a failed info request, but unlike
    			// broadcastLoginAndFinish this path does not finish the activity.
    			Intent intent = new Intent("com.scoin.login.success");
				Bundle bundle = new Bundle();
				bundle.putParcelable("com.valraren.gamesdk.user", session);
				intent.putExtras(bundle);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    		}
    	};
    }
	
	/*
     * Get the JSON object from html page ( now it is only JSON in body ),
     * Then parse, broadcast msg if success
     */
	class HtmlResultBridge{
		private Context s_context;
		
	    HtmlResultBridge(Context context){
			this.s_context = context;
		}
		
	    /**
	     * This runs on the WebView's JavaBridge thread, so the work is posted to the main thread.
	     * The flag is cleared before parsing, so a second call for the same page is dropped.
	     * Unparsable text is only logged.
	     */
	    @JavascriptInterface
		public void processHTML(final String html){
			// The posted Runnable runs handleHTML on the main thread, so the flag check and the UI
			// work happen there.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleHTML(html);
				}
			});
		}

		private void handleHTML(String html){
			if (!loginResultLoaded){
				return;
			}
			loginResultLoaded = false;
			// Text that is not valid JSON leaves jobj null and is only logged, so nothing else
			// happens.
			JSONObject jobj = null;
			try {
				jobj = new JSONObject(html);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jobj != null){
				try {
					boolean status = jobj.getBoolean("status");
					int errorCode = jobj.getInt("error_code");
					if (jobj.has("first_login")){
						jobj.getInt("first_login");
					}
					
					if (status && errorCode == 0) {
						GoogleAnalyticHelper.trackEvent("LOGIN_CHANNEL", "SUCCESS", "");
						FirebaseHelper.selectContent("LOGIN_CHANNEL", "SUCCESS", "");
						
						// If fromJson returns null, nothing is saved or broadcast and the activity
						// stays open.
						ScoinSession user = ScoinSession.fromJson(jobj);
						if (user != null) {		
							// Store session token
							config.saveSession(user);
							
							// The phone check runs only when the login count is a multiple of
							// MOBILE_UPDATE_INTERVAL, the account type is 0 and the update has not
							// been skipped. A count of 0 also passes the modulo test. With an
							// interval of N, counts 0, N and 2N qualify. saveSession runs before
							// getAccessToken is read for this request.
							if (config.getLoginCount() % AccountTypeConstants.MOBILE_UPDATE_INTERVAL == 0 && user.accountType == 0 && !config.isUpdateSkipped()){
								requestManager.getUserInfo(tag, config.getAccessToken(), mobileCheckListener(user), broadcastLoginOnError(user));
							} else {
								broadcastLoginAndFinish(user);
							}
						}
					} else {
						// optString returns an empty string when "message" is absent, so the
						// dialog can show an empty body; its button only dismisses it.
						String errMessage = jobj.optString("message");
						GoogleAnalyticHelper.trackEvent("LOGIN_CHANNEL", "ERROR", errMessage);
						FirebaseHelper.selectContent("LOGIN_CHANNEL", "ERROR", errMessage);
						
						DialogInterface.OnClickListener pBtnListener = new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								dialog.dismiss();
							}
						};

						DialogHelper.showMessageDialog(getActivity(), 
								getActivity().getResources().getString(R.string.title_login_err), 
								errMessage, 
								pBtnListener);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} 
		}
	}
}
