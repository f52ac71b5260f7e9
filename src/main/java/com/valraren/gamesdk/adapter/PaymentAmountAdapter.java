/*
 * Builds one row per UserSession for a list of payment amounts. The string from getEmail() chooses
 * the left text and its icon, and the gained amount comes from getToken(). Every row shows the
 * in-game currency the same way, from the single PaymentInfo given to the constructor, either as
 * coloured text or as an image loaded through Volley. Rows are recycled through a holder kept in
 * the view's tag, so the four child views are found only once per inflated row.
 */
package com.valraren.gamesdk.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.helper.VolleySingleton;
import com.valraren.gamesdk.models.PaymentInfo;
import com.valraren.gamesdk.models.UserSession;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.widgets.ScoinTextView;

import java.util.List;

public class PaymentAmountAdapter extends BaseAdapter {

    /**
     * Shared by every row: currencyType picks text or image, and currencyValue holds the text or
     * the image URL.
     */
    private PaymentInfo currencyInfo;
    private Context context;
    private List<UserSession> items;
    private LayoutInflater inflater;

    private Resources resources;

    /**
     * Holds the row's four child views so that getView finds them only once, when the row is first
     * inflated.
     */
    private static class AmountViewHolder {
        ScoinTextView amountText;
        ScoinTextView virtualAmountText;
        NetworkImageView virtualCurrencyIcon;
        ScoinTextView ingameCurrencyText;
    }

    public PaymentAmountAdapter(PaymentInfo currencyInfo, Context context, List<UserSession> items) {
        this.currencyInfo = currencyInfo;
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resources = context.getResources();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AmountViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.payment_amount_item, parent, false);
            holder = new AmountViewHolder();
            holder.amountText = (ScoinTextView) convertView.findViewById(R.id.txt_amount);
            holder.virtualAmountText = (ScoinTextView) convertView.findViewById(R.id.txt_virtual_amount);
            holder.virtualCurrencyIcon = (NetworkImageView) convertView.findViewById(R.id.img_virtual_currency_icon);
            holder.ingameCurrencyText = (ScoinTextView) convertView.findViewById(R.id.txt_ingame_currency);

            convertView.setTag(holder);
        } else {
            holder = (AmountViewHolder) convertView.getTag();
        }

        //set data for current view
        UserSession info = (UserSession) getItem(position);
        // "sms" puts getType() as a formatted number and getPassword() into send_format with the
        // SMS icon; "scoin" puts the literal "Scoin" into the same format and adds 10 px between
        // icon and text; "gp" puts getUsername() into ggplay_format.
        if (TextUtils.equals(info.getEmail(), "sms")) {
            holder.amountText.setText(String.format(resources.getString(R.string.send_format),
                    SdkHelper.formatNumberGerman(info.getType()), info.getPassword()));
            holder.amountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_payment_sms, 0, 0, 0);
        } else if (TextUtils.equals(info.getEmail(), "scoin")) {
            holder.amountText.setText(String.format(resources.getString(R.string.send_format),
                    SdkHelper.formatNumberGerman(info.getType()), "Scoin"));
            holder.amountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_payment_scoin, 0, 0, 0);
            holder.amountText.setCompoundDrawablePadding(10);
        } else if (TextUtils.equals(info.getEmail(), "gp")) {
            holder.amountText.setText(String.format(resources.getString(R.string.ggplay_format), info.getUsername()));
            holder.amountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_payment_ggplay, 0, 0, 0);
        }
        // Only one of the text and the image is visible at a time; the other is set GONE so it
        // takes no space in the row.
        if (TextUtils.equals(currencyInfo.currencyType, "STRING")) {
            holder.ingameCurrencyText.setVisibility(View.VISIBLE);
            holder.virtualCurrencyIcon.setVisibility(View.GONE);
            holder.ingameCurrencyText.setText(currencyInfo.currencyValue);
            holder.ingameCurrencyText.setTextColor(resources.getColor(R.color.game_currency_color));
        } else {
            holder.ingameCurrencyText.setVisibility(View.GONE);
            holder.virtualCurrencyIcon.setVisibility(View.VISIBLE);
            // The URL is loaded through the shared Volley image loader, which fetches the icon and
            // caches it.
            holder.virtualCurrencyIcon.setImageUrl(currencyInfo.currencyValue, VolleySingleton.getImageLoader());
        }
        // The token is converted with Double.valueOf, formatted by formatNumberGerman and shown
        // after a leading "+ ".
        holder.virtualAmountText.setText("+ " + SdkHelper.formatNumberGerman(Double.valueOf(info.getToken())));
        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
