/*
 * Replaces onMeasure and setFrame for every WebView under Robolectric with View's own versions.
 * They are called on the real object through special method handles, so a layout gives tabs a real
 * size. Each call builds its handle afresh, and any reflective failure is thrown on to the caller.
 */
package com.talvazo.odionighalo;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Host stand-in: Robolectric's WebView has no engine, and it is the engine that takes the size a
 * layout gives a WebView. This does that part as View does, so that a tab can be drawn.
 */
@Implements(WebView.class)
public class ShadowSizedWebView extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) throws Throwable {
        viewMethod("onMeasure", void.class).invoke(webView, widthMeasureSpec, heightMeasureSpec);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) throws Throwable {
        return (boolean) viewMethod("setFrame", boolean.class, int.class, int.class).invoke(webView, left, top, right, bottom);
    }

    private static MethodHandle viewMethod(String name, Class<?> returned, Class<?>... more) throws ReflectiveOperationException {
        // Both methods begin with two int parameters; setFrame passes two more, giving left, top,
        // right and bottom.
        MethodType type = MethodType.methodType(returned, int.class, int.class).appendParameterTypes(more);
        // privateLookupIn grants access inside WebView, and findSpecial on View.class calls View's
        // method directly instead of dispatching to WebView's override, which this shadow
        // replaces.
        return MethodHandles.privateLookupIn(WebView.class, MethodHandles.lookup()).findSpecial(View.class, name, type, WebView.class);
    }
}
