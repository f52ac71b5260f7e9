/*
 * Shows the signed-in user's profile as a fragment: it fetches the account details and the avatar
 * from the server, fills read-only fields with masked values and action icons, and sends taps on
 * those icons to other activities or to account-linking flows. The icon that userInfoListener sets
 * on each field is what onActionIconClick later branches on, so the two methods must agree on icon
 * ids. Facebook linking runs LoginButton, then a Graph request, then requestManager.linkFacebook
 * and facebookConnectListener. Google linking runs a permission check, an account picker, an
 * AccountManager token, a Google userinfo request, linkGoogle and googleConnectListener. Avatar
 * changes run openAvatarPicker, onActivityResult, a base64 upload and avatarUploadListener. Each
 * successful link and each posted content event reloads the profile through refreshUserInfo.
 */
package com.valraren.gamesdk.fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.valraren.gamesdk.AddIDActivity;
import com.valraren.gamesdk.AddPhoneActivity;
import com.valraren.gamesdk.AdvanceSecurityActivity;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.CreateAccB4RemoveOpenIdAccActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.RemoveOpenIdAccActivity;
import com.valraren.gamesdk.UpdatePassActivity;
import com.valraren.gamesdk.UpdatePhoneActivity;
import com.valraren.gamesdk.core.SdkConfig;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.helper.VolleySingleton;
import com.valraren.gamesdk.models.GoogleAccountInfo;
import com.valraren.gamesdk.models.LoginMode;
import com.valraren.gamesdk.models.LoginProvider;
import com.valraren.gamesdk.models.ModelWrappers;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.rule.EmailValidationRule;
import com.valraren.gamesdk.validation.rule.EmptyRule;
import com.valraren.gamesdk.validation.rule.RegexpRule;
import com.valraren.gamesdk.validation.rule.SimplePasswordRule;
import com.valraren.gamesdk.widgets.CircularImageView;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinActionEditText;
import com.valraren.gamesdk.widgets.ScoinTextView;
import com.valraren.gamesdk.widgets.ViewClickListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles two kinds of taps. Plain view clicks on close and avatar go to onClick. Taps on a
 * field's action icon go to onActionIconClick, which is wired through setListener in onCreateView.
 */
public class UserInfoFragment extends BaseFragment implements View.OnClickListener, ViewClickListener {

    /**
     * Holds the token from the most recent AccountManager callback. It is set and read only in
     * GoogleAuthCallback.run, where it is appended to the Google userinfo URL.
     */
    private String googleAuthToken;
    /**
     * Stays null until trackScreen runs. It is needed by SdkHelper.getGoogleAccounts and by
     * getAuthToken in every Google account picker.
     */
    private AccountManager accountManager;

    private ImageButton backButton;
    private ImageButton closeButton;

    /**
     * Lives in the host activity's layout, not in this fragment's view. Loaded bitmaps replace its
     * image, and the default avatar is shown when a load fails.
     */
    private CircularImageView avatarView;

    private ScoinTextView usernameView;

    private ScoinActionEditText idEditText;
    private ScoinActionEditText phoneEditText;
    private ScoinActionEditText passwordEditText;
    private ScoinActionEditText ggEditText;
    private ScoinActionEditText fbEditText;
    private ScoinActionEditText securityEditText;

    /**
     * Stays null until the first successful user info reply. onActionIconClick checks it before
     * each use, so taps made before that reply get the locked toast or the security dialog instead
     * of an action. It is also passed as an extra to several activities.
     */
    private UserInfo userInfo;

    /**
     * Set in openAvatarPicker to the file that camera apps are told to write. onActivityResult
     * reads it back for camera results, because a camera given EXTRA_OUTPUT writes to that file
     * and may return no data Uri.
     */
    private Uri avatarUri;
    /**
     * Request codes for the avatar picker. These are static and not final, so all instances share
     * them. Only chooserRequestCode is sent by this class, but onActivityResult accepts either
     * code.
     */
    private static int chooserRequestCode = 101;
    private static int cameraRequestCode = 102;

    /* Facebook SDK */
    private LoginButton facebookLoginButton;
    /**
     * Created in onCreateView and fed every activity result by onActivityResult. The try block
     * there also absorbs a null manager.
     */
    private CallbackManager callbackManager;
    private static final List<String> facebookPermissions = Arrays.asList("public_profile", "email");
    /**
     * Receives the Facebook app id just before the login button is clicked programmatically in
     * onActionIconClick.
     */
    private String pendingFacebookToken;

    /**
     * The single permission asked for by hasAccountsPermission, always with request code 108,
     * which onRequestPermissionsResult matches.
     */
    private static String[] accountsPermissions = {Manifest.permission.GET_ACCOUNTS};

    private TextViewValidator idValidator;
    private TextViewValidator phoneValidator;
    private TextViewValidator passwordValidator;
    private RegexpRule lengthValidator;
    private SimplePasswordRule simplePasswordRule;
    private ValidatorGroup validators;

    /**
     * Also sets up accountManager, which the Google account flows use. This relies on BaseFragment
     * calling this before any click can reach onActionIconClick.
     */
    @Override
    protected void trackScreen() {
        // AccountManager.get needs a context, so context must already be set when this runs.
        accountManager = AccountManager.get(context);
        GoogleAnalyticHelper.trackScreen("USER_INFO");
        FirebaseHelper.trackScreen(getActivity(), "USER_INFO");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_user_info, container,false);

