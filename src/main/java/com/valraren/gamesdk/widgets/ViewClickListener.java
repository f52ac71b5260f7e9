/*
 * ScoinTextView calls this on the ACTION_UP of a touch over its end drawable, passing itself as
 * the argument.
 */
package com.valraren.gamesdk.widgets;

import android.view.View;

public interface ViewClickListener {
    public void onActionIconClick(View view);
}
