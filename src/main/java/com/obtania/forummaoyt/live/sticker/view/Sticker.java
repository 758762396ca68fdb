package com.obtania.forummaoyt.live.sticker.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Something drawn on a StickerView. Its content has an intrinsic size (getWidth x getHeight) and is
 * placed, scaled, turned and flipped on the view by its matrix.
 */
public abstract class Sticker {
    private final Matrix matrix = new Matrix();
    private final float[] mappedPoints = new float[8];
    private final float[] boundPoints = new float[8];
    private final Matrix inverse = new Matrix();
    private final float[] touchPoint = new float[2];

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * Copies the values of m; the sticker keeps its own matrix object.
     */
    public Sticker setMatrix(Matrix m) {
        matrix.set(m);
        return this;
    }

    /**
     * Draws the content through the matrix.
     */
    public abstract void draw(Canvas canvas);

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * Drops what the content holds. A released sticker draws nothing.
     */
    public abstract void release();

    /**
     * Corners in view coordinates: left-top, right-top, left-bottom, right-bottom, as x,y pairs.
     */
    public float[] getMappedBoundPoints() {
        boundPoints[0] = 0;
        boundPoints[1] = 0;
        boundPoints[2] = getWidth();
        boundPoints[3] = 0;
        boundPoints[4] = 0;
        boundPoints[5] = getHeight();
        boundPoints[6] = getWidth();
        boundPoints[7] = getHeight();
        matrix.mapPoints(mappedPoints, boundPoints);
        return mappedPoints;
    }

    public PointF getMappedCenterPoint() {
        float[] center = {getWidth() / 2f, getHeight() / 2f};
        matrix.mapPoints(center);
        return new PointF(center[0], center[1]);
    }

    /**
     * Whether the view point (x, y) lies on the content, turned and scaled as drawn.
     */
    public boolean contains(float x, float y) {
        if (!matrix.invert(inverse)) {
            return false;
        }
        touchPoint[0] = x;
        touchPoint[1] = y;
        inverse.mapPoints(touchPoint);
        return touchPoint[0] >= 0 && touchPoint[0] <= getWidth() && touchPoint[1] >= 0 && touchPoint[1] <= getHeight();
    }
}
