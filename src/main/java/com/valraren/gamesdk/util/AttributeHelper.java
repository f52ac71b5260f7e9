package com.valraren.gamesdk.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.widget.TextView;

import com.valraren.gamesdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Applies the SDK's own text attributes (res/values/attrs_sdk.xml) to its text views, and loads fonts
 * shipped as raw resources.
 */
public final class AttributeHelper {
    private static final String TAG = "AttributeHelper";
    private static final int FONT_ITALIC = 1;
    private static final SparseArray<Typeface> typefaces = new SparseArray<>();

    private AttributeHelper() {
    }

    /** Reads app:scoinFont from attrs; "italic" sets the Roboto italic font on view. */
    public static void applyAttributes(AttributeSet attrs, TextView view) {
        if (attrs == null) {
            return;
        }
        TypedArray ta = view.getContext().obtainStyledAttributes(attrs, R.styleable.ScoinText);
        int font = ta.getInt(R.styleable.ScoinText_scoinFont, 0);
        ta.recycle();
        if (font == FONT_ITALIC) {
            Typeface typeface = loadTypeface(view.getContext(), R.raw.roboto_italic);
            if (typeface != null) {
                view.setTypeface(typeface);
            }
        }
    }

    /** The font in the raw resource rawResId (copied once to the cache dir); null when it cannot be read. */
    public static Typeface loadTypeface(Context context, int rawResId) {
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(rawResId);
            if (typeface != null) {
                return typeface;
            }
            File file = new File(context.getCacheDir(), "font_" + rawResId + ".ttf");
            try {
                if (!file.isFile()) {
                    try (InputStream in = context.getResources().openRawResource(rawResId);
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
                typeface = Typeface.createFromFile(file);
                typefaces.put(rawResId, typeface);
                return typeface;
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Cannot load font " + rawResId + ": " + e);
                return null;
            }
        }
    }
}