        idEditText = (ScoinActionEditText) rootView.findViewById(R.id.edt_id);
        phoneEditText = (ScoinActionEditText) rootView.findViewById(R.id.edt_phone);
        passwordEditText = (ScoinActionEditText) rootView.findViewById(R.id.edt_password);
        ggEditText = (ScoinActionEditText) rootView.findViewById(R.id.edt_gg);
        fbEditText = (ScoinActionEditText) rootView.findViewById(R.id.edt_fb);
        securityEditText = (ScoinActionEditText) rootView.findViewById(R.id.edt_security);
        // The back and close buttons, the username text and the avatar are looked up in the host
        // activity, not in rootView. This fragment therefore needs a host layout with those ids; a
        // missing one gives null, and the next call on it throws NullPointerException.
        backButton = (ImageButton) getActivity().findViewById(R.id.btn_back);
        closeButton = (ImageButton) getActivity().findViewById(R.id.btn_close);

        // Only the back button is hidden. Close stays visible and is wired below to finish the
        // activity.
        backButton.setVisibility(View.INVISIBLE);

        usernameView = (ScoinTextView) getActivity().findViewById(R.id.txt_username);
        avatarView = (CircularImageView) getActivity().findViewById(R.id.avatar);

        // Close and avatar taps go to onClick. The six fields report icon taps to
        // onActionIconClick through the setListener calls below.
        closeButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);

        idEditText.setListener(this);
        phoneEditText.setListener(this);
        passwordEditText.setListener(this);
        ggEditText.setListener(this);
        fbEditText.setListener(this);
        securityEditText.setListener(this);

        // Each field is made non-focusable but clickable, so it cannot take focus or typed text
        // and works only as a display row whose icon triggers an action.
        idEditText.setFocusable(false);
        idEditText.setClickable(true);

        phoneEditText.setFocusable(false);
        phoneEditText.setClickable(true);

        passwordEditText.setFocusable(false);
        passwordEditText.setClickable(true);

        ggEditText.setFocusable(false);
        ggEditText.setClickable(true);

        fbEditText.setFocusable(false);
        fbEditText.setClickable(true);

        securityEditText.setFocusable(false);
        securityEditText.setClickable(true);

        // setFragment(this) makes the Facebook login activity return its result to this fragment's
        // onActivityResult, which passes it on to callbackManager.
        facebookLoginButton = (LoginButton) rootView.findViewById(R.id.login_button);
        facebookLoginButton.setFragment(this);
        callbackManager = CallbackManager.Factory.create();
        // The callback is registered without a type argument, so onSuccess receives a plain Object
        // and casts it to LoginResult.
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback() {
            @Override
            public void onSuccess(Object o) {
                handleLoginResult((LoginResult) o);
            }

            @Override
            public void onCancel() {
                // The context is cast to Activity here and in the other listeners, so context must
                // be the host Activity. The isFinishing check avoids dismissing a dialog whose
                // window is going away.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            @Override
            public void onError(FacebookException exception) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            // Asks the Graph API for the listed fields and then links them to the user's account
            // on the server. The name value fills two arguments of linkFacebook. Any field
            // missing from the reply becomes an empty string through optString.
            public void handleLoginResult(LoginResult loginResult) {
                // The request runs with the access token from the login result, not with the
                // account's own access token, which is passed separately to linkFacebook.
                GraphRequest req = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    // If the Graph call fails, object can be null and optString
                                    // then throws NullPointerException. That exception is caught
                                    // here, so no link request is sent and no message is shown.
                                    requestManager.linkFacebook(tag, config.getAccessToken(), object.optString("id"), object.optString("email"), object.optString("name"), object.optString("name"), object.optString("gender"), object.optString("token_for_business"), false, facebookConnectListener(), facebookConnectErrorListener());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                Bundle params = new Bundle();
                // The fields parameter names exactly the five keys that onCompleted reads with
                // optString.
                params.putString("fields", "id,email,gender,name,token_for_business");
                req.setParameters(params);
                req.executeAsync();
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the Facebook SDK is initialized before the
        // LoginButton is looked up and registered. The application context is passed so the SDK
        // does not keep the activity.
        FacebookSdk.sdkInitialize(context.getApplicationContext());
    }

    @Override
    protected void setupScreen() {

        // The validators are built here, but this class never runs them. The group is only
        // used to clear errors.
        validators = new ValidatorGroup();
        idValidator = new TextViewValidator(idEditText);
        idValidator.addRule(new EmptyRule(context));
        idValidator.addRule(new EmailValidationRule(context, R.string.validator_email));

        phoneValidator = new TextViewValidator(phoneEditText);
        phoneValidator.addRule(new EmptyRule(context));

        passwordValidator = new TextViewValidator(passwordEditText);
        passwordValidator.addRule(new EmptyRule(context));

        lengthValidator = new RegexpRule(context, R.string.validator_string_length);
        // The pattern accepts any 6 to 16 characters other than line breaks. For example, "abc12"
        // (5 characters) fails and "abcdef" (6 characters) passes.
        lengthValidator.setPattern("^.{6,16}$");
        passwordValidator.addRule(lengthValidator);

        simplePasswordRule = new SimplePasswordRule(context);
        passwordValidator.addRule(simplePasswordRule);

        // Starts both the profile request and the avatar download. The fields stay at their layout
        // defaults until the profile reply arrives.
        loadAvatar();
    }

    /**
     * Sends two requests at once: the user info call, whose listeners fill the fields, and an
     * image request for the avatar. refreshUserInfo reuses this method, so every refresh shows the
     * progress dialog again and reloads both.
     */
    private void loadAvatar() {
        // The avatar request does not dismiss this dialog. Only the two user info listeners close
        // it.
        showProgress("", false);
        requestManager.getUserInfo(tag, config.getAccessToken(), userInfoListener(), userInfoErrorListener());

        // The avatar URL is built from the stored user id rather than from the profile reply, so
        // it does not wait for that reply. The URL is saved in config as the current avatar.
        String url = requestManager.buildAvatarUrl(config.getUserId());
        config.setAvatar(url);

        // Passing 0 for both max sizes makes Volley decode the image at full size. The null
        // Bitmap.Config uses the decoder's default.
        ImageRequest request = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        if (bitmap != null && avatarView != null)
                            avatarView.setImageBitmap(bitmap);
                    }
                }, 0, 0, null,new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (avatarView != null)
                    avatarView.setImageResource(R.drawable.default_ava);
            }
        });
        VolleySingleton.getRequestQueue().add(request);
    }

    /**
     * Parses the profile reply. Success fills the fields and icons, error code -2 opens the
     * authentication screen, and any other code shows the error for that code.
     */
    private Response.Listener<JSONObject> userInfoListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                // The progress dialog is dismissed before parsing, so it also closes when the
                // reply turns out to be malformed.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                try {
                    // getBoolean and getInt throw JSONException when a key is missing or has the
                    // wrong type. The catch below only prints it, leaving the fields as they were.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    // Success needs both status true and code 0. A reply with status true and a
                    // non-zero code falls through to the -2 or error branches.
                    if (status && errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("GET_USERINFO", "SUCCESS", "");
                        FirebaseHelper.selectContent("GET_USERINFO", "SUCCESS", "");
                        // Each field gets text and an action icon here. onActionIconClick branches on those
                        // icons, so the icons set here decide what a later tap does.
                        userInfo = UserInfo.fromJson(response);

                        if (userInfo != null) {
                            if (!TextUtils.isEmpty(userInfo.idNumber)) {
                                // The field shows SdkHelper's masked form, while the raw value
                                // stays only in userInfo and, for the phone, in config.
                                idEditText.setText(SdkHelper.maskAllButLastThree(userInfo.idNumber));
                                // The pencil icon is set only when a value exists. With an empty
                                // value the icon stays as it was before this reply, and
                                // onActionIconClick uses that icon to choose between adding and
                                // updating.
                                idEditText.setActionIconId(R.drawable.ic_pencil);
                            }

                            if (!TextUtils.isEmpty(userInfo.phone)) {
                                phoneEditText.setText(SdkHelper.maskAllButLastThree(userInfo.phone));
                                phoneEditText.setActionIconId(R.drawable.ic_pencil);
                                config.setPhone(userInfo.phone);
                            }

                            // Linked accounts get the close icon, which onActionIconClick treats
                            // as unlink. Unlinked ones get the next icon, which means link.
                            // Clearing the text on the else path removes a name left over from an
                            // earlier refresh after an unlink.
                            if (!TextUtils.isEmpty(userInfo.facebookAccount)) {
                                fbEditText.setText(userInfo.facebookAccount);
                                config.setLinkedAccount(userInfo.facebookAccount);
                                fbEditText.setActionIconId(R.drawable.ic_close_x);
                            } else {
                                fbEditText.setText("");
                                fbEditText.setActionIconId(R.drawable.ic_next);
                            }

                            if (!TextUtils.isEmpty(userInfo.googleAccount)) {
                                ggEditText.setText(userInfo.googleAccount);
                                // Both linked accounts are written to the same config value. When
                                // Facebook and Google are both linked, the Google name is written
                                // last and is the one kept.
                                config.setLinkedAccount(userInfo.googleAccount);
                                ggEditText.setActionIconId(R.drawable.ic_close_x);
                            } else {
                                ggEditText.setText("");
                                ggEditText.setActionIconId(R.drawable.ic_next);
                            }

                            // Fixed filler text, not the user's password, with a pencil icon set
                            // on every success, so a password tap always leads to the update
                            // screen.
                            passwordEditText.setText("abcdkfljksaldf");
                            passwordEditText.setActionIconId(R.drawable.ic_pencil);

                            if (!TextUtils.isEmpty(userInfo.username))
                                usernameView.setText(userInfo.username);

                            // The lock state changes only the left compound drawable. The array
                            // holds left, top, right and bottom in that order, and entries 1 to 3
                            // are passed back unchanged. The isAdded check comes first because
                            // getResources throws IllegalStateException on a detached fragment.
                            // Returning there skips only this icon, since the other fields are
                            // already set.
                            if (userInfo.isLocked) {
                                if (context == null || !isAdded()) return;
                                Drawable[] drawables = securityEditText.getCompoundDrawables();
                                Drawable locked = getResources().getDrawable(R.drawable.ic_lock_normal);
                                securityEditText.setCompoundDrawablesWithIntrinsicBounds(locked, drawables[1], drawables[2], drawables[3]);
                            } else {
                                if (context == null || !isAdded()) return;
                                Drawable[] drawables = securityEditText.getCompoundDrawables();
                                Drawable unLocked = getResources().getDrawable(R.drawable.ic_lock_open_normal);
                                securityEditText.setCompoundDrawablesWithIntrinsicBounds(unLocked, drawables[1], drawables[2], drawables[3]);
                            }
                        }
                    } else if (errorCode == -2) {
                        try {
                            String configContent = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
                            SdkConfig config = SdkConfig.fromJson(new JSONObject(configContent));
                            Intent intentToNextStep = null;
                            intentToNextStep = new Intent(context, AuthenActivity.class);
                            Bundle extras = new Bundle();
                            extras.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                            intentToNextStep.putExtras(extras);
                            context.startActivity(intentToNextStep);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // optString gives an empty string when "message" is missing, so analytics
                        // can get an empty label. The user sees the text MessageHelper picks for
                        // errorCode, not the server message.
                        String errorMesage = response.optString("message");
                        GoogleAnalyticHelper.trackEvent("GET_USERINFO", "ERROR", errorMesage);
                        FirebaseHelper.selectContent("GET_USERINFO", "ERROR", errorMesage);
                        MessageHelper.showErrorByCode(context, errorCode);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * Covers network and HTTP failures of the profile call. The user gets the generic maintenance
     * message, and analytics gets the Volley message or an empty string.
     */
    private Response.ErrorListener userInfoErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_USERINFO", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_USERINFO", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_USERINFO", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_USERINFO", "CONNECTION_ERROR", "");
                }

                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    @Override
    public void onClick(View view) {
        int clickedId = view.getId();

        // Validator errors are cleared on every click, before the branch, including the close
        // click.
        validators.clearErrors();

        if (clickedId == R.id.btn_close) {
            // Finishes the whole host activity, not only this fragment.
            getActivity().finish();
        } else if (clickedId == R.id.avatar) {
            openAvatarPicker();
        }
    }

    private void openAvatarPicker() {
        // mkdirs returns false when the folder already exists, and that result is ignored, so
        // repeated picks reuse the same Avatar folder.
        File path = new File(SdkHelper.dataDir + "Avatar" + File.separator);
        path.mkdirs();
        String fileName = SdkHelper.createImageFileName();
        avatarUri = Uri.fromFile(new File(path, fileName));

        List<Intent> cameraIntents = new ArrayList<>();
        Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // One explicit intent is built for each activity that handles image capture, and each one
        // carries the same EXTRA_OUTPUT file. With no camera app found, the list is empty and the
        // chooser offers only the gallery.
        List<ResolveInfo> listCam = context.getPackageManager().queryIntentActivities(captureIntent, 0);
        for (ResolveInfo resolveInfo : listCam) {
            String packageName = resolveInfo.activityInfo.packageName;

            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            intent.setPackage(packageName);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, avatarUri);
            cameraIntents.add(intent);
        }

        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // The gallery intent is the chooser's main target and the camera intents are added as
        // extra entries. Whichever the user picks, the result comes back with chooserRequestCode.
        Intent chooser = Intent.createChooser(galleryIntent, "Select Source");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));

        startActivityForResult(chooser, chooserRequestCode);
    }

    /**
     * Every result is first given to the Facebook callback manager, so the LoginButton flow works.
     * Its exceptions are swallowed so the avatar handling below still runs. The Google consent
     * screen's result (code 18) closes the progress dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
        }
        if (requestCode == 18 && progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Cancelled results and unrelated request codes, such as the Facebook login or code 18,
        // skip the avatar handling.
        if (resultCode == Activity.RESULT_OK && (requestCode == chooserRequestCode || requestCode == cameraRequestCode)) {
            Uri uri = null;

            boolean isCamera;
            // The source is worked out from the returned intent. With no intent at all it counts
            // as camera. With no action it counts as camera only when there is also no data Uri.
            // Otherwise it counts as camera only when the action is image capture. For example, a
            // gallery reply with a content Uri and no action gives isCamera false.
            if (data == null) {
                isCamera = true;
            } else {
                String action = data.getAction();
                if (action == null) {
                    isCamera = data.getData() == null;
                } else {
                    isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
            }

            if (isCamera) {
                // Camera results use the file prepared in openAvatarPicker, because the camera
                // wrote there rather than returning a Uri.
                uri = avatarUri;
            } else if (data != null) {
                uri = data.getData();
            }

            if (uri != null) {
                try {
                    // The image is compressed with 512 and 512 twice: once to test for null and
                    // again to encode, so each upload reads the image two times. A null result
                    // shows a fixed toast and sends no upload.
                    if(SdkHelper.compressImageToBytes(context, uri, 512, 512) != null) {
                        // NO_WRAP gives one line of base64 with no newline characters, so the
                        // string can go into the upload request as it is.
                        String base64Image = Base64.encodeToString(SdkHelper.compressImageToBytes(context, uri, 512, 512), Base64.NO_WRAP).toString();
                        // This dialog is closed by either upload listener.
                        showProgress(context.getString(R.string.uploading), true);
                        requestManager.uploadImage(config.getAccessToken(), base64Image, avatarUploadListener(), avatarUploadErrorListener());
                    }else {
                        Toast.makeText(context, "Có lỗi xảy ra. Vui lòng thử lại sau !", Toast.LENGTH_SHORT).show();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the upload reply. On success, "message" carries the new avatar URL, which is saved
     * to config and downloaded into the avatar view. Other replies change nothing on screen.
     */
    private Response.Listener<JSONObject> avatarUploadListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
                // This SUCCESS event records that the server replied. The status check comes after
                // it.
                GoogleAnalyticHelper.trackEvent("UPLOAD_AVATAR", "SUCCESS", "");
                FirebaseHelper.selectContent("UPLOAD_AVATAR", "SUCCESS", "");

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        String url = response.getString("message");
                        config.setAvatar(url);
                        // The avatar is cleared before the download starts, so the old picture
                        // does not remain while the new one loads. If the download fails, the
                        // default avatar replaces it.
                        avatarView.setImageResource(android.R.color.transparent);
                        avatarView.setImageBitmap(null);
                        ImageRequest request = new ImageRequest(url,
                                new Response.Listener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap bitmap) {
                                        if (bitmap != null && avatarView != null)
                                            avatarView.setImageBitmap(bitmap);
                                    }
                                }, 0, 0, null,new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                if (avatarView != null)
                                    avatarView.setImageResource(R.drawable.default_ava);
                            }
                        });
                        VolleySingleton.getRequestQueue().add(request);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * Upload network failures show the generic maintenance message. No retry is made.
     */
    private Response.ErrorListener avatarUploadErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("UPLOAD_AVATAR", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("UPLOAD_AVATAR", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("UPLOAD_AVATAR", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("UPLOAD_AVATAR", "CONNECTION_ERROR", "");
                }

                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    @Override
    public void onActionIconClick(View view) {
        // The cast holds because setListener is called only on the six ScoinActionEditText fields
        // in onCreateView. iconId is the icon userInfoListener last set, or the starting icon if
        // it never set one.
        int clickedId = view.getId();
        int iconId = ((ScoinActionEditText) view).getActionIconId();

        // Phone, password, Google, Facebook and ID all first require a loaded, unlocked userInfo,
        // and show a fixed toast otherwise. Security uses a different rule further down.
        if (clickedId == R.id.edt_phone) {
            if(userInfo != null && !userInfo.isLocked){
                // Pencil means a phone already exists, so it opens the update screen with the
                // user. Next opens the add screen in PROFILE mode. Any other icon does nothing.
                if (iconId == R.drawable.ic_pencil) {
                    Intent intent = new Intent(context, UpdatePhoneActivity.class);
                    intent.putExtra("com.valraren.gamesdk.user", userInfo);
                    startActivity(intent);
                } else if (iconId == R.drawable.ic_next) {
                    Intent intent = new Intent(context, AddPhoneActivity.class);
                    intent.putExtra("com.valraren.gamesdk.update_type", LoginMode.PROFILE);
                    startActivity(intent);
                }
            }else {
                Toast.makeText(context, "Tài khoản đang bật chức năng khóa cập nhật thông tin", Toast.LENGTH_SHORT).show();
            }
        } else if (clickedId == R.id.edt_password) {
            if(userInfo != null && !userInfo.isLocked){
                // The icon is not checked here, because userInfoListener always sets the pencil on
                // this field.
                Intent intent = new Intent(context, UpdatePassActivity.class);
                startActivity(intent);
            }else {
                Toast.makeText(context, "Tài khoản đang bật chức năng khóa cập nhật thông tin", Toast.LENGTH_SHORT).show();
            }
        } else if (clickedId == R.id.edt_gg) {
            if(userInfo != null && !userInfo.isLocked) {
                if (iconId == R.drawable.ic_next) {
                    // If the permission is missing, hasAccountsPermission requests it and returns
                    // false, and the picker is shown later from onRequestPermissionsResult
                    // instead.
                    if (hasAccountsPermission(getActivity())) {
                        final Account[] accounts = SdkHelper.getGoogleAccounts(accountManager);
                        // The picked position is used as an index into accounts, so the names must
                        // be listed in the same order as that array.
                        String[] accountNames = SdkHelper.getAccountNames(accounts);

                        AlertDialog.Builder ggAccsDialog = new AlertDialog.Builder(context);
                        ggAccsDialog.setTitle(context.getString(R.string.title_gg_dialog));
                        ggAccsDialog.setItems(accountNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int pos) {
                                showProgress("", true);
                                Bundle options = new Bundle();
                                // The Handler is created on the main thread inside this click, so
                                // GoogleAuthCallback runs on the main thread. Here it always gets
                                // false, which makes the flow a link, not an unlink.
                                accountManager.getAuthToken(
                                        accounts[pos],
                                        "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
                                        options,
                                        (Activity) context,
                                        new GoogleAuthCallback(false),
                                        new Handler());
                            }
                        });

                        ggAccsDialog.show();
                    }
                } else if (iconId == R.drawable.ic_close_x) {
                    // Unlinking is offered only when the user has an id number. Without one, the
                    // warning dialog below explains instead.
                    if (userInfo.idNumber != null && !TextUtils.isEmpty(userInfo.idNumber)) {
                        DialogHelper.showConfirmDialog(context, R.string.confirm_remove_gg_acc, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // An account that is not open-id only goes straight to the
                                        // removal screen and this host activity finishes. An
                                        // open-id-only account first goes to the screen that
                                        // creates an account, and this activity stays open.
                                        if (!userInfo.isOpenIdOnly) {
                                            Intent intent = new Intent(context, RemoveOpenIdAccActivity.class);
                                            intent.putExtra("com.valraren.gamesdk.user", userInfo);
                                            intent.putExtra("com.valraren.openid.acc.type", LoginProvider.GOOGLE);
                                            startActivity(intent);
                                            ((Activity) context).finish();
                                        } else {
                                            Intent intent = new Intent(context, CreateAccB4RemoveOpenIdAccActivity.class);
                                            intent.putExtra("com.valraren.gamesdk.user", userInfo);
                                            intent.putExtra("com.valraren.openid.acc.type", LoginProvider.GOOGLE);
                                            startActivity(intent);
                                        }
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });
                    } else {
                        // The bold ranges are fixed offsets into the formatted resource text,
                        // shifted by the account name's length. With a 10-character name they are
                        // 64 to 74, 98 to 111 and 115 to 131. The formatted message must be at
                        // least 121 plus that length characters long, or setSpan throws. Changing
                        // the resource text means updating these numbers.
                        String message = String.format(context.getString(R.string.warn_dialog_remove_openid_acc), userInfo.googleAccount);
                        Spannable span = new SpannableString(message);
                        span.setSpan(new StyleSpan(Typeface.BOLD), 64, 64 + userInfo.googleAccount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        span.setSpan(new StyleSpan(Typeface.BOLD), 88 + userInfo.googleAccount.length(), 101 + userInfo.googleAccount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        span.setSpan(new StyleSpan(Typeface.BOLD), 105 + userInfo.googleAccount.length(), 121 + userInfo.googleAccount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        DialogHelper.showMessageDialog(context, "Thông báo", span, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            }else {
                Toast.makeText(context, "Tài khoản đang bật chức năng khóa cập nhật thông tin", Toast.LENGTH_SHORT).show();
            }
        } else if (clickedId == R.id.edt_fb) {
            if(userInfo != null && !userInfo.isLocked) {
                if (iconId == R.drawable.ic_next) {
                    try {
                        // Any exception here or from performClick is swallowed, so a failure shows
                        // nothing to the user.
                        pendingFacebookToken = SdkHelper.getFacebookAppId(context);
                        // performClick starts the LoginButton's own login flow. Its result reaches
                        // the callback registered in onCreateView through onActivityResult.
                        facebookLoginButton.performClick();
                    } catch (Exception ex) {
                    }
                } else if (iconId == R.drawable.ic_close_x) {
                    if (userInfo.idNumber != null && !TextUtils.isEmpty(userInfo.idNumber)) {

                        DialogHelper.showConfirmDialog(context, R.string.confirm_remove_fb_acc, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Unlike the Google branch, the host activity is not
                                        // finished after opening the removal screen.
                                        if (!userInfo.isOpenIdOnly) {
                                            try {
                                                Intent intent = new Intent(context, RemoveOpenIdAccActivity.class);
                                                intent.putExtra("com.valraren.gamesdk.user", userInfo);
                                                intent.putExtra("com.valraren.openid.acc.type", LoginProvider.FACEBOOK);
                                                startActivity(intent);
                                            } catch (Exception ex) {
                                            }
                                        } else {
                                            Intent intent = new Intent(context, CreateAccB4RemoveOpenIdAccActivity.class);
                                            intent.putExtra("com.valraren.gamesdk.user", userInfo);
                                            intent.putExtra("com.valraren.openid.acc.type", LoginProvider.FACEBOOK);
                                            startActivity(intent);
                                        }
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });
                    } else {
                        String message = String.format(context.getString(R.string.warn_dialog_remove_openid_acc), userInfo.facebookAccount);
                        Spannable span = new SpannableString(message);
                        span.setSpan(new StyleSpan(Typeface.BOLD), 64, 64 + userInfo.facebookAccount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        span.setSpan(new StyleSpan(Typeface.BOLD), 88 + userInfo.facebookAccount.length(), 101 + userInfo.facebookAccount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        span.setSpan(new StyleSpan(Typeface.BOLD), 105 + userInfo.facebookAccount.length(), 121 + userInfo.facebookAccount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        DialogHelper.showMessageDialog(context, "Thông báo", span, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                } else {
                    String message = String.format(context.getString(R.string.warn_dialog_remove_openid_acc), userInfo.facebookAccount);
                    Spannable span = new SpannableString(message);
                    span.setSpan(new StyleSpan(Typeface.BOLD), 64, 64 + userInfo.facebookAccount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new StyleSpan(Typeface.BOLD), 88 + userInfo.facebookAccount.length(), 101 + userInfo.facebookAccount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new StyleSpan(Typeface.BOLD), 105 + userInfo.facebookAccount.length(), 121 + userInfo.facebookAccount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    DialogHelper.showMessageDialog(context, "Thông báo", span, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }else {
                Toast.makeText(context, "Tài khoản đang bật chức năng khóa cập nhật thông tin", Toast.LENGTH_SHORT).show();
            }
        } else if (clickedId == R.id.edt_id) {
            if(userInfo != null && !userInfo.isLocked) {
                // Adding or updating the id number needs a phone and at least one linked Facebook
                // or Google account. Otherwise a fixed explanation dialog is shown.
                if (userInfo != null && !TextUtils.isEmpty(userInfo.phone) && (!TextUtils.isEmpty(userInfo.facebookAccount) || !TextUtils.isEmpty(userInfo.googleAccount))) {
                    if (iconId == R.drawable.ic_next) {
                        Intent intent = new Intent(context, AddIDActivity.class);
                        // The extra tells AddIDActivity whether it is adding (next icon) or
                        // updating (pencil icon). Any other icon does nothing.
                        intent.putExtra("is_update_id", false);
                        context.startActivity(intent);
                    } else if (iconId == R.drawable.ic_pencil) {
                        Intent intent = new Intent(context, AddIDActivity.class);
                        intent.putExtra("is_update_id", true);
                        context.startActivity(intent);
                    }
                } else {
                    DialogHelper.showMessageDialog(context, "Thông báo", "Cập nhật số điện thoại và tài khoản kết nối trước khi cập nhật chứng minh thư/ hộ chiếu ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }else {
                Toast.makeText(context, "Tài khoản đang bật chức năng khóa cập nhật thông tin", Toast.LENGTH_SHORT).show();
            }
        } else if (clickedId == R.id.edt_security) {
            // Security needs only a phone, not an unlocked account, because it is the way to
            // change the lock. Without a phone, or before userInfo loads, the dialog_lock_acc
            // message is shown.
            if(userInfo != null && !TextUtils.isEmpty(userInfo.phone)) {
                // userInfoListener changes only this field's left drawable, never its action icon,
                // so this check depends on the icon the field starts with.
                if (iconId == R.drawable.ic_next) {
                    // A locked account must confirm before AdvanceSecurityActivity opens. An
                    // unlocked one opens it directly. Both paths pass isForeigner and the user.
                    if( userInfo != null && userInfo.isLocked){
                        DialogHelper.showConfirmDialog(context, "Cảnh báo", context.getString(R.string.confirm_unlock_acc), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent(context, AdvanceSecurityActivity.class);
                                        intent.putExtra("is_foreigner", userInfo.isForeigner);
                                        intent.putExtra("com.valraren.gamesdk.user", userInfo);
                                        context.startActivity(intent);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });
                    }else {
                        Intent intent = new Intent(context, AdvanceSecurityActivity.class);
                        intent.putExtra("is_foreigner", userInfo.isForeigner);
                        intent.putExtra("com.valraren.gamesdk.user", userInfo);
                        context.startActivity(intent);
                    }
                }
            }else {
                DialogHelper.showMessageDialog(context, "Thông báo", context.getString(R.string.dialog_lock_acc), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Handles the server's reply to linkFacebook. Success shows a toast and reloads the profile so
     * the Facebook field switches to its unlink icon.
     */
    private Response.Listener<JSONObject> facebookConnectListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
                // The Facebook session is cleared after every reply, success or not, so the next
                // link attempt starts with a fresh login.
                LoginManager.getInstance().logOut();
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("CONNECT_FB", "SUCCESS", "");
                        Toast.makeText(context, "Kết nối tài khoản Facebook thành công", Toast.LENGTH_LONG).show();
                        refreshUserInfo();
                    } else {
                        // getString throws when "message" is missing. The catch below only prints
                        // it, so the user then sees nothing.
                        String errorMesage = response.getString("message");
                        GoogleAnalyticHelper.trackEvent("CONNECT_FB", "ERROR", errorMesage);
                        MessageHelper.showMessage(context, errorMesage);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener facebookConnectErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
                // Only the Google Analytics event is recorded for this failure; no Firebase event
                // is sent.
                if (error != null && !TextUtils.isEmpty(error.getMessage()))
                    GoogleAnalyticHelper.trackEvent("CONNECT_FB", "CONNECTION_ERROR", error.getMessage());
                else
                    GoogleAnalyticHelper.trackEvent("CONNECT_FB", "CONNECTION_ERROR", "");
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Gets the Google userinfo reply and forwards the profile to linkGoogle, keeping the remove
     * flag for googleConnectListener.
     */
    private Response.Listener<JSONObject> googleLoginListener(final Boolean remove) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                // The dialog is closed before linkGoogle is sent, so the link request runs with no
                // progress shown. If GoogleAccountInfo.fromJson returns null, nothing more happens
                // and no message appears.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
                GoogleAccountInfo accountInfo = GoogleAccountInfo.fromJson(result);
                GoogleAnalyticHelper.trackEvent("CONNECT_GG", "START", "");
                if (accountInfo != null) {
                    requestManager.linkGoogle(tag, config.getAccessToken(), accountInfo.googleId, accountInfo.email, accountInfo.fullName, accountInfo.avatarUrl, remove, googleConnectListener(accountInfo.googleId, remove), googleConnectErrorListener());
                }
            }
        };
    }

    /**
     * A failed userinfo call is only tracked. The user sees no message here.
     */
    private Response.ErrorListener googleLoginErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (error != null && !TextUtils.isEmpty(error.getMessage()))
                    GoogleAnalyticHelper.trackEvent("LOGIN_GG_API", "CONNECTION_ERROR", error.getMessage());
                else
                    GoogleAnalyticHelper.trackEvent("LOGIN_GG_API", "CONNECTION_ERROR", "");
            }
        };
    }

    /**
     * The remove flag chooses the analytics event names and the toast text. Success reloads the
     * profile so the Google field's icon and text update.
     */
    private Response.Listener<JSONObject> googleConnectListener(final String gId, final Boolean remove) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        if(!remove){
                            GoogleAnalyticHelper.trackEvent("CONNECT_GG", "SUCCESS", "");
                            FirebaseHelper.selectContent("CONNECT_GG", "SUCCESS", "");
                            Toast.makeText(context, "Kết nối tài khoản Google thành công", Toast.LENGTH_LONG).show();
                        }else {
                            GoogleAnalyticHelper.trackEvent("REMOVE_GG", "SUCCESS", "");
                            FirebaseHelper.selectContent("REMOVE_GG", "SUCCESS", "");
                            Toast.makeText(context, "Hủy kết nối Google thành công", Toast.LENGTH_LONG).show();
                        }
                        refreshUserInfo();
                    } else {
                        // optString gives an empty string when "message" is missing, and that
                        // empty text is still shown.
                        String errorMesage = response.optString("message");
                        if(!remove){
                            GoogleAnalyticHelper.trackEvent("CONNECT_GG", "ERROR", errorMesage);
                            FirebaseHelper.selectContent("CONNECT_GG", "ERROR", errorMesage);
                        }else {
                            GoogleAnalyticHelper.trackEvent("REMOVE_GG", "ERROR", errorMesage);
                            FirebaseHelper.selectContent("REMOVE_GG", "ERROR", errorMesage);
                        }
                        MessageHelper.showMessage(context, errorMesage);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener googleConnectErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("CONNECT_GG", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("CONNECT_GG", "CONNECTION_ERROR", error.getMessage());
                }else {
                    GoogleAnalyticHelper.trackEvent("CONNECT_GG", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("CONNECT_GG", "CONNECTION_ERROR", "");
                }
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Reloads both the profile fields and the avatar, showing the progress dialog again.
     */
    private void refreshUserInfo(){
        loadAvatar();
    }

    // Called on the main thread when a content event is posted
    public void onEventMainThread(ModelWrappers.ContentWrapper contentWrapper) {
        // Lets another screen that posts a ContentWrapper make this profile reload, for example
        // after a change there.
        refreshUserInfo();
    }

    @Override
    public void onAttach(Activity activity) {
        // Registering here and unregistering in onDetach keep the subscription tied to the
        // attached period. EventBus throws if the same subscriber registers twice, so each attach
        // must be matched by a detach.
        super.onAttach(activity);
        // Subscribe to event
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        // Unregister from event
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    /**
     * Handles the AccountManager token result for the Google link flow. The removing flag is
     * passed through to googleLoginListener and then to linkGoogle, so one callback class
     * serves both linking and unlinking.
     */
    private class GoogleAuthCallback implements AccountManagerCallback<Bundle> {

        private Boolean removing;

        /**
         * The flag is fixed for the callback's lifetime and is passed on unchanged to
         * googleLoginListener.
         */
        private GoogleAuthCallback(Boolean removing) {
            this.removing = removing;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // AccountManager calls this only after the future is done, so getResult returns at
                // once. The later getResult returns the same bundle.
                Bundle bundle = future.getResult();
                // When the authenticator needs user consent, the bundle holds a KEY_INTENT instead
                // of a token. That screen is launched with request code 18. onActivityResult
                // closes the progress dialog on code 18, so the user picks the account again.
                Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);
                if (launch != null) {
                    startActivityForResult(launch, 18);
                } else {
                    Bundle result = future.getResult();
                    googleAuthToken = result.getString("authtoken");
                    // The token is appended directly to the string from SdkHelper, so that URL
                    // must end where the token belongs. The GET reply goes to googleLoginListener.
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, SdkHelper.getGoogleUserinfoUrl(context) + googleAuthToken,
                            null, googleLoginListener(removing), googleLoginErrorListener());
                    VolleySingleton.getRequestQueue().add(request);
                }
            } catch (OperationCanceledException e) {
                e.printStackTrace();
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (AuthenticatorException | IOException e) {
                e.printStackTrace();
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        }
    }

    /**
     * Only request code 108 is handled; any other code falls out of the switch with no effect. On
     * grant, this repeats the account picker from onActionIconClick for the Google field.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 108 is the one hasAccountsPermission uses.
        switch (requestCode) {
            case 108:
                // An empty grantResults array, which means the request was interrupted, is handled
                // the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, the same account picker as in onActionIconClick is shown, but
                    // getActivity() is passed to getAuthToken instead of the cast context.
                    GoogleAnalyticHelper.trackEvent("LOGIN_GG", "START", "");
                    final Account[] accounts = SdkHelper.getGoogleAccounts(accountManager);
                    String[] accountNames = SdkHelper.getAccountNames(accounts);

                    AlertDialog.Builder ggAccsDialog = new AlertDialog.Builder(context);
                    ggAccsDialog.setTitle(context.getString(R.string.title_gg_dialog));
                    ggAccsDialog.setItems(accountNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int pos) {
                            showProgress("", true);
                            Bundle options = new Bundle();
                            accountManager.getAuthToken(
                                    accounts[pos],
                                    "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
                                    options,
                                    getActivity(),
                                    new GoogleAuthCallback(false),
                                    new Handler());
                        }
                    });

                    ggAccsDialog.show();
                } else {
                    // On denial, a confirm dialog asks again. Its positive button re-checks
                    // through SdkHelper.hasAccountsPermission and shows the picker only if the
                    // permission is now present; otherwise nothing happens in this class. Negative
                    // or any other button shows a fixed toast.
                    DialogHelper.showConfirmDialog(getActivity(), "Thông báo", "Xin vui lòng cấp quyền cho ứng dụng", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    if (SdkHelper.hasAccountsPermission(getActivity())) {
                                        GoogleAnalyticHelper.trackEvent("LOGIN_GG", "START", "");
                                        final Account[] accounts = SdkHelper.getGoogleAccounts(accountManager);
                                        String[] accountNames = SdkHelper.getAccountNames(accounts);

                                        AlertDialog.Builder ggAccsDialog = new AlertDialog.Builder(context);
                                        ggAccsDialog.setTitle(context.getString(R.string.title_gg_dialog));
                                        ggAccsDialog.setItems(accountNames, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int pos) {
                                                showProgress("", true);
                                                Bundle options = new Bundle();
                                                accountManager.getAuthToken(
                                                        accounts[pos],
                                                        "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
                                                        options,
                                                        (Activity) context,
                                                        new GoogleAuthCallback(false),
                                                        new Handler());
                                            }
                                        });

                                        ggAccsDialog.show();
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    dialog.dismiss();
                                    Toast.makeText(context, "Không thể đăng nhập khi không được cấp quyền", Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    });
                }
                // Ends the method after code 108. Any other code never enters the switch body.
                return;
        }
    }

    /**
     * Returns true only when GET_ACCOUNTS is already granted. Otherwise it starts the request and
     * returns false, and the flow resumes in onRequestPermissionsResult. The fragment's own
     * requestPermissions is used so the result comes back to this fragment rather than to the
     * activity.
     */
    public boolean hasAccountsPermission(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            // The result arrives in onRequestPermissionsResult
            requestPermissions(accountsPermissions, 108);
        } else {
            return true;
        }

        return false;
    }
}
