/*
 * Shows a support-request form where the user picks an issue type, enters a title and body,
 * optionally attaches one image, and posts it through requestManager.submitIssue. onCreateView
 * builds the views and spinner data, setupScreen creates the validator group that onClick later
 * checks, and the picker result arrives in onActivityResult, which stores the image Uri and shows
 * a preview. The image is compressed and Base64-encoded only when Submit is pressed. The success
 * and error listeners both close the progress dialog; success also posts an EventBus event and
 * finishes the activity.
 */
package com.valraren.gamesdk.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapter.EntityCardSpinnerAdapter;
import com.valraren.gamesdk.adapter.SelectedPhotoAdapter;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.models.IssueType;
import com.valraren.gamesdk.models.ModelWrappers;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.rule.EmptyRule;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IssueComposeFragment extends BaseFragment implements View.OnClickListener {
    private LinearLayoutManager layoutManager;
    /**
     * Request codes tell onActivityResult which picker produced the result: 101 for the pre-KitKat
     * chooser, 102 for the document picker.
     */
    private static int REQUEST_GET_CONTENT = 101;
    private static int REQUEST_OPEN_DOCUMENT = 102;
    private ScoinEditText issueTitleInput;
    private ScoinEditText issueContentInput;
    private ScoinButton submitButton;
    private ScoinButton cancelButton;
    private Spinner issueTypeSpinner;    private ImageButton addImageButton;
    private RecyclerView imageList;
    private ImageButton backButton;
    private ValidatorGroup formValidator;
    /**
     * Private and never reassigned in this class, so every submission sends empty strings for role
     * and server.
     */
    private String roleName = "";
    private String serverName = "";
    private List<IssueType> issueTypes = new ArrayList<>();
    private EntityCardSpinnerAdapter issueTypeAdapter;
    /**
     * Uri of the chosen image; null means no attachment, and onPhotoRemoved resets it to null.
     */
    private Uri imageUri;
    private SelectedPhotoAdapter imagePreviewAdapter;
    /**
     * Holds the last encoded image. It is set only in onClick and cleared to "" only in
     * onPhotoRemoved.
     */
    private String imageBase64 = "";
    /**
     * Holds at most one preview bitmap, because onActivityResult clears the list before adding.
     */
    private List<Bitmap> imageBitmaps = new ArrayList<>();

    private final String logTag = getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_compose_support, container, false);
        issueTitleInput = (ScoinEditText) rootView.findViewById(R.id.edt_issue_title);
        issueContentInput = (ScoinEditText) rootView.findViewById(R.id.edt_issue_content);
        issueTypeSpinner = (Spinner) rootView.findViewById(R.id.spn_issue_type);
        imageList = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Built here but attached to imageList only once a preview bitmap exists.
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        submitButton = (ScoinButton) rootView.findViewById(R.id.btn_submit);
        cancelButton = (ScoinButton)rootView.findViewById(R.id.btn_cancel);
        addImageButton = (ImageButton) rootView.findViewById(R.id.btn_add_image);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        addImageButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        rootView.findViewById(R.id.btn_close).setOnClickListener(this);
        // The first value of each entry is the code sent to the server; the second is the label
        // shown in the spinner.
        issueTypes.add(new IssueType("GAME", "Báo lỗi game"));
        issueTypes.add(new IssueType("PAYMENTCARD", "Nạp thẻ cào điện thoại"));
        issueTypes.add(new IssueType("PAYMENTSMS", "Thanh toán SMS"));
        issueTypes.add(new IssueType("PAYMENTBANK", "Thanh toán ngân hàng"));
        issueTypes.add(new IssueType("PAYMENTSCOIN", "Thanh toán Scoin"));
        issueTypes.add(new IssueType("PAYMENTGOOGLEPLAY", "Thanh toán Google Play"));
        issueTypes.add(new IssueType("ACCOUNT", "Khóa - Mở khóa tài khoản"));
        // placeholder: the adapter hides the last entry and shows it as the initial selection
        issueTypes.add(new IssueType("", "Chọn loại vấn đề"));
        issueTypeAdapter = new EntityCardSpinnerAdapter(context, R.layout.card_item, issueTypes);
        issueTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        issueTypeSpinner.setAdapter(issueTypeAdapter);
        // Index equal to the list size maps to the hidden placeholder in EntityCardSpinnerAdapter.
        issueTypeSpinner.setSelection(issueTypes.size());
        return rootView;
    }

    @Override
    protected void trackScreen() {
        GoogleAnalyticHelper.trackScreen("COMPOSE_ISSUE");
        FirebaseHelper.trackScreen(getActivity(), "COMPOSE_ISSUE");
    }

    @Override
    protected void setupScreen() {
        // onClick dereferences formValidator, so this must run before any Submit tap, since it is
        // the only place the validator group is created.
        formValidator = new ValidatorGroup();
        TextViewValidator titleValidator = new TextViewValidator(issueTitleInput);
        titleValidator.addRule(new EmptyRule(context));
        TextViewValidator contentValidator = new TextViewValidator(issueContentInput);
        contentValidator.addRule(new EmptyRule(context));
        formValidator.addValidator(titleValidator);
        formValidator.addValidator(contentValidator);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_submit) {
            // Only the title and content are checked for emptiness; the spinner choice is not
            // validated.
            if (formValidator.isValid()) {
                GoogleAnalyticHelper.trackEvent("SUBMIT_ISSUE", "START", "");
                FirebaseHelper.selectContent("SUBMIT_ISSUE", "START", "");
                // The dialog opened here is closed by whichever listener Volley calls back.
                showProgress("", true);
                try {
                    // Encoding is deferred to submit time, so a removed image, whose Uri is null,
                    // is never encoded. The image is scaled to fit within 512x512 before
                    // compression.
                    if (imageUri != null) {
                        byte[] bytes = SdkHelper.compressImageToBytes(context, imageUri, 512, 512);
                        // NO_WRAP keeps the payload on one line with no inserted newlines.
                        imageBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // If the placeholder entry is still selected, its code "" is what gets submitted.
                IssueType issueType = (IssueType) issueTypeSpinner.getSelectedItem();
                // Title and content are trimmed, so text made only of spaces still passed the
                // empty check but is sent as an empty string.
                requestManager.submitIssue(logTag, issueType.code, roleName, serverName, config.getAccessToken(), issueTitleInput.getText().toString().trim(), issueContentInput.getText().toString().trim()
                        , imageBase64, "1", createSubmitListener(), createErrorListener());
            }
        } else if (id == R.id.btn_add_image) {
            openImagePicker();
        } else if (id == R.id.btn_back) {
            // Back, close and cancel all finish the host activity without submitting.
            getActivity().finish();
        } else if (id == R.id.btn_close) {
            getActivity().finish();
        } else if (id == R.id.btn_cancel) {
            getActivity().finish();
        }
    }


    /**
     * A new listener pair is built for each submit, so each request gets its own callbacks.
     */
    private Response.Listener<JSONObject> createSubmitListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleSubmitResponse(response);
            }

            private void handleSubmitResponse(JSONObject response) {
                logHelper.debug(logTag, response.toString());
                // Dismissing is skipped when the dialog is absent or hidden, or the activity is
                // finishing, because dismissing a dialog whose window is being torn down can
                // throw.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // Any positive Status counts as success; 0 or a negative value takes the error
                    // branch. For example, 1 closes the screen, and -1 shows the retry toast.
                    int status = response.getInt("Status");
                    if (status > 0) {
                        GoogleAnalyticHelper.trackEvent("SUBMIT_ISSUE", "SUCCESS", "");
                        FirebaseHelper.selectContent("SUBMIT_ISSUE", "SUCCESS", "");
                        Toast.makeText(context, "Gửi yêu cầu thành công !", Toast.LENGTH_LONG).show();
                        // Posts a TitleWrapper with an empty title to any EventBus subscribers
                        // before closing the activity.
                        EventBus.getDefault().post(new ModelWrappers.TitleWrapper(""));
                        ((Activity)context).finish();
                    } else {
                        GoogleAnalyticHelper.trackEvent("SUBMIT_ISSUE", "ERROR", "");
                        FirebaseHelper.selectContent("SUBMIT_ISSUE", "ERROR", "");
                        Toast.makeText(context, "Có lỗi xảy ra. Vui lòng thử lại !", Toast.LENGTH_LONG).show();
                    }
                }
                catch(Exception ex) {}
            }
        };
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The Volley message is used as the analytics label when present. Unlike the
                // submit listener, only Google Analytics records this outcome.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("SUBMIT_ISSUE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("SUBMIT_ISSUE", "CONNECTION_ERROR", "");
                }
                // The same message is shown for every network or server error, whatever its cause.
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    private void openImagePicker() {
        // Below KitKat a chooser with ACTION_GET_CONTENT is used; from KitKat on,
        // ACTION_OPEN_DOCUMENT allows taking a persistable permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            getActivity().startActivityForResult(Intent.createChooser(intent, "Select Source"),
                    REQUEST_GET_CONTENT);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            getActivity().startActivityForResult(intent, REQUEST_OPEN_DOCUMENT);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result leaves the current image and preview untouched.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_GET_CONTENT) {
            // This path only records the Uri; no preview is built and the add button stays
            // visible.
            imageUri = data.getData();
        } else if (requestCode == REQUEST_OPEN_DOCUMENT) {
            imageUri = data.getData();
            // Only the grant bits the picker actually set are kept. For example, flags carrying
            // just FLAG_GRANT_READ_URI_PERMISSION yield a read-only request, so the call never
            // asks for more than was granted.
            final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Keeping the grant lets onClick still read the Uri at submit time, after this
            // callback has returned.
            context.getContentResolver().takePersistableUriPermission(imageUri, takeFlags);
            // create preview bitmap
            try {
                // The preview is a small 100x100-bounded bitmap, separate from the 512x512 image
                // encoded for upload.
                Bitmap bitmap = SdkHelper.loadScaledBitmap(context, imageUri, 100, 100);

                if (bitmap != null) {
                    imageBitmaps.clear();
                    imageBitmaps.add(bitmap);
                    // Hiding the add button limits the form to one image until onPhotoRemoved
                    // shows it again.
                    addImageButton.setVisibility(View.INVISIBLE);
                    // A fresh adapter is made for each pick, bound to the single-element bitmap
                    // list.
                    imagePreviewAdapter = new SelectedPhotoAdapter(imageBitmaps, context, new SelectedPhotoAdapter.OnPhotoChangeListener() {
                        @Override
                        public void onPhotoRemoved() {
                            // Clearing both the Uri and the encoded string makes the next submit
                            // send an empty image.
                            imageUri = null;
                            imageBase64 = "";
                            addImageButton.setVisibility(View.VISIBLE);
                        }
                    });
                    imageList.setAdapter(imagePreviewAdapter);
                    imageList.setHasFixedSize(true);
                    imageList.setVisibility(View.VISIBLE);
                    imageList.setLayoutManager(layoutManager);
                    imageList.setItemAnimator(new DefaultItemAnimator());
                } else {
                    // imageUri was already set above, so a failed preview still leaves that image
                    // to be encoded on submit.
                    Toast.makeText(context, "Có lỗi xảy ra. Vui lòng thử lại sau !", Toast.LENGTH_LONG).show();
                }
            } catch (IOException e) {
             e.printStackTrace();
            }
        }
    }
}
