package com.garrato.vieta.flashalertsms;

import android.hardware.Camera;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera, counting each open and release, so that a test can see every flash. */
@Implements(Camera.class)
public class CountingCamera extends ShadowCamera {
    static final AtomicInteger opened = new AtomicInteger();
    static final AtomicInteger released = new AtomicInteger();

    @Implementation
    protected static Camera open() {
        opened.incrementAndGet();
        return ShadowCamera.open();
    }

    @Override
    @Implementation
    protected void release() {
        released.incrementAndGet();
        super.release();
    }
}
