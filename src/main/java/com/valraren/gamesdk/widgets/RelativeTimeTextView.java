package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a time relative to now, such as "5 minutes ago" in the device language.
 */
public class RelativeTimeTextView extends TextView {

    public RelativeTimeTextView(Context context) {
        super(context);
    }

    public RelativeTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeTimeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setReferenceTime(long millis) {
        // millis is epoch time. The text is fixed when set and does not advance by itself, so call
        // again to refresh. The resolution is one minute.
        setText(DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS));
    }
}
