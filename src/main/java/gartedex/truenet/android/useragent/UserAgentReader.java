package gartedex.truenet.android.useragent;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ath.a.b.b.h;

import java.util.concurrent.SynchronousQueue;

/**
 * Builds a WebView to read the default user agent and hands it over through the queue.
 */
final class UserAgentReader implements Runnable {
    final Context context;
    final SynchronousQueue queue;

    public final void run() {
        WebSettings settings = (new WebView( this.context )).getSettings();
        h.a( settings, "WebView(context).settings" );
        String userAgentString = settings.getUserAgentString();
        // offer on a SynchronousQueue only succeeds if a consumer is already waiting in take or
        // poll; otherwise the value is dropped.
        this.queue.offer( userAgentString );
    }

    UserAgentReader( Context context, SynchronousQueue queue ) {
        this.context = context;
        this.queue = queue;
    }
}
