/*
 * Shows the user's support tickets in a pull-to-refresh list, loaded from the server by user id.
 * An empty view appears when there are no tickets and an error view on failure. The create button
 * and the create text both open ComposeSupportActivity, and tapping a row opens
 * ListSupportChatActivity with that ticket's chatId. The fragment is registered on the default
 * EventBus while attached, and a TitleWrapper event reloads the list. A reload first cancels
 * requests under this fragment's tag, so a pending older reply is dropped instead of applied.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.valraren.gamesdk.ComposeSupportActivity;
import com.valraren.gamesdk.ListSupportChatActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapter.SupportRequestAdapter;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.models.ModelWrappers;
import com.valraren.gamesdk.models.SupportRequest;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinSwipeRefreshLayout;
import com.valraren.gamesdk.widgets.ScoinTextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportListFragment extends BaseFragment {

    /**
     * Backs both the adapter and the item clicks. It is cleared and refilled in place on each
     * successful reply, so ListView positions index it directly.
     */
    private List<SupportRequest> supportItems = new ArrayList<SupportRequest>();

    private SupportRequestAdapter supportAdapter;
    private ListView supportList;
    private ScoinSwipeRefreshLayout swipeLayout;
    private ProgressBarCircularIndeterminate loadingBar;
    private View emptyView;
    private View errorView;
    private ScoinButton createButton;
    private ScoinTextView createText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_list_support, container,
                false);

        createButton = (ScoinButton) rootView.findViewById(R.id.btn_create);
        createText = (ScoinTextView) rootView.findViewById(R.id.tv_create);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ComposeSupportActivity.class);
                startActivity(intent);
            }
        });
        createText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ComposeSupportActivity.class);
                startActivity(intent);
            }
        });

        supportList = (ListView) rootView.findViewById(R.id.lv_support);
        loadingBar = (ProgressBarCircularIndeterminate) rootView.findViewById(R.id.loading);
        emptyView = rootView.findViewById(R.id.empty_view);
        errorView= rootView.findViewById(R.id.error_view);
        // The empty and error views start hidden; the reply handlers decide which of the list,
        // empty view and error view is shown.
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        swipeLayout = (ScoinSwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        swipeLayout.setColorSchemeResources(R.color.swipe_color_1,
                R.color.swipe_color_2,
                R.color.swipe_color_3,
                R.color.swipe_color_4);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is switched off again by both the response listener and the
                // error listener.
                reloadSupportList();
                swipeLayout.setRefreshing(true);
            }
        });
        // Set the ListView as the scrolling view.
        swipeLayout.setListView(supportList);

        // Load list of support tickets.
        loadSupportList();

        supportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                // position maps straight onto supportItems because the adapter is built over that
                // same list.
                SupportRequest supportItem = supportItems.get(position);
                Intent intent = new Intent(context, ListSupportChatActivity.class);
                intent.putExtra("chat_id", supportItem.chatId);
                context.startActivity(intent);

            }
        });

        return rootView;

    }

    @Override
    protected void trackScreen() {
        GoogleAnalyticHelper.trackScreen("LIST_ISSUE");
        FirebaseHelper.trackScreen(getActivity(), "LIST_ISSUE");
    }

    @Override
    protected void setupScreen() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering here and unregistering in onDetach limit event delivery to while the
        // fragment is attached. EventBus finds onEventMainThread by name and calls it on the main
        // thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    private Response.Listener<JSONObject> createSupportListResponseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                this.handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                swipeLayout.setRefreshing(false);
                try {
                    // Success is any positive "Status" (capital S). A missing key throws, and the
                    // handler only prints the stack trace, leaving the views as they were.
                    int status = response.getInt("Status");
                    if (status > 0) { // Success
                        GoogleAnalyticHelper.trackEvent("GET_LIST_ISSUE", "SUCCESS", "");
                        FirebaseHelper.selectContent("GET_LIST_ISSUE", "SUCCESS", "");
                        supportItems.clear();
                        supportItems.addAll(SupportRequest.parseList(response));
                        // A success reply with no tickets hides the list and shows the empty view.
                        if (supportItems != null && supportItems.size() > 0) {
                            supportList.setVisibility(View.VISIBLE);
                            loadingBar.setVisibility(View.GONE);
                            errorView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                            // A new adapter is built on every success, given requestManager and
                            // the current user id along with the shared list.
                            supportAdapter = new SupportRequestAdapter(context, supportItems,
                                    requestManager, config.getUserId());
                            supportList.setAdapter(supportAdapter);
                            supportAdapter.notifyDataSetChanged();
                        } else {
                            supportList.setVisibility(View.GONE);
                            loadingBar.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            errorView.setVisibility(View.GONE);
                        }

                    } else { // Get error message
                        // optString returns "" for a missing message instead of throwing. The
                        // error view is shown, but the list's own visibility is left unchanged.
                        String msg = response.optString("message");
                        GoogleAnalyticHelper.trackEvent("GET_LIST_ISSUE", "ERROR", "" + msg);
                        FirebaseHelper.selectContent("GET_LIST_ISSUE", "ERROR", "" + msg);
                        errorView.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
    }

    private Response.ErrorListener createSupportListErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeLayout.setRefreshing(false);
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_LIST_ISSUE", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_LIST_ISSUE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_LIST_ISSUE", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_LIST_ISSUE", "CONNECTION_ERROR", "");
                }

                 // A network failure shows the error view and the maintenance message, whatever
                 // the list showed before.
                 errorView.setVisibility(View.VISIBLE);
                 loadingBar.setVisibility(View.GONE);
                 emptyView.setVisibility(View.GONE);
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Cancelling every request under tag means a pending list request cannot deliver after the new
     * one.
     */
    private void reloadSupportList() {
        requestManager.cancelAll(tag);
        loadSupportList();
    }

    private void loadSupportList() {
        requestManager.getSupportList(tag, config.getUserId(), createSupportListResponseListener(), createSupportListErrorListener());
    }

    /**
     * Any TitleWrapper event posted on the default EventBus reloads the list.
     */
    public void onEventMainThread(ModelWrappers.TitleWrapper event) {
        reloadSupportList();
    }

}
