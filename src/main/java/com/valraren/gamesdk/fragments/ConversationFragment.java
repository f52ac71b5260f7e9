/*
 * Shows one support conversation as a chat list and lets the user reply with text and an optional
 * picked image. The thread index arrives as the "pos" argument from newInstance. It is read in
 * onCreateView and passed to every conversation fetch and send request. Each request is paired
 * with a listener and an error listener built by factory methods. The conversation listener
 * rebuilds the row list and adapter, while a successful send clears the input and image state and
 * then fetches the thread again. A separate user-info request fills the masked contact phone line
 * and stores email and phone in config, and all three request kinds report successes and
 * connection errors to Google Analytics and Firebase.
 */
package com.valraren.gamesdk.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapter.MixedItemAdapter;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.adapter2.ChatScoinListItem;
import com.valraren.gamesdk.adapter2.ChatUserListItem;
import com.valraren.gamesdk.adapter2.ListItem;
import com.valraren.gamesdk.models.NewsModel;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.models.ModelWrappers.TitleWrapper;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.rule.EmptyRule;
import com.valraren.gamesdk.widgets.ScoinEditText;
import com.valraren.gamesdk.widgets.ScoinSwipeRefreshLayout;
import com.valraren.gamesdk.widgets.ScoinTextView;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationFragment extends BaseFragment implements OnClickListener
{
    private View headerView;
    private ListView listView;
    private ScoinSwipeRefreshLayout swipeRefresh;
    private ProgressBarCircularIndeterminate loadingBar;
    private View emptyView;
    private MixedItemAdapter adapter;
    /**
     * Row list shown by the adapter; it is cleared and refilled in place on each successful load,
     * and the same list instance is handed to every new MixedItemAdapter.
     */
    private List<ListItem> items = new ArrayList<ListItem>();
    private ImageButton backButton;
    private ImageButton sendButton;
    private ImageButton addImageButton;
    private ScoinEditText messageInput;

    private ScoinTextView titleText;
    private ScoinTextView supportUserText;
    private ScoinTextView phoneText;

    private Bundle arguments;

    /**
     * Messages parsed from the last successful fetch; null until the first one arrives.
     */
    private List<NewsModel> conversations;
    
    /**
     * Image chosen in the picker; set by onActivityResult, read at send time, and reset to null
     * only after a successful send.
     */
    private Uri imageUri;
    
    /**
     * Request code for the pre-KitKat ACTION_GET_CONTENT chooser; onActivityResult compares
     * against it to tell which picker answered.
     */
    private static int galleryRequestCode = 101;
    /**
     * Request code for ACTION_OPEN_DOCUMENT on KitKat and later; results carrying this code also
     * take a persistable URI permission.
     */
    private static int documentRequestCode = 102;
    /**
     * Encoded image sent with each chat; empty means no image. It is overwritten only when
     * imageUri is set and cleared only on a successful send, so after a failed send it still holds
     * the last encoding.
     */
    private String imageBase64 = "";
    
    /**
     * Thread index from the "pos" argument; stays 0 when no such argument was supplied.
     */
    private int position;
    
    private ValidatorGroup validator;

    /**
     * Stores the index under "pos", the same key loadArguments reads back, so it travels in the
     * arguments bundle that Android keeps across fragment re-creation.
     */
    public static ConversationFragment newInstance(int position) {
        ConversationFragment fragment = new ConversationFragment();
        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("pos", position);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_conversation, container, false);
        headerView = (LinearLayout) rootView.findViewById(R.id.lv_header);

        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        sendButton = (ImageButton) rootView.findViewById(R.id.btn_send);
        addImageButton = (ImageButton) rootView.findViewById(R.id.btn_add_image);
        messageInput = (ScoinEditText) rootView.findViewById(R.id.edt_message);

        backButton.setOnClickListener(this);
        addImageButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        listView = (ListView) rootView.findViewById(R.id.lv_notification);
        titleText = (ScoinTextView) headerView.findViewById(R.id.tv_title_support);
        supportUserText = (ScoinTextView) headerView.findViewById(R.id.tv_username_support);
        phoneText = (ScoinTextView) headerView.findViewById(R.id.tv_username_phone);

        loadingBar = (ProgressBarCircularIndeterminate) rootView.findViewById(R.id.loading);
        emptyView = rootView.findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);
        // Hidden right after registering it so the empty view does not show before the first fetch
        // completes.
        emptyView.setVisibility(View.GONE);

        swipeRefresh = (ScoinSwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        swipeRefresh.setColorSchemeResources(R.color.swipe_color_1,
                R.color.swipe_color_2,
                R.color.swipe_color_3,
                R.color.swipe_color_4);
        swipeRefresh
            .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    // The listener built for this fetch turns the spinner off again when the reply
                    // or an error arrives.
                    refreshConversations();
                    swipeRefresh.setRefreshing(true);
                }
            });
        
        swipeRefresh.setListView(listView);
        
        // Must run before loadConversations so the fetch uses the index from the arguments rather
        // than the default 0.
        loadArguments();
        
        loadConversations(position);
        return rootView;
    }
    
    @Override
    protected void trackScreen() {
        GoogleAnalyticHelper.trackScreen("CONVERSATIONS");
        FirebaseHelper.trackScreen(getActivity(), "CONVERSATIONS");
    }

    @Override
    protected void setupScreen()
    {
        // onClick reads this group, so a send click depends on setupScreen having run.
        validator = new ValidatorGroup();
        
        TextViewValidator nameValidator = new TextViewValidator(messageInput);
        nameValidator.addRule(new EmptyRule(this.context));
        
        validator.addValidator(nameValidator);
        
        // The phone line in the header fills in only when this user-info reply arrives.
        loadUserInfo();
    }
    
    /**
     * Leaves position unchanged when there are no arguments or no "pos" key.
     */
    private void loadArguments() {
        if (getArguments() != null)
        {
            arguments = getArguments();
            if (arguments.containsKey("pos"))
            {
                position = arguments.getInt("pos");
            }
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    /**
     * Success handler for a conversation fetch. It stops the swipe spinner first, then acts only
     * when "Status" is above zero and the parsed list is non-empty. A zero or negative status, or
     * an empty list, leaves the previous rows on screen. A missing "Status" key throws
     * JSONException, which is printed and otherwise ignored.
     */
    private Response.Listener<JSONObject> createConversationListener() {
        return new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                handleResponse(response);
            }
            
            public void handleResponse(JSONObject json)
            {
                Log.d(tag, json.toString());
                swipeRefresh.setRefreshing(false);
                
                try
                {
                    int status = json.getInt("Status");
                    
                    if (status > 0)
                    {
                        GoogleAnalyticHelper.trackEvent("GET_CONVERSATION", "SUCCESS", "");
                        FirebaseHelper.selectContent("GET_CONVERSATION", "SUCCESS", "");
                        
                        if (conversations != null)
                        {
                            conversations.clear();
                        }
                        
                        // The parsed result may be null, which the next check handles.
                        conversations = NewsModel.getList(json);

                        if (conversations != null && conversations.size() > 0) {
                            // The title comes from the first message of the thread.
                            titleText.setText(conversations.get(0).title);
                            supportUserText.setText("Tài khoản cần hỗ trợ: " + config.getUserName());
                            listView.setVisibility(View.VISIBLE);
                            loadingBar.setVisibility(View.GONE);

                            if (items != null) {
                                // Cleared before refilling so a refresh replaces the rows instead
                                // of appending duplicates.
                                items.clear();
                            }
                            
                            for (NewsModel conversation : conversations) {
                                // userActive picks the row type: 1 builds a ChatUserListItem with
                                // the current user id, 0 builds a ChatScoinListItem, and any other
                                // value is dropped. For example, flags 1, 0, 2 give two rows.
                                if (conversation.userActive == 1) {
                                    ChatUserListItem userItem = new ChatUserListItem(conversation, config.getUserId());
                                    items.add(userItem);
                                } else if (conversation.userActive == 0) {
                                    ChatScoinListItem scoinItem = new ChatScoinListItem(conversation);
                                    items.add(scoinItem);
                                }
                            }
                            
                            // Posts an empty TitleWrapper on the default EventBus; the same event
                            // also follows a successful send.
                            EventBus.getDefault().post(new TitleWrapper(""));
                            
                            // A fresh adapter over the shared items list is created and attached
                            // on every successful load.
                            adapter = new MixedItemAdapter(context, items);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                        
                        
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        };
    }
    
    /**
     * Error handler for a conversation fetch: it stops the spinner and sends the Volley message to
     * both analytics services, or an empty string when there is none. It then shows the generic
     * maintenance message.
     */
    private Response.ErrorListener createConversationErrorListener() {
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                swipeRefresh.setRefreshing(false);
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_CONVERSATION", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_CONVERSATION", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_CONVERSATION", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_CONVERSATION", "CONNECTION_ERROR", "");
                }
                
                MessageHelper.showMessage(context,
                                   context.getString(R.string.maintain_error_message));
            }
        };
    }
    
    /**
     * Success handler for a chat send. A status above zero clears the typed text, the picked image
     * and its encoding, then fetches the thread again so the new message appears. Any other status
     * only tracks the server's "message" and leaves the input in place for another try.
     */
    private Response.Listener<JSONObject> createSendListener() {
        return new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                handleResponse(response);
            }
            
            public void handleResponse(JSONObject json)
            {
                Log.d(tag, json.toString());
                swipeRefresh.setRefreshing(false);
                
                try
                {
                    int status = json.getInt("Status");
                    
                    if (status > 0)
                    {
                        String message = ""; 
                        GoogleAnalyticHelper.trackEvent("SEND_CHAT", "SUCCESS", message);
                        FirebaseHelper.selectContent("SEND_CHAT", "SUCCESS", message);
                        
                        refreshConversations();
                        messageInput.setText("");
                        imageUri = null;
                        imageBase64 = "";

                        EventBus.getDefault().post(new TitleWrapper(""));
                    } else {
                        // optString yields an empty string when "message" is missing, so this
                        // branch does not throw.
                        String message = json.optString("message");
                        
                        GoogleAnalyticHelper.trackEvent("SEND_CHAT", "ERROR", message + "");
                        FirebaseHelper.selectContent("SEND_CHAT", "ERROR", message + "");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        };
    }
    
    /**
     * Unlike the fetch error handler, this one leaves the swipe spinner alone, because a send
     * never starts it. It still tracks the error and shows the maintenance message.
     */
    private Response.ErrorListener createSendErrorListener()
    {
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("SEND_CHAT", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("SEND_CHAT", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("SEND_CHAT", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("SEND_CHAT", "CONNECTION_ERROR", "");
                }
                
                MessageHelper.showMessage(context,
                                   context.getString(R.string.maintain_error_message));
            }
        };
    }
    
    /**
     * Re-fetches the thread at the stored index; used by swipe-to-refresh and after a successful
     * send.
     */
    private void refreshConversations()
    {
        loadConversations(position);
    }
    
    /**
     * Each call pairs the request with newly built listeners and sends the current user id from
     * config.
     */
    private void loadConversations(int position) {
        requestManager.getConversation(tag, position, config.getUserId(), createConversationListener(),
                                 createConversationErrorListener());
    }
    
    
    @Override
    public void onClick(View v)
    {
        // Dispatches on view id: send, pick an image, or back, which finishes the host activity.
        int id = v.getId();
        
        if (id == R.id.btn_send)
        {
            // Nothing is sent unless the validator group passes.
            if (validator.isValid()) {
                byte[] imageData;
                try
                {
                    // When no image was picked, whatever imageBase64 already holds is sent; after
                    // a successful send that is empty.
                    if (imageUri != null)
                    {
                        //encode image to base64 string
                        imageData = SdkHelper.compressImageToBytes(context, imageUri, 1024, 1024);
                        imageBase64 = Base64.encodeToString(imageData, Base64.NO_WRAP);
                    }
                    requestManager.sendChat(tag, position, messageInput.getText().toString(), imageBase64, config.getUserId(), createSendListener(),
                                     createSendErrorListener());
                }
                catch (IOException e)
                {
                    // A failed read or compression skips the send entirely, and the typed text
                    // stays in the field.
                    e.printStackTrace();
                }
                
            }
        }
        else if (id == R.id.btn_add_image) {
            openImagePicker();
        } else if (id == R.id.btn_back) {
            getActivity().finish();
        }
    }
    
    /**
     * Before KitKat, a chooser over ACTION_GET_CONTENT is shown; from KitKat on,
     * ACTION_OPEN_DOCUMENT limited to openable images is used. Each path has its own request code,
     * so the result handler knows whether to take a persistable permission.
     */
    private void openImagePicker() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            getActivity().startActivityForResult(Intent.createChooser(intent, "Select Source"), galleryRequestCode);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            getActivity().startActivityForResult(intent, documentRequestCode);
        }
    }
    
    /**
     * The lint check is suppressed because takePersistableUriPermission needs KitKat, and only the
     * document request code, issued on KitKat and later, reaches that call.
     */
    @SuppressLint("NewApi") @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled picks leave the current imageUri unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // A RESULT_OK reply with no intent is ignored.
            if (data != null) {
                if (requestCode == galleryRequestCode) {
                    imageUri = data.getData();
                } else if (requestCode == documentRequestCode) {
                    imageUri = data.getData();
                    // Keeps only the read and write grant bits the picker actually set, then
                    // persists them so the document URI stays readable until the later send.
                    final int takeFlags = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    context.getContentResolver().takePersistableUriPermission(imageUri,
                                                                     takeFlags);
                }
                
            }
        }
    }
    
    /**
     * Sent with the access token, whereas the chat requests send the user id.
     */
    private void loadUserInfo() {
        requestManager.getUserInfo(tag, config.getAccessToken(), createUserInfoListener(), createUserInfoErrorListener());
    }
    
    /**
     * Success handler for user info. It requires "status" true and "error_code" 0, and a missing
     * key throws JSONException, which is printed and ignored. Email and phone are stored in config
     * only when non-empty, and the phone line shows the number masked by
     * SdkHelper.maskAllButLastThree.
     */
    private Response.Listener<JSONObject> createUserInfoListener()
    {
        return new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                handleResponse(response);
            }
            
            public void handleResponse(JSONObject json)
            {
                logHelper.debug(tag, json.toString());
                
                try
                {
                    boolean status = json.getBoolean("status");
                    int errorCode = json.getInt("error_code");
                    
                    if (status && errorCode == 0)
                    {
                        
                        UserInfo user = UserInfo.fromJson(json);
                        
                        if (user != null)
                        {
                            if (!TextUtils.isEmpty(user.email)) {
                                config.setEmail(user.email);
                            }
                            
                            if (!TextUtils.isEmpty(user.phone)) {
                                phoneText.setText("Số điện thoại liên lạc: " + SdkHelper.maskAllButLastThree(user.phone));
                                config.setPhone(user.phone);
                            }
                        }
                        
                        GoogleAnalyticHelper.trackEvent("GET_USERINFO", "SUCCESS", "");
                        FirebaseHelper.selectContent("GET_USERINFO", "SUCCESS", "");
                        
                    } else {
                        String message = json.optString("message");
                        
                        GoogleAnalyticHelper.trackEvent("GET_USERINFO", "ERROR", message);
                        FirebaseHelper.selectContent("GET_USERINFO", "ERROR", message);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                
            }
        };
    }
    
    /**
     * Error handler for user info; it only tracks the error and shows no message, so the phone
     * line keeps its layout text.
     */
    private Response.ErrorListener createUserInfoErrorListener()
    {
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_USERINFO", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_USERINFO", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_USERINFO", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_USERINFO", "CONNECTION_ERROR", "");
                }
            }
        };
    }
}
