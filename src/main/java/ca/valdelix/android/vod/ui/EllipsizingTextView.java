/*
 * A TextView that trims its own text to the line limit, cutting at word boundaries and appending
 * "...", instead of relying on the platform's ellipsizing. Text changes, size changes and
 * setMaxLines only mark the view pending; the next onDraw runs applyEllipsis, which measures
 * candidate strings with a StaticLayout built from the current width, padding, paint and line
 * spacing. The untrimmed text is kept in fullText, and settingText stops the view's own setText
 * from overwriting it through onTextChanged.
 */
package ca.valdelix.android.vod.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView {

    public interface EllipsizeListener {

        void onEllipsizeChanged(boolean ellipsized);

    }

    private final List<EllipsizeListener> listeners = new ArrayList<EllipsizeListener>();
    private boolean ellipsized;

    private int maxLines = -1;
    /**
     * Mirrored from setLineSpacing so buildLayout measures with the same spacing the view draws
     * with.
     */
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;

    private String fullText;
    private boolean pendingEllipsize;
    private boolean settingText;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    /**
     * Reads android:maxLines, also for views inflated from a layout. The one-argument constructor
     * leaves maxLines at -1, which means no limit.
     */
    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.maxLines
        });

        // Without android:maxLines in the attributes the limit defaults to 2; going through
        // setMaxLines also marks the ellipsis pending.
        setMaxLines(attributes.getInt(0, 2));
        attributes.recycle();
    }

    @Override
    public int getMaxLines() {
        // Returns the mirrored field, which stays -1 until setMaxLines is called.
        return maxLines;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pendingEllipsize) {
            // The override below drops every setEllipsize call, so the superclass version is
            // called directly to clear any mode set earlier and leave only this class's trimming.
            super.setEllipsize(null);
            applyEllipsis();
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width needs the ellipsis worked out again.
        pendingEllipsize = true;
    }

    /**
     * Ignores every mode; truncation comes only from applyEllipsis.
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        this.lineSpacingExtra = add;
        this.lineSpacingMultiplier = mult;

        super.setLineSpacing(add, mult);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);

        this.maxLines = maxLines;
        pendingEllipsize = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // Text set by applyEllipsis itself must not replace the full text
        if (!settingText) {
            fullText = text.toString();
            pendingEllipsize = true;
        }
    }

    private Layout buildLayout(String text) {
        // Layout width is the view width minus horizontal padding, so the line count matches what
        // the text area can hold.
        return new StaticLayout(text, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra,
                false);
    }

    private void applyEllipsis() {
        // Always reset to full text
        boolean ellipsized = false;
        String newText = fullText;

        if (maxLines != -1) {
            Layout layout = buildLayout(newText);

            if (layout.getLineCount() > maxLines) {
                // getLineEnd of the last allowed line gives the offset just past it; with maxLines
                // 2 and a four-line text, everything after line two is dropped before the loop
                // starts.
                newText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();

                // Drops one trailing word per pass until the text plus "..." fits; a remaining run
                // with no space ends the loop even if it still overflows.
                while (buildLayout(newText + "...").getLineCount() > maxLines) {
                    int lastSpace = newText.lastIndexOf(' ');
                    if (lastSpace == -1) {
                        break;
                    }

                    // Truncate at last space
                    newText = newText.substring(0, lastSpace);
                }

                newText += "...";

                ellipsized = true;
            }
        }

        if (!newText.equals(getText())) {
            // Clearing the flag in finally keeps later text changes from being ignored if setText
            // throws.
            settingText = true;
            try {
                setText(newText);
            } finally {
                settingText = false;
            }
        }

        pendingEllipsize = false;
        // Listeners hear only changes of the ellipsized state, not each recalculation.
        if (ellipsized != this.ellipsized) {
            this.ellipsized = ellipsized;
            for (EllipsizeListener listener : listeners) {
                listener.onEllipsizeChanged(ellipsized);
            }
        }
    }

}
