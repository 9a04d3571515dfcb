/*
 * Holds one global layout listener whose callback does nothing; onCreate adds it to a window's
 * decor view and onDestroy removes it. Both calls need the same window for the removal to match.
 * The constructor ignores its arguments.
 */
package org.cocos2dx.javascript;

import android.view.ViewTreeObserver;
import android.view.Window;

public class InputBottom {
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
        }
    };

    public InputBottom(Window window, AppActivity activity) {
    }

    public void onCreate(Window window) {
        window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    public void onDestroy(Window window) {
        window.getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
    }
}
