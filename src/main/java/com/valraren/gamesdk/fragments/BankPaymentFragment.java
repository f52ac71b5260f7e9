/*
 * Shows bank payment instructions whose note ends in a tappable link. onCreateView inflates the
 * layout and wires back and close; setupScreen, called from BaseFragment.onActivityCreated once
 * the view exists, colors and links the tail of the note. Back pops the fragment back stack,
 * leaving the activity open, while close finishes the activity.
 */
package com.valraren.gamesdk.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.widgets.ScoinTextView;

public class BankPaymentFragment extends BaseFragment implements View.OnClickListener {

    private ScoinTextView noteText;

    private ImageButton btnBack;
    private ImageButton btnClose;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bank_payment, container, false);

        noteText = (ScoinTextView) rootView.findViewById(R.id.txt_note_1);

        btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);
        btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);

        btnBack.setOnClickListener(this);
        btnClose.setOnClickListener(this);

        return rootView;
    }

    /**
     * Called once from BaseFragment.onCreate.
     */
    @Override
    protected void trackScreen() {
        GoogleAnalyticHelper.trackScreen("PAYMENT_BANK");
        FirebaseHelper.trackScreen(getActivity(), "PAYMENT_BANK");
    }

    @Override
    protected void setupScreen() {
        // the note text from offset 108 to its end becomes a highlighted link
        Spannable spantext = new SpannableString(noteText.getText());
        spantext.setSpan(new ForegroundColorSpan(-11550231),
                108, noteText.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Both spans cover the same range, so exactly the colored text is the link. The note must
        // be at least 108 characters long, or setSpan throws.
        spantext.setSpan(new URLSpan("http://wallet.example/nap-tien"),
                108, noteText.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noteText.setText(spantext);
        // Without LinkMovementMethod the URLSpan would be drawn but taps would not open it.
        noteText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            // Pops only the top back-stack entry; close at the next branch ends the whole
            // activity.
            getFragmentManager().popBackStack();
        } else if (id == R.id.btn_close) {
            getActivity().finish();
        }
    }
}
