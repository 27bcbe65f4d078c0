package com.zalleza.webview.host;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Host stand-in: the system's screen-capture grant. Robolectric has no MediaProjection service, so
 * this is the IMediaProjection token that SystemUI's consent screen hands back. The real
 * MediaProjectionManager.getMediaProjection builds a MediaProjection on it; start and
 * registerCallback keep the projection's callback, and stop (from the app or from the system
 * through {@link #stopBySystem()}) calls its onStop.
 */
public final class ProjectionGrant {

    /** The extra under which MediaProjectionManager looks for the token. */
    private static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    private IMediaProjectionCallback callback;
    private final Binder token = new Binder() {
        @Override public IInterface queryLocalInterface(String descriptor) { return projection; }
    };
    private final IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
            IMediaProjection.class.getClassLoader(), new Class<?>[] { IMediaProjection.class },
            new InvocationHandler() {
                @Override public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    switch (m.getName()) {
                        case "start":
                        case "registerCallback":
                            callback = (IMediaProjectionCallback) args[0];
                            return null;
                        case "stop":
                            stopBySystem();
                            return null;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        case "asBinder":
                            return token;
                        default:
                            Class<?> r = m.getReturnType();
                            return r == boolean.class ? Boolean.TRUE : r == int.class ? Integer.valueOf(0) : null;
                    }
                }
            });

    /** The result Intent of the consent screen when the user allows capture. */
    public Intent consentResult() {
        Bundle extras = new Bundle();
        extras.putBinder(EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** The system ends the projection, as when the user revokes it. */
    public void stopBySystem() throws Exception {
        if (callback != null) callback.onStop();
    }
}
