package gartedex.startapp.common.cookie;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidth.support.annotation.RequiresApi;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Process-wide cookie handling for HttpURLConnection, backed by AppCookieStore; every method is a
 * no-op until init has run.
 */
public class CookieHelper {
    private static CookieManager cookieManager;

    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    public static void init( Context context ) {
        // ACCEPT_ALL stores every cookie a response sets, whatever its domain.
        cookieManager = new CookieManager( new AppCookieStore( context ), CookiePolicy.ACCEPT_ALL );
    }

    public static void initIfSupported( Context context ) {
        // CookieManager needs API 9, so on older devices cookieManager stays null and the helpers
        // below do nothing.
        if ( Build.VERSION.SDK_INT >= 9 ) {
            init( context );
        }
    }

    public static void applyCookies( HttpURLConnection connection, String url ) throws IOException {
        if ( Build.VERSION.SDK_INT >= 9 ) {
            CookieManager cookieManager = getCookieManager();
            if ( cookieManager != null ) {
                Map<String, List<String>> cookieMap = cookieManager.get( URI.create( url ), connection.getRequestProperties() );
                // Having other keys does not guarantee a "Cookie" entry; this check assumes it is
                // present whenever the map is non-empty.
                if ( cookieMap != null && cookieMap.size() > 0 && cookieMap.get( "Cookie" ).size() > 0 ) {
                    // The stored values are joined with "; ", so two cookies "a=1" and "b=2" are
                    // sent as "a=1; b=2".
                    connection.addRequestProperty( "Cookie", TextUtils.join( "; ", cookieMap.get( "Cookie" ) ) );
                }
            }
        }
    }

    public static void storeCookies( HttpURLConnection connection, String url ) {
        try {
            if ( Build.VERSION.SDK_INT >= 9 ) {
                CookieManager cookieManager = getCookieManager();
                if ( cookieManager != null ) {
                    cookieManager.put( URI.create( url ), connection.getHeaderFields() );
                }
            }
        } catch ( Throwable thrown ) {
            // Any failure from put, checked or not, reaches the caller unwrapped even though this
            // method declares no exception.
            throw sneakyThrow( thrown );
        }
    }

    public static CookieManager getCookieManager() {
        return cookieManager;
    }

    // Rethrows checked exceptions (such as the IOException from put) without declaring them
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T) thrown;
    }
}
