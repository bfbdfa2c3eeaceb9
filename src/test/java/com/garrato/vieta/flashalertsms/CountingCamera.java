package com.garrato.vieta.flashalertsms;

import android.hardware.Camera;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera, counting each open and release, so that a test can see every flash. With
 * refuseTorch set it refuses torch mode, as a device without a torch does.
 */
@Implements(Camera.class)
public class CountingCamera extends ShadowCamera {
    static final AtomicInteger opened = new AtomicInteger();
    static final AtomicInteger released = new AtomicInteger();
    static volatile boolean refuseTorch;

    @Implementation
    protected static Camera open() {
        opened.incrementAndGet();
        return ShadowCamera.open();
    }

    @Override
    @Implementation
    protected void release() {
        // Camera.finalize() releases again: count a camera once.
        if (!isReleased()) {
            released.incrementAndGet();
        }
        super.release();
    }

    @Override
    @Implementation
    protected void setParameters(Camera.Parameters params) {
        if (refuseTorch && Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())) {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(params);
    }
}
