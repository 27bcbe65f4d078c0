package com.zalleza.webview.host;

import android.graphics.Canvas;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Host stand-in: the screen, as frames that reach an ImageReader. Robolectric's ImageReader surface
 * fires onImageAvailable when a frame is posted but keeps no pixels and makes no planes, so this
 * shadow of ImageReader.SurfaceImage gives each acquired image one RGBA plane of the reader's size,
 * filled with the colour of the last frame that {@link #show} put on the screen.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ScreenFrames extends ShadowImageReader.ShadowSurfaceImage {

    private static int shown;

    @RealObject private Object image;

    /** Puts one frame of a single colour on the reader's surface, as a mirroring display does. */
    public static void show(ImageReader reader, int argb) {
        shown = argb;
        Surface surface = reader.getSurface();
        Canvas c = surface.lockCanvas(null);
        c.drawColor(argb);
        surface.unlockCanvasAndPost(c);
    }

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) throws Exception {
        int w = getWidth(), h = getHeight();
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        while (buf.hasRemaining()) buf.putInt(shown);
        buf.rewind();
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Object planes = Array.newInstance(planeClass, 1);
        Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass,
                ClassParameter.from(image.getClass(), image),
                ClassParameter.from(int.class, w * 4),
                ClassParameter.from(int.class, 4),
                ClassParameter.from(ByteBuffer.class, buf)));
        return planes;
    }
}
