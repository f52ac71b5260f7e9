/*
 * Lets a player top up with a prepaid card: choose a card type from a list the server sends, enter
 * the card's code and serial, and submit a charge. onCreateView binds the views and listeners.
 * setupScreen builds the form validator, sends the card-list and top-up-policy requests, and reads
 * the currency icon from the fragment arguments. The responses fill the spinner and the policy
 * panel, and choosing a card draws its denomination rows into a panel that can be expanded or
 * collapsed. Pay validates both fields and sends the charge; on success a local broadcast carries
 * the result and the host activity is closed. All three responses share one progress dialog, and
 * all treat error_code -2 by opening the login screen.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapter.CardSpinnerAdapter;
import com.valraren.gamesdk.core.SdkConfig;
import com.valraren.gamesdk.helper.AnalyticsHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.helper.VolleySingleton;
import com.valraren.gamesdk.models.CardAmountItem;
import com.valraren.gamesdk.models.CardItem;
import com.valraren.gamesdk.models.NewsItem;
import com.valraren.gamesdk.models.PaymentInfo;
import com.valraren.gamesdk.models.ProductItem;
import com.valraren.gamesdk.models.ScoinTransResult;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.rule.EmptyRule;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ExpandAnimation;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;
import com.valraren.gamesdk.widgets.ScoinTextView;
import com.valraren.gamesdk.widgets.TExpandableTextView;
import com.valraren.gamesdk.widgets.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPaymentFragment extends BaseFragment implements View.OnClickListener {

    private ScoinEditText cardCodeInput;
    private ScoinEditText cardSerialInput;
    private ScoinButton payButton;
    private ImageButton backButton, closeButton;
    private Spinner cardSpinner;
    /**
     * Holds the parsed card types with a placeholder CardItem of type -1 appended last; it stays
     * null until a successful card-list response.
     */
    private List<CardItem> cardList;
    private CardSpinnerAdapter cardAdapter;
    /**
     * Set only by readArguments, so it stays null until trackScreen has run.
     */
    private Bundle arguments;
    private ValidatorGroup formValidator;
    private LinearLayout cardInfoContainer, policyInfoContainer;
    private RelativeLayout showDetailsLayout;
    private ScoinTextView showDetailsButton, noticeText;

    private ArrayList<ProductItem> cardInfoList = new ArrayList<>();
    private LayoutInflater layoutInflater;

    /**
     * Sent with every charge request; it stays an empty string unless readArguments found the
     * partner key, which happens only through trackScreen.
     */
    private String partnerInfo = "";
    private String paymentNotice = "";
    /**
     * Describes how in-game currency is drawn in showCardInfo: currencyType "STRING" means
     * currencyValue is shown as text, and any other type means currencyValue is an image URL.
     */
    private PaymentInfo icon;

    /**
     * Replaced by each successful policy response; views are built from it once and the list is
     * not read again later.
     */
    private List<NewsItem> policyList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up from rootView and not from the activity, so each ID must exist
        // in fragment_card_payment.
        rootView = inflater.inflate(R.layout.fragment_card_payment, container, false);
        cardCodeInput = (ScoinEditText)rootView.findViewById(R.id.edt_card_code);
        cardSerialInput = (ScoinEditText)rootView.findViewById(R.id.edt_card_serial);
        cardSpinner = (Spinner)rootView.findViewById(R.id.spn_card);
        payButton = (ScoinButton)rootView.findViewById(R.id.btn_pay);
        backButton = (ImageButton)rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton)rootView.findViewById(R.id.btn_close);
        cardInfoContainer = (LinearLayout)rootView.findViewById(R.id.card_info_container);
        showDetailsButton = (ScoinTextView)rootView.findViewById(R.id.btn_show_details);
        noticeText = (ScoinTextView)rootView.findViewById(R.id.tv_notice);
        policyInfoContainer = (LinearLayout)rootView.findViewById(R.id.policy_info_container);
        showDetailsLayout = (RelativeLayout)rootView.findViewById(R.id.rl_show_details);

        cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    CardItem selectedCard = cardAdapter.getCard(position);
                    // Type -1 marks the placeholder appended in cardListListener; selecting it
                    // leaves the previously drawn card info in place instead of clearing it.
                    if (selectedCard.cardType != -1) {
                        showCardInfo(selectedCard);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        payButton.setOnClickListener(this);

        showDetailsButton.setOnClickListener(this);
        // The panel starts with the closed arrow; onAnimationEnd in onClick swaps it to match the
        // panel's visibility after each toggle.
        showDetailsButton.setActionIconId(R.drawable.ic_arrow_close_blue);
        showDetailsButton.setListener(new ViewClickListener() {
            @Override
            public void onActionIconClick(View v) {
                // Forwards a tap on the arrow icon to the view's normal click, so it reaches
                // onClick with btn_show_details, the same as tapping the text.
                v.performClick();
            }
        });

        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // Kept so that showCardInfo can inflate one row per denomination long after onCreateView
        // has returned.
        layoutInflater = inflater;

        return rootView;
    }

    @Override
    protected void trackScreen() {
        // readArguments runs only from here, so partnerInfo is filled from the arguments only when
        // the screen is tracked.
        readArguments();
        AnalyticsHelper.sendScreenView("PAYMENT_CARD", this.getActivity());
    }

    private void readArguments() {
        if (getArguments() != null) {
            arguments = getArguments();
            // If the key is absent, partnerInfo keeps its empty default rather than becoming null.
            if (arguments.containsKey("com.valraren.gamesdk.partner.info")) {
                partnerInfo = arguments.getString("com.valraren.gamesdk.partner.info");
            }
        }
    }

    private void showCardInfo(CardItem cardInfo) {
        if (cardInfo != null) {
            // Clearing first stops rows from stacking up when the player picks cards one after
            // another, and it also detaches noticeText if an earlier selection added it to this
            // container.
            cardInfoContainer.removeAllViews();
            showDetailsLayout.setVisibility(View.VISIBLE);
            // Each CardAmountItem becomes one row, so a card with three amounts gives three rows,
            // plus the notice line when one is set.
            List<CardAmountItem> productList = cardInfo.amounts;

            if (!TextUtils.isEmpty(cardInfo.notice)) {
                noticeText.setText(cardInfo.notice);
                noticeText.setVisibility(View.VISIBLE);
                // noticeText is the view found in the layout, not a new one, so it is moved into
                // the container above the amount rows.
                cardInfoContainer.addView(noticeText);
            } else {
                noticeText.setVisibility(View.GONE);
            }

            for (CardAmountItem product : productList) {
                // Each row is inflated fresh, so the strike-through flag set below cannot carry
                // over from one card's rows to another's.
                View itemView = layoutInflater.inflate(R.layout.list_card_info_item, null);
                itemView.setPadding(0, 10, 0, 0);

                ScoinTextView txtAmount = (ScoinTextView) itemView.findViewById(R.id.txt_amount);
                NetworkImageView imgIconGame = (NetworkImageView) itemView.findViewById(R.id.img_virtual_currency_icon);
                ScoinTextView txtCoinSend = (ScoinTextView) itemView.findViewById(R.id.txt_ingame_amount);
                ScoinTextView txtCoinSale = (ScoinTextView) itemView.findViewById(R.id.tv_promotion);
                ScoinTextView txtScoin = (ScoinTextView) itemView.findViewById(R.id.tv_currency);

                // The face value is formatted by SdkHelper and then put into send_format together
                // with the currency suffix as the second argument.
                txtAmount.setText(String.format(getResources().getString(R.string.send_format), SdkHelper.formatNumberGerman(product.amount), "đ"));

                if (TextUtils.equals(icon.currencyType, "STRING")) { // game muốn hiện text
                    txtCoinSend.setVisibility(View.VISIBLE);
                    imgIconGame.setVisibility(View.GONE);
                    txtCoinSend.setText(""+ SdkHelper.formatNumberGerman(product.ingameAmount)); // game muốn hiện text
                    if (product.promotionAmount > 0) {
                        txtCoinSale.setText(""+ SdkHelper.formatNumberGerman(product.promotionAmount)); // số coin khuyến mại
                        txtCoinSale.setVisibility(View.VISIBLE);
                        // gạch giá gốc
                        txtCoinSend.setPaintFlags(txtCoinSend.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    txtScoin.setText("" + icon.currencyValue); // Icon coin
                } else { // icon
                    txtCoinSend.setVisibility(View.GONE);
                    imgIconGame.setVisibility(View.VISIBLE);
                    imgIconGame.setImageUrl(icon.currencyValue, VolleySingleton.getImageLoader());
                    // Unlike the text branch, the amount here is not grouped, only prefixed, so an
                    // ingameAmount of 500 becomes "+500".
                    txtCoinSend.setText("+" + String.valueOf(product.ingameAmount)); // ingame_amount
                    if (product.promotionAmount > 0) {
                        txtCoinSale.setText(""+ SdkHelper.formatNumberGerman(product.promotionAmount)); // số coin khuyến mại
                        txtCoinSale.setVisibility(View.VISIBLE);
                        // gạch giá gốc
                        txtCoinSend.setPaintFlags(txtCoinSend.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                }

                cardInfoContainer.addView(itemView);
            }

        }
    }

    @Override
    protected void setupScreen() {
        // Built here and not in onCreateView; the pay branch in onClick calls isValid on it, so
        // setupScreen must run before the pay button can be used.
        formValidator = new ValidatorGroup();
        TextViewValidator cardCodeValidator = new TextViewValidator(cardCodeInput);
        // Both fields get only an EmptyRule, so any non-empty code and serial pass; the server has
        // to judge whether they are real.
        cardCodeValidator.addRule(new EmptyRule(context));
        TextViewValidator cardSerialValidator = new TextViewValidator(cardSerialInput);
        cardSerialValidator.addRule(new EmptyRule(context));
        formValidator.addValidator(cardCodeValidator);
        formValidator.addValidator(cardSerialValidator);

        // The two requests are sent one after the other without waiting, and either response may
        // arrive first and close the shared progress dialog.
        requestCardList();
        loadPolicy();

        try {
            final Bundle bundle = getArguments();
            // Everything in this block depends on getArguments(). If the bundle is missing, the
            // exception is swallowed and icon stays null. In that case the branch on icon.currencyType
            // in showCardInfo fails for every card, and that failure is swallowed by the selection
            // listener.
            icon = bundle.getParcelable("icon");
            if (bundle.containsKey("com.valraren.gamesdk.payment.notice")) {
                paymentNotice = bundle.getString("com.valraren.gamesdk.payment.notice");
            }
            // The notice and card list read here are only stored in fields; showCardInfo draws
            // from the spinner's CardItem and not from these.
            cardInfoList = bundle.getParcelableArrayList("com.valraren.gamesdk.payment.card");
        } catch (Exception e) {
        }
    }

    private void requestCardList() {
        // The progress dialog stays up until a card-list or policy response, or an error from
        // either, dismisses it.
        showProgress("", false);
        requestManager.getCardList(tag, config.getAccessToken(), cardListListener(), cardListErrorListener());
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_pay) {
            if (formValidator.isValid()) {
                showProgress("", false);
                // The selected CardItem supplies the card type as a decimal string, so a card of
                // type 3 is sent as "3".
                CardItem card = (CardItem)cardSpinner.getSelectedItem();
                // The request takes the serial before the code, the reverse of the field order
                // above; swapping the two would send each value in the other's place.
                requestManager.chargeCard(tag, config.getAccessToken(), partnerInfo, String.valueOf(card.cardType), cardSerialInput.getText().toString(),
                        cardCodeInput.getText().toString(), paymentListener(), paymentErrorListener());
                AnalyticsHelper.sendEvent("PAYMENT_CARD", "START", "");
            }
        } else if (viewId == R.id.btn_back) {
            // Returns to the previous fragment in the host activity, while close below ends the
            // whole activity.
            getFragmentManager().popBackStack();
        } else if (viewId == R.id.btn_close) {
            getActivity().finish();
        } else if (viewId == R.id.btn_show_details) {
            // ExpandAnimation toggles the container, so the same button both opens and closes the
            // panel.
            ExpandAnimation expandAnimation = new ExpandAnimation(cardInfoContainer, 300, new ExpandAnimation.AnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    // swap the arrow icon to match the expanded state
                    if(cardInfoContainer.getVisibility() == View.VISIBLE) {
                        // Visible after the animation means the panel was expanded, so the open
                        // arrow is shown; GONE shows the closed arrow again.
                        showDetailsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info, 0, R.drawable.ic_arrow_open_blue, 0);
                    }else if(cardInfoContainer.getVisibility() == View.GONE) {
                        showDetailsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info, 0, R.drawable.ic_arrow_close_blue, 0);
                    }
                }
            });
            cardInfoContainer.startAnimation(expandAnimation);
        }
    }

    private Response.Listener<JSONObject> cardListListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                // The cast requires context to be an Activity; the isFinishing check avoids
                // dismissing a dialog on an activity that is being torn down.
                if(!((Activity)context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    boolean status =  response.getBoolean("status");
                    int errorCode =  response.getInt("error_code");
                    // Success needs both a true status and error_code 0; a missing key throws
                    // JSONException, which is caught below and leaves the spinner empty.
                    if (status && errorCode == 0) {
                        AnalyticsHelper.sendEvent("GET_CARD_LIST", "SUCCESS", "");
                        cardList = CardItem.parseCards(response);
                        // An empty or null list leaves both inputs as they were and adds no
                        // placeholder.
                        if(cardList != null && cardList.size() > 0) {
                            // The placeholder goes at the end, and the selection listener ignores
                            // it by its type of -1.
                            cardList.add(new CardItem(-1, "Chọn loại thẻ"));
                            cardAdapter = new CardSpinnerAdapter(context, R.layout.card_item, cardList);
                            cardAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                            cardSpinner.setAdapter(cardAdapter);
                            cardSpinner.setSelection(cardList.size());

                            // The inputs become focusable here, once there are card types to pick
                            // from.
                            cardSerialInput.setFocusableInTouchMode(true);
                            cardSerialInput.setFocusable(true);

                            cardCodeInput.setFocusableInTouchMode(true);
                            cardCodeInput.setFocusable(true);
                        }

                    } else {
                        // Error code -2 leads to the login screen instead of a message, and the
                        // progress dialog has already been dismissed above.
                        if (errorCode == -2) {
                            try {
                                String rawJsonStr = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
                                // This local config is parsed from the encrypted config.sdk file
                                // and hides the fragment's own config field within this block.
                                SdkConfig config = SdkConfig.fromJson(new JSONObject(rawJsonStr));
                                Intent authenIntent = new Intent(context, AuthenActivity.class);
                                Bundle bundles = new Bundle();
                                // The cast needs getLoginMethods to return an ArrayList; if it
                                // does not, the ClassCastException falls into the catch below and
                                // no login screen opens.
                                bundles.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                                authenIntent.putExtras(bundles);
                                context.startActivity(authenIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // getString throws when the server sends no message, which ends in the
                            // outer JSONException handler with nothing shown to the player.
                            String message = response.getString("message");
                            AnalyticsHelper.sendEvent("GET_CARD_LIST", "ERROR", message);
                            MessageHelper.showMessage(context, message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener cardListErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!((Activity)context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only analytics gets the Volley error text; the player always sees the same
                // maintenance message, whatever the cause.
                if(error != null && !TextUtils.isEmpty(error.getMessage())) {
                    AnalyticsHelper.sendEvent("GET_CARD_LIST", "CONNECTION_ERROR", error.getMessage());
                } else {
                    AnalyticsHelper.sendEvent("GET_CARD_LIST", "CONNECTION_ERROR", "");
                }
                String message = context.getString(R.string.maintain_error_message);
                MessageHelper.showMessage(context, message);
            }
        };
    }

    private Response.Listener<JSONObject> paymentListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                if(!((Activity)context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    boolean status =  response.getBoolean("status");
                    int errorCode =  response.getInt("error_code");
                    if (status && errorCode == 0) {
                        AnalyticsHelper.sendEvent("PAYMENT_CARD", "SUCCESS", "");

                        // If deserialize returns null, no dialog or broadcast happens, and the
                        // player is left on this screen with the progress dialog already closed.
                        final ScoinTransResult transResult = ScoinTransResult.deserialize(response);

                        if(transResult!=null) {
                            // purchase event
                            AnalyticsHelper.logPurchaseEvent(String.valueOf(transResult.amount), "CARD", transResult.amount);

                            // The success dialog shows the server's message, or the amount and
                            // transaction id when the server sends none.
                            String message = !TextUtils.isEmpty(response.optString("message")) ? response.getString("message")
                                    : String.format(context.getString(R.string.pay_success), String.valueOf(transResult.amount), transResult.transId, "");
                            // With a server message absent, the fallback from pay_success is used
                            // instead, so this check only skips the dialog when both end up empty.
                            if (!TextUtils.isEmpty(message)) {
                                DialogHelper.showMessageDialog(context, context.getResources().getString(R.string.congrats), message,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // The broadcast goes out only once the player taps
                                                // the dialog button, so listeners in the same app
                                                // learn of the purchase at that point.
                                                Intent broadcastIntent = new Intent("com.scoin.payment.success");
                                                Bundle bundle = new Bundle();
                                                bundle.putParcelable("com.valraren.gamesdk.trans.result", transResult);
                                                broadcastIntent.putExtras(bundle);
                                                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

                                                // The activity is finished after the broadcast is
                                                // sent, so the player leaves the payment flow only
                                                // once the result has been delivered.
                                                getActivity().finish();
                                            }
                                        });
                            }
                        }
                    } else {
                        // Same login redirect as for the card list: a -2 here means the charge was
                        // not processed and the player must sign in again.
                        if (errorCode == -2) {
                            try {
                                String rawJsonStr = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
                                SdkConfig config = SdkConfig.fromJson(new JSONObject(rawJsonStr));
                                Intent authenIntent = new Intent(context, AuthenActivity.class);
                                Bundle bundles = new Bundle();
                                bundles.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                                authenIntent.putExtras(bundles);
                                context.startActivity(authenIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Only failures reported by the server reach this branch; network
                            // failures are handled in paymentErrorListener.
                            String message = response.getString("message");
                            AnalyticsHelper.sendEvent("PAYMENT_CARD", "ERROR", message);
                            MessageHelper.showMessage(context, message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener paymentErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!((Activity)context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if(error != null && !TextUtils.isEmpty(error.getMessage())) {
                    AnalyticsHelper.sendEvent("PAYMENT_CARD", "CONNECTION_ERROR", error.getMessage());
                } else {
                    AnalyticsHelper.sendEvent("PAYMENT_CARD", "CONNECTION_ERROR", "");
                }
                // Any network failure during a charge shows the same maintenance message, without
                // saying whether the card was charged.
                String message = context.getString(R.string.maintain_error_message);
                MessageHelper.showMessage(context, message);
            }
        };
    }

    private void loadPolicy() {
        // Unlike requestCardList, this request is skipped when requestManager is null, and in that
        // case the policy panel stays hidden.
        if(requestManager!=null) {
            // The fixed "card" type asks only for the policies of card top-ups.
            requestManager.getTopupPolicy(tag, "card", policyListener(), policyErrorListener());
        }
    }

    private Response.Listener<JSONObject> policyListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                // This also closes the progress dialog that requestCardList opened, even when the
                // card list has not come back yet.
                if(!((Activity)context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    boolean status =  response.getBoolean("status");
                    int errorCode =  response.getInt("error_code");
                    if (status && errorCode == 0) {
                        AnalyticsHelper.sendEvent("TOPUP_POLICY", "SUCCESS", "");
                        // A successful response adds new views without clearing
                        // policyInfoContainer first, so a repeat response would append a second
                        // set.
                        policyList = NewsItem.parseNewsList(response);
                        if(policyList != null && policyList.size() > 0) {
                            for(NewsItem policy : policyList) {
                                TExpandableTextView policyView = new TExpandableTextView(context);
                                // Entries missing a title or content are skipped, but the
                                // container is still made visible when the list has at least one
                                // entry.
                                if(!TextUtils.isEmpty(policy.title) && !TextUtils.isEmpty(policy.content)) {
                                    policyView.setContentText(policy.title, policy.content);
                                    policyInfoContainer.addView(policyView);
                                }
                            }
                            policyInfoContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Error code -2 takes the same login path as the other two responses, so a
                        // session problem on any request opens the login screen.
                        if (errorCode == -2) {
                            try {
                                String rawJsonStr = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
                                SdkConfig config = SdkConfig.fromJson(new JSONObject(rawJsonStr));
                                Intent authenIntent = new Intent(context, AuthenActivity.class);
                                Bundle bundles = new Bundle();
                                bundles.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                                authenIntent.putExtras(bundles);
                                context.startActivity(authenIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A server error for the policies is shown to the player the same way
                            // as a card-list or payment error.
                            String message = response.getString("message");
                            AnalyticsHelper.sendEvent("TOPUP_POLICY", "ERROR", message);
                            MessageHelper.showMessage(context, message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener policyErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!((Activity)context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if(error != null && !TextUtils.isEmpty(error.getMessage())) {
                    AnalyticsHelper.sendEvent("TOPUP_POLICY", "CONNECTION_ERROR", error.getMessage());
                } else {
                    AnalyticsHelper.sendEvent("TOPUP_POLICY", "CONNECTION_ERROR", "");
                }
                // A failed policy request shows the maintenance message even though the card form
                // can still work without the policies.
                String message = context.getString(R.string.maintain_error_message);
                MessageHelper.showMessage(context, message);
            }
        };
    }
}
