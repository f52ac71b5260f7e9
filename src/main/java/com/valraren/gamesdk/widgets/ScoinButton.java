/*
 * Button that can show its text in upper case when the textUpperAll attribute is set. Outside the
 * layout preview it also passes its attributes to AttributeHelper.
 */
package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.util.AttributeHelper;

import java.util.Locale;

public class ScoinButton extends Button {

	public ScoinButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.ScoinButton, defStyle, 0);
		boolean textUpperCase = ta.getBoolean(
				R.styleable.ScoinButton_textUpperAll, false);
		// The flag defaults to false when the attribute is absent, and the TypedArray is recycled
		// once read.
		ta.recycle();

		if (textUpperCase)
			setTransformationMethod(new UpperCaseTransformation(context));

        if (!isInEditMode()) {
            AttributeHelper.applyAttributes(attrs, this);
        }
    }
	
	public ScoinButton(Context context) {
		super(context);
	}

	public ScoinButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
        if (!isInEditMode()) {
            AttributeHelper.applyAttributes(attrs, this);
        }
    }

	private static class UpperCaseTransformation implements
			TransformationMethod {

		private final Locale locale;

		public UpperCaseTransformation(Context context) {
			locale = context.getResources().getConfiguration().locale;
		}

		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
			return source != null ? source.toString().toUpperCase(locale) : null;
		}

		@Override
		public void onFocusChanged(View view, CharSequence sourceText,
				boolean focused, int direction, Rect previouslyFocusedRect) {
		}
	}

}
