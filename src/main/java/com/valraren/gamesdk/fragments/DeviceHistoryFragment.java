/*
 * Loads the device history for the access token held in config and shows it in a list, or a fixed
 * empty-state text when there is nothing to show. setupScreen shows a progress dialog and sends
 * one request. The listeners built here dismiss that dialog and then fill the list, show the empty
 * text, or, on error code -2, open AuthenActivity with the login methods read from the saved SDK
 * config. The adapter is kept in a field, so a rebuilt view can show the last loaded list again.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapter.DeviceListAdapter;
import com.valraren.gamesdk.core.SdkConfig;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.models.DeviceHistoryItem;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.widgets.ScoinTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistoryFragment extends BaseFragment {
    private ListView historyList;
    private ScoinTextView emptyText;
    private List<DeviceHistoryItem> historyItems;
    /**
     * Null until a response with at least one item arrives; it outlives the view, which is why
     * onCreateView reattaches it.
     */
    private DeviceListAdapter historyAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_device_history, container, false);
        historyList = (ListView) rootView.findViewById(R.id.lv_device);
        // Reattaches an adapter from an earlier response when the view is rebuilt; on first
        // creation it is still null and the list stays empty until the request returns.
        if (historyAdapter != null) {
            historyList.setAdapter(historyAdapter);
        }

        emptyText = (ScoinTextView) rootView.findViewById(R.id.txt_empty);
        emptyText.setText("Chưa có thiết bị nào");
        return rootView;
    }

    @Override
    protected void trackScreen() {
        GoogleAnalyticHelper.trackScreen("DEVICE_HISTORY");
        FirebaseHelper.trackScreen(getActivity(), "DEVICE_HISTORY");
    }

    @Override
    protected void setupScreen() {
        // Shows a progress dialog that both listeners dismiss, then sends the history request with
        // the current access token.
        showProgress("", true);
        requestHistory();
    }

    private void requestHistory() {
        requestManager.getDeviceHistory(tag, config.getAccessToken(), createHistoryListener(), createHistoryErrorListener());
    }

    private Response.Listener<JSONObject> createHistoryListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                // The dialog is dismissed only while the host activity is not finishing; context
                // is cast to Activity, so it must be one.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    // The branch is chosen by the pair of fields: status true with code 0 is
                    // success, and code -2 is handled whatever the status. Status false with code
                    // 1 shows the empty text, and any other pair only dismisses the progress
                    // dialog.
                    if (status && errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("GET_DEVICE_HISTORY", "SUCCESS", "");
                        FirebaseHelper.selectContent("GET_DEVICE_HISTORY", "SUCCESS","");
                        emptyText.setVisibility(View.GONE);
                        historyItems = DeviceHistoryItem.parseList(response);
                        // A null or empty parsed list leaves the previous adapter in place, and
                        // the empty text stays hidden.
                        if (historyItems != null && historyItems.size() > 0) {
                            historyAdapter = new DeviceListAdapter(context, historyItems);
                            historyList.setAdapter(historyAdapter);
                            historyAdapter.notifyDataSetChanged();
                        }
                    } else if (errorCode == -2) {
                        // session no longer valid: open the login screen again
                        try {
                            // The saved config supplies the login methods, and the cast needs
                            // getLoginMethods to return an ArrayList. Any failure here, such as a
                            // bad cast or an unreadable file, is only printed and no screen opens.
                            String data = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
                            SdkConfig sdkConfig = SdkConfig.fromJson(new JSONObject(data));
                            Intent i = new Intent(context, AuthenActivity.class);
                            Bundle b = new Bundle();
                            b.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) sdkConfig.getLoginMethods());
                            i.putExtras(b);
                            context.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (!status && errorCode == 1) {
                        emptyText.setVisibility(View.VISIBLE);
                        GoogleAnalyticHelper.trackEvent("GET_DEVICE_HISTORY", "ERROR", "1");
                        FirebaseHelper.selectContent("GET_DEVICE_HISTORY", "ERROR", "1");

                    }
                } catch (JSONException e) {
                    // A missing status or error_code field lands here: the dialog is already gone
                    // and nothing else changes on screen.
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createHistoryErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The analytics label is the Volley error message when there is one, else empty;
                // either way the empty text is shown below.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_DEVICE_HISTORY", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_DEVICE_HISTORY", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_DEVICE_HISTORY", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_DEVICE_HISTORY", "CONNECTION_ERROR", "");
                }
                emptyText.setVisibility(View.VISIBLE);
            }
        };
    }

}
