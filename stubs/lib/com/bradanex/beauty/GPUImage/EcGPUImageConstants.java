/* Stand-in for the vendor beauty-filter module com.bradanex.beauty (its native code and GL filters cannot load here), written from the app's calls. */
package com.bradanex.beauty.GPUImage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Geometry shared by the filters: the full-screen quad as a triangle strip and its texture
 * coordinates.
 */
public class EcGPUImageConstants {

    public enum EcGPUImageRotationMode {
        EcGPUImageNoRotation
    }

    /** x, y of the four corners: bottom-left, bottom-right, top-left, top-right. */
    public static float[] imageVertices = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    private static final float[] NO_ROTATION_TEXTURE_COORDINATES = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    private EcGPUImageConstants() {
    }

    /**
     * A direct buffer in native byte order holding the values, positioned at 0, as GL reads it.
     */
    public static FloatBuffer floatArrayToBuffer(float[] array) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(array);
        buffer.position(0);
        return buffer;
    }

    /**
     * Texture coordinates matching imageVertices corner by corner for the rotation.
     */
    public static float[] textureCoordinatesForRotation(EcGPUImageRotationMode rotationMode) {
        switch (rotationMode) {
            case EcGPUImageNoRotation:
            default:
                return NO_ROTATION_TEXTURE_COORDINATES.clone();
        }
    }
}
