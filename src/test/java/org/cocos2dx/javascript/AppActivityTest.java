/*
 * Checks that the created activity is published as AppActivity.App, and that its inputBottom's
 * global-layout listener is on the decor view's observer while the activity lives and is gone once
 * it is destroyed.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewTreeObserver;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class AppActivityTest extends AppTestBase {

    @Test
    public void startsAsTheAppWithInputBottomListeningOnItsWindow() {
        assertSame(app, AppActivity.App);
        Object listener = ReflectionHelpers.getField(ReflectionHelpers.getField(app, "inputBottom"), "mGlobalLayoutListener");
        ViewTreeObserver observer = app.getWindow().getDecorView().getViewTreeObserver();
        assertTrue(globalLayoutListeners(observer).contains(listener));

        controller.pause().stop().destroy();
        assertFalse(globalLayoutListeners(observer).contains(listener));
    }

    /**
     * Reads the observer's private listener list by reflection; a null field means nothing was
     * ever added, so it counts as empty.
     */
    private static List<?> globalLayoutListeners(ViewTreeObserver observer) {
        Object listeners = ReflectionHelpers.getField(observer, "mOnGlobalLayoutListeners");
        return listeners == null ? List.of() : ReflectionHelpers.getField(listeners, "mData");
    }
}
