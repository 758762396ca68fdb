package com.obtania.forummaoyt.ecerim.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Locale;

/**
 * Round avatar of the chat screens. With a picture (the callers load the avatar URL with Glide
 * into it, or set a drawable) it shows the picture; after setText(name) it shows the name's first
 * character, upper-cased, white on a coloured circle. The colour follows the name, so one person
 * always gets the same one. Whichever of the two was set last wins: setText drops the picture,
 * a new picture drops the text.
 */
public class CharAvatarView extends ImageView {

    /** Circle colours, picked by the name's hash. */
    private static final int[] COLORS = {
            0xFF4FC3F7, 0xFF7986CB, 0xFF4DB6AC, 0xFFFF8A65,
            0xFFBA68C8, 0xFFF06292, 0xFFAED581, 0xFFFFB74D
    };
    /** Size used when the layout leaves it to the view (wrap_content) and only text is shown. */
    private static final int DEFAULT_SIZE_DP = 48;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private String firstChar;

    public CharAvatarView(Context context) {
        this(context, null);
    }

    public CharAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Shows the first character of name instead of a picture; an empty name shows an empty circle.
     */
    public void setText(String name) {
        firstChar = firstCharOf(name);
        circlePaint.setColor(COLORS[Math.abs((name == null ? "" : name).hashCode() % COLORS.length)]);
        // the text replaces any picture left from an earlier row or load
        super.setImageDrawable(null);
        requestLayout();
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // A picture replaces the text. Glide clears the view with null before a load; that keeps
        // the text until the picture arrives.
        if (drawable != null) {
            firstChar = null;
        }
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (firstChar == null || getDrawable() != null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (firstChar == null || getDrawable() != null) {
            super.onDraw(canvas);
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        if (firstChar.length() > 0) {
            textPaint.setTextSize(radius);
            textPaint.getTextBounds(firstChar, 0, firstChar.length(), textBounds);
            canvas.drawText(firstChar, cx, cy - textBounds.exactCenterY(), textPaint);
        }
    }

    /**
     * The first non-blank character (a whole code point), upper-cased: "tom" gives "T", "张三"
     * gives "张", null or blank gives "".
     */
    static String firstCharOf(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        int end = trimmed.offsetByCodePoints(0, 1);
        return trimmed.substring(0, end).toUpperCase(Locale.getDefault());
    }
}
