/*
 * Draws a 100 dp gradient band that sweeps left to right across the view in a self-repeating
 * redraw loop while running. Each onDraw moves the band by speed pixels and requests the next
 * frame. After leaving the right edge, the band keeps advancing unseen for a gap distance, then
 * restarts just off the left edge. start and stop toggle the loop.
 */
package com.obtania.forummaoyt.meet.diagnosis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 这是一个动画视图，横向移动的渐变线条
 */
public class DiagnosisAnimateView extends View {
    private final Paint paint = new Paint();
    private final Matrix matrix = new Matrix();
    private final LinearGradient linearGradient;
    private final int gradientWidth;
    private int positionX = 0;
    private int speed = 30; // 速度
    private int interval = 1000;

    public DiagnosisAnimateView(Context context) {
        this(context, null);
    }

    public DiagnosisAnimateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiagnosisAnimateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Transparent at the band's left end, rising to mostly white at its right end.
        int[] colors = new int[]{0x00000000, 0x55ffffff, 0xbbffffff};
        float[] positions = new float[]{0.0f, 0.8f, 1.0f};

        gradientWidth = (int)(100*context.getResources().getDisplayMetrics().density);
        linearGradient = new LinearGradient(0, 0, gradientWidth, 0, colors, positions, Shader.TileMode.CLAMP);
        paint.setShader(linearGradient);

        // Starting one band width left of 0 makes the band enter from off screen.
        positionX = -gradientWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(!mIsRunning) { return; }

        positionX += speed;
        // Past the right edge nothing is drawn; e.g. the default interval 1000 and speed 30 give a
        // gap of 1000/16*30 = 62*30 = 1860 px before the band resets.
        if(positionX > getWidth()) {
            if(positionX > getWidth() + calcIntervalDistance())
                positionX = -gradientWidth;
            invalidate();
            return;
        }

        matrix.setTranslate(positionX, 0);
        // Moving the shader with the rectangle keeps the gradient on the band; otherwise CLAMP
        // would fill the band with an end color once it left 0..gradientWidth.
        linearGradient.setLocalMatrix(matrix);
        canvas.drawRect(positionX, 0, positionX+gradientWidth, getHeight(), paint);

        invalidate();
    }

    /**
     * 设置速度
     * @param speed
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * 设置播放间隔
     * @param interval
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    private int calcIntervalDistance() {
        return interval / 16 * speed;
    }

    private boolean mIsRunning = false;
    public boolean isRunning() { return mIsRunning; }

    /**
     * 开始播放
     */
    public void start() {
        mIsRunning = true;
        invalidate();
    }

    /**
     * 停止播放
     */
    public void stop() {
        mIsRunning = false;
        reset();
    }

    /**
     * 重置进度
     */
    private void reset() {
        mIsRunning = false;
        positionX = -gradientWidth;
    }
}
