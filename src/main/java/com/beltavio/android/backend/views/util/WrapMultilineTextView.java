/*
 * A TextView that shrinks to its widest line once its text wraps. It first measures normally;
 * then, if the text takes more than one line, it measures again with an exact width of the widest
 * line plus the compound paddings, but only when that is narrower.
 */
package com.beltavio.android.backend.views.util;

import android.content.Context;
import android.text.Layout;
import android.widget.TextView;

/**
 * A TextView whose width, once its text wraps to several lines, shrinks to its widest line
 * instead of keeping the whole width that was offered.
 */
public class WrapMultilineTextView extends TextView {

    public WrapMultilineTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The layout can be null before any text has been laid out; with one line, the first
        // measurement stands.
        final Layout layout = getLayout();
        if (layout != null && layout.getLineCount() > 1) {
            float widestLine = 0;
            for (int line = 0; line < layout.getLineCount(); line++) {
                widestLine = Math.max(widestLine, layout.getLineWidth(line));
            }
            // Example: lines of 180 and 240.5 px with paddings of 8 and 8 give 241 + 16 = 257. If
            // 300 px was measured, the view is measured again at exactly 257.
            final int width = (int) Math.ceil(widestLine) + getCompoundPaddingLeft() + getCompoundPaddingRight();
            if (width < getMeasuredWidth()) {
                // The height spec is passed on unchanged, so only the width is forced.
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        }
    }
}
