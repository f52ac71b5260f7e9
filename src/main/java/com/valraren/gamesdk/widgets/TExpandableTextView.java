package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.util.AttributeHelper;

/**
 * A TextView that can collapse its content to a few number of lines if its
 * text is too long.
 */
public class TExpandableTextView extends LinearLayout {
    private static final String TAG = TExpandableTextView.class.getSimpleName();
    private static Context context;
    /**
     * The collapsed status of the text.
     */
    private boolean collapsed = true;

    /**
     * Number of title lines kept while collapsed; overridable through the maxCollapsedLines
     * attribute.
     */
    private int maxCollapsedLines = 2;

    @Nullable
    private OnExpandStateChangeListener expandStateListener;
    protected ScoinTextView contentView;
    protected ScoinTextView titleView;

    private SparseBooleanArray collapsedStatus;
    private int position;

    /**
     * Only returned from onInterceptTouchEvent; while false, children receive all touches.
     */
    private boolean intercept;
    private boolean needsMeasure;


    public TExpandableTextView(Context context) {
        super(context);
        this.context = context.getApplicationContext();
        LayoutInflater.from(context).inflate(R.layout.expandable_text_view, this);
        bindViews();
    }

    public TExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context.getApplicationContext();
        LayoutInflater.from(context).inflate(R.layout.expandable_text_view, this);
        initAttributes(attrs);
        bindViews();
    }

    /**
     * Only vertical stacking of title over content is supported, so horizontal orientation is
     * rejected.
     */
    @Override
    public void setOrientation(int orientation) {
        if (orientation == HORIZONTAL) {
            throw new IllegalArgumentException("ExpandableTextView only supports Vertical Orientation.");
        }
        super.setOrientation(orientation);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return intercept;
    }


    /**
     * The full layout pass runs once after each setContentText. Content lines are shown and
     * measured unlimited first, then, if they exceed maxCollapsedLines, the title gets its "Xem
     * thêm" label and is measured again.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!needsMeasure || getVisibility() == GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        needsMeasure = false;
        contentView.setVisibility(View.VISIBLE);
        contentView.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        boolean initialNeedsExpand = contentView.getLineCount() > maxCollapsedLines;
        if (initialNeedsExpand) {
            // While collapsed, a title longer than the limit gets one extra line of room, and the
            // content is hidden.
            if (collapsed) {
                if (titleView.getLineCount() > maxCollapsedLines) {
                    titleView.setMaxLines(maxCollapsedLines + 1);
                }
                contentView.setVisibility(View.GONE);
            }
            expandText(titleView, contentView, maxCollapsedLines, "Xem thêm", true);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Sets the listener that listens the state change of expand or collapse.
     *
     * @param listener The callback to notify the expand/collapse state changes.
     */
    public void setOnExpandStateChangeListener(@Nullable OnExpandStateChangeListener listener) {
        expandStateListener = listener;
    }

    /**
     * Sets the expandable text with initial expand/collapse state and the
     * holder to cache the expand/collapse state for not animatable
     * TextViews(e.g. TextViews in ListView or RecyclerView...).
     *
     * @param content The text to show.
     * @param status  The SparseArray used to hold the expand/collapse
     *                state of multiple TextViews. Must not be null.
     * @param position The position of this ExpandableTextView in the adapter.
     */
    public void setText(@Nullable CharSequence title, @Nullable CharSequence content, @NonNull SparseBooleanArray status, int position) {
        // The array keeps collapse state by adapter position, so recycled rows recover their
        // state; positions not in it default to collapsed.
        collapsedStatus = status;
        this.position = position;
        boolean isCollapsed = status.get(position, true);
        clearAnimation();
        collapsed = isCollapsed;
        setContentText(title, content);
        requestLayout();
    }

    /**
     * Sets the expandable text. The view is immediately gone if the {@code content} is {@code null} or empty.
     *
     * @param title   The title to show.
     * @param content The content to show.
     */
    public void setContentText(@Nullable CharSequence title, @Nullable CharSequence content) {
        needsMeasure = true;
        if (contentView != null) {
            contentView.setText(content);
        }
        if (titleView != null) {
            titleView.setText(title);
            titleView.setTag(null);
        }
        // Empty or null content hides the whole view, whatever the title.
        setVisibility(TextUtils.isEmpty(content) ? GONE : VISIBLE);
    }

    /**
     * Gets the content text.
     */
    @Nullable
    public CharSequence getContent() {
        return contentView == null ? "" : contentView.getText();
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        maxCollapsedLines = typedArray.getInt(R.styleable.ExpandableTextView_maxCollapsedLines, 2);
        typedArray.recycle();
        setOrientation(VERTICAL);
    }

    private void bindViews() {
        titleView = (ScoinTextView) findViewById(R.id.tv_title);
        contentView = (ScoinTextView) findViewById(R.id.tv_content);
    }

    /**
     * Waits for the next global layout so line ends are known, then cuts the title and appends a
     * clickable expandLabel. The original title is stored in the tag once per setContentText and
     * restored when the label is tapped.
     */
    public static void expandText(ScoinTextView titleView, ScoinTextView contentView, int maxLines, String expandLabel, boolean expandable) {
        if (titleView.getTag() == null)
            titleView.setTag(titleView.getText());
        ViewTreeObserver vto = titleView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = titleView.getViewTreeObserver();
                // One-shot listener: removed at its first call so later layouts do not cut the
                // text again.
                obs.removeGlobalOnLayoutListener(this);
                if (maxLines == 0) {
                    int lineEndIndex = titleView.getLayout().getLineEnd(0);
                    // Cuts expandLabel.length() - 1 characters from the end of the kept line so
                    // the label fits. Example: line ending at 40 with an 8-character label keeps
                    // 33 characters, then a space and the label.
                    String text = titleView.getText().subSequence(0, Math.max(0, lineEndIndex - expandLabel.length() + 1)) + " " + expandLabel;
                    titleView.setText(text);
                    titleView.setMovementMethod(LinkMovementMethod.getInstance());
                    titleView.setText(createExpandableSpan(Html.fromHtml(titleView.getText().toString()), titleView, contentView, maxLines, expandLabel, expandable),
                            TextView.BufferType.SPANNABLE);
                } else if (maxLines > 0 && titleView.getLineCount() >= maxLines) {
                    int lineEndIndex = titleView.getLayout().getLineEnd(maxLines - 1);
                    String text = titleView.getText().subSequence(0, Math.max(0, lineEndIndex - expandLabel.length() + 1)) + " " + expandLabel;
                    titleView.setText(text);
                    titleView.setMovementMethod(LinkMovementMethod.getInstance());
                    titleView.setText(createExpandableSpan(Html.fromHtml(titleView.getText().toString()), titleView, contentView, maxLines, expandLabel, expandable),
                            TextView.BufferType.SPANNABLE);
                } else {
                    // Title shorter than maxLines: nothing is cut, the label is appended after the
                    // last line, and lineEndIndex is passed on where maxLines goes in the other
                    // branches.
                    int lineEndIndex = titleView.getLayout().getLineEnd(titleView.getLayout().getLineCount() - 1);
                    String text = titleView.getText().subSequence(0, lineEndIndex) + " " + expandLabel;
                    titleView.setText(text);
                    titleView.setMovementMethod(LinkMovementMethod.getInstance());
                    titleView.setText(createExpandableSpan(Html.fromHtml(titleView.getText().toString()), titleView, contentView, lineEndIndex, expandLabel, expandable),
                            TextView.BufferType.SPANNABLE);
                }
            }
        });
    }

    /**
     * Marks the first occurrence of expandLabel as clickable. Without it, the text is returned
     * unspanned. Tapping restores the full title, shows the content, and puts in an end icon that
     * collapses again.
     */
    private static SpannableStringBuilder createExpandableSpan(Spanned text, final ScoinTextView titleView, final ScoinTextView contentView, final int maxLines, String expandLabel, final boolean expandable) {
        String summary = text.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        if (summary.contains(expandLabel)) {
            ssb.setSpan(new ExpandClickSpan() {
                @Override
                public void onClick(View widget) {
                    // With expandable false, the label is still drawn but a tap does nothing.
                    if (!expandable) {
                        return;
                    }
                    titleView.setLayoutParams(titleView.getLayoutParams());
                    titleView.setMaxLines(Integer.MAX_VALUE);
                    titleView.setText(titleView.getTag().toString(), TextView.BufferType.SPANNABLE);
                    titleView.invalidate();
                    Drawable[] drawables = titleView.getCompoundDrawables();
                    Drawable closeIcon = context.getResources().getDrawable(R.drawable.ic_arrow_close_blue);
                    titleView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], closeIcon, drawables[3]);
                    titleView.setActionIconId(R.drawable.ic_arrow_open_blue);
                    titleView.setListener(new ViewClickListener() {
                        @Override
                        public void onActionIconClick(View v) {
                            titleView.setLayoutParams(titleView.getLayoutParams());
                            titleView.setText(titleView.getTag().toString(), TextView.BufferType.SPANNABLE);
                            titleView.invalidate();
                            // Collapsing uses a fixed limit of 3 lines, not maxCollapsedLines.
                            expandText(titleView, contentView, 3, "Xem thêm", true);
                            contentView.setVisibility(View.GONE);
                            saveCollapsed(titleView, true);

                            Drawable[] drawables2 = titleView.getCompoundDrawables();
                            titleView.setCompoundDrawablesWithIntrinsicBounds(drawables2[0], drawables2[1], null, drawables2[3]);
                        }
                    });
                    contentView.setVisibility(View.VISIBLE);
                    saveCollapsed(titleView, false);
                }

            }, summary.indexOf(expandLabel), summary.indexOf(expandLabel) + expandLabel.length(), 0);
        }
        return ssb;
    }

    /**
     * Writes the state into the status array given to setText, under the view's position, so a
     * rebound row shows it again.
     */
    private static void saveCollapsed(ScoinTextView titleView, boolean isCollapsed) {
        TExpandableTextView view = (TExpandableTextView) ((View) titleView.getParent()).getParent();
        if (view.collapsedStatus != null) {
            view.collapsedStatus.put(view.position, isCollapsed);
        }
    }

    public interface OnExpandStateChangeListener {
    }

    /**
     * Clickable label with no underline, drawn in blue italic; uses the application context kept
     * by the most recently built TExpandableTextView.
     */
    public static class ExpandClickSpan extends ClickableSpan {
        @Override
        public void onClick(View tv) {
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(context.getResources().getColor(R.color.blue2_light));
            ds.setTypeface(AttributeHelper.loadTypeface(context, R.raw.roboto_italic));
        }
    }
}
