package com.obtania.forummaoyt.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view for avatars that clips whatever it draws to the largest circle centred in the view,
 * so square pictures loaded by Glide show round.
 */
public class CircleImageViewin extends AppCompatImageView {

    private final Path circlePath = new Path();

    public CircleImageViewin(Context context) {
        this(context, null);
    }

    public CircleImageViewin(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageViewin(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // A view with no size yet draws nothing to clip; the circle fits the shorter side.
        if (width > 0 && height > 0) {
            circlePath.reset();
            circlePath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
            // Clipping has to happen before super.onDraw so the drawable is painted inside it.
            canvas.clipPath(circlePath);
        }
        super.onDraw(canvas);
    }
}
