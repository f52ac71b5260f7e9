/*
 * Fetches the user's transaction history and shows it in a list, or an empty-state text when there
 * is none. setupScreen shows a progress dialog and sends the request with the config's access
 * token. The listener dismisses the dialog, builds a TransactionAdapter from the parsed list and
 * keeps it in a field. onCreateView reattaches that adapter when the view is rebuilt, so an
 * earlier result shows again without a new request from that method. Error code -2 restarts login
 * through AuthenActivity, using methods from the stored config.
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
import com.valraren.gamesdk.adapter.TransactionAdapter;
import com.valraren.gamesdk.core.SdkConfig;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.models.Transaction;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.widgets.ScoinTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionHistoryFragment extends BaseFragment {
    private ListView historyList;
    private ScoinTextView emptyText;
    /**
     * Null until the first successful response with data; each later success replaces it.
     */
    private List<Transaction> transactions;
    private TransactionAdapter historyAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_transaction_history, container, false);
        historyList = (ListView) rootView.findViewById(R.id.lv_transaction);

        // An adapter built from an earlier response outlives the view, so it is bound to the fresh
        // ListView here.
        if (historyAdapter != null) {
            historyList.setAdapter(historyAdapter);
        }

        emptyText = (ScoinTextView) rootView.findViewById(R.id.txt_empty);
        // The empty-state text is fixed in code; only the history listener switches its
        // visibility.
        emptyText.setText("Bạn chưa thực hiện giao dịch");
        return rootView;
    }

    @Override
    protected void trackScreen() {
        GoogleAnalyticHelper.trackScreen("TRANS_HISTORY");
        FirebaseHelper.trackScreen(getActivity(), "TRANS_HISTORY");
    }

    @Override
    protected void setupScreen() {
        showProgress("", true);
        requestHistory();

    }

    /**
     * The access token comes from the shared config field; the result reaches the screen only
     * through the two listeners built here.
     */
    private void requestHistory() {
        requestManager.requestTransactionHistory(tag, config.getAccessToken(), createHistoryListener(), createHistoryErrorListener());
    }


    private Response.Listener<JSONObject> createHistoryListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                // dismiss dialog if connecting
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    boolean isSuccess = response.getBoolean("status");
                    int errCode = response.getInt("error_code");
                    // Success hides the empty text first, then shows it again if parsing gave null
                    // or an empty list.
                    if (isSuccess && errCode == 0) {
                        GoogleAnalyticHelper.trackEvent("GET_TRANS_HISTORY", "SUCCESS", "");
                        FirebaseHelper.selectContent("GET_TRANS_HISTORY", "SUCCESS", "");
                        emptyText.setVisibility(View.GONE);
                        transactions = Transaction.parseTransactions(response);
                        if (transactions != null && transactions.size() > 0) {
                            historyAdapter = new TransactionAdapter(context, transactions);
                            historyList.setAdapter(historyAdapter);
                            historyAdapter.notifyDataSetChanged();
                        } else {
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Rebuilds SdkConfig from the encrypted config.sdk to pass login methods
                        // to AuthenActivity. This local config shadows the fragment's field inside
                        // the block, and any exception here is printed, in which case no login
                        // opens.
                        if (errCode == -2) {
                            try {
                                String configData = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
                                JSONObject configObj = new JSONObject(configData);
                                SdkConfig config = SdkConfig.fromJson(configObj);

                                Intent relogin = new Intent(context, AuthenActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                                relogin.putExtras(bundle);
                                context.startActivity(relogin);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (!isSuccess && errCode == 1) {
                            emptyText.setVisibility(View.VISIBLE);
                            GoogleAnalyticHelper.trackEvent("GET_TRANS_HISTORY", "ERROR", "" + errCode);
                            FirebaseHelper.selectContent("GET_TRANS_HISTORY", "ERROR", "" + errCode);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Connection failures only dismiss the dialog and track the event; neither a message nor the
     * empty text is shown.
     */
    private Response.ErrorListener createHistoryErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // dismiss dialog if network call error
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_TRANS_HISTORY", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_TRANS_HISTORY", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_TRANS_HISTORY", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_TRANS_HISTORY", "CONNECTION_ERROR", "");
                }
            }
        };
    }
}
