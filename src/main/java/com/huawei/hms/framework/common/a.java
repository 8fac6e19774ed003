/*
 * Static helpers that build GPU-sampled ImageReaders in PRIVATE format and bottom-only Insets.
 */
package com.huawei.hms.framework.common;

import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;

public abstract class a {
    // Intentionally empty.
    public static void i() {
    }

    public static ImageReader e(int width, int height) {
        // Allows up to 5 images acquired at once; t is the same with 4.
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 5, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static ImageReader t(int width, int height) {
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 4, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static Insets d(int bottom) {
        // Only the bottom inset is set; left, top and right are zero.
        return Insets.of(0, 0, 0, bottom);
    }
}
