/*
 * Keeps one shared Volley RequestQueue and one ImageLoader whose images are cached on disk in a
 * "photos" cache, stored as PNG. The constructor assigns both static fields. Because of this,
 * getInstance(context) or a direct new must run before the static getters, which throw
 * IllegalStateException until then. A second direct construction replaces the shared queue and
 * loader for every caller.
 */
package com.valraren.gamesdk.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.valraren.gamesdk.core.DiskImageCache;

public class VolleySingleton {
 
    private static volatile RequestQueue requestQueue;
    private static volatile ImageLoader imageLoader;
    /**
     * 10 * 1024 * 1024 = 10,485,760, passed to DiskImageCache as its size.
     */
    private static int diskCacheSize = 10 * 1024 * 1024;
    private static Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    /**
     * Declared volatile so that the double-checked locking in getInstance shows other threads a
     * fully constructed instance.
     */
    private static volatile VolleySingleton instance = null;

    public static VolleySingleton getInstance(Context context) {
        if (instance == null) {
            synchronized (VolleySingleton.class) {
                if (instance == null) {
                    instance = new VolleySingleton(context);
                }
            }
        }
         
        return instance;
    }
 
    public VolleySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context);
        imageLoader = new ImageLoader(requestQueue, new DiskImageCache(context, "photos", diskCacheSize, compressFormat, 100));
    }
 
    /**
     * Throws instead of returning null, so a missing initialisation fails at the call site.
     */
    public static RequestQueue getRequestQueue(){
      if (requestQueue != null) {
          return requestQueue;
      } else {
          throw new IllegalStateException("RequestQueue not initialized");
      }
    }
    
    public static ImageLoader getImageLoader(){
    	if (imageLoader != null)
    		return imageLoader;
    	else
    		throw new IllegalStateException("ImageLoader not initialized");
    }
}
