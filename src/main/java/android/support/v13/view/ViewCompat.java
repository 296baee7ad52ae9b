/*
 * Routes drag-and-drop calls on a View through one implementation chosen in the static
 * initializer, by whether BuildCompat reports at least Android N. Each public static method
 * forwards to the shared IMPL field. On older releases, starting a drag falls back to
 * View.startDrag, and cancelling a drag or updating its shadow does nothing. On N and later, all
 * three calls go to ViewCompatApi24.
 */
package android.support.v13.view;

import android.content.ClipData;
import android.support.v4.os.BuildCompat;
import android.view.View;

public class ViewCompat extends android.support.v4.view.ViewCompat {
    /**
     * Assigned once when the class loads, in either branch of the static initializer, and read by
     * every public static method.
     */
    static ViewCompatImpl IMPL;

    interface ViewCompatImpl {
        boolean startDragAndDrop(View v, ClipData data, View.DragShadowBuilder shadowBuilder, Object localState, int flags);
        void cancelDragAndDrop(View v);
        void updateDragShadow(View v, View.DragShadowBuilder shadowBuilder);
    }

    private static class BaseViewCompatImpl implements ViewCompatImpl {
        BaseViewCompatImpl() {
        }

        public boolean startDragAndDrop(View v, ClipData data, View.DragShadowBuilder shadowBuilder, Object localState, int flags) {
            return v.startDrag(data, shadowBuilder, localState, flags);
        }

        /**
         * Left empty, so on releases before N this call does not cancel a drag that has started.
         */
        public void cancelDragAndDrop(View v) {
        }

        /**
         * Left empty, so on releases before N the shadow shown during a drag is not updated.
         */
        public void updateDragShadow(View v, View.DragShadowBuilder shadowBuilder) {
        }
    }

    private static class Api24ViewCompatImpl implements ViewCompatImpl {
        Api24ViewCompatImpl() {
        }

        public boolean startDragAndDrop(View v, ClipData data, View.DragShadowBuilder shadowBuilder, Object localState, int flags) {
            return ViewCompatApi24.startDragAndDrop(v, data, shadowBuilder, localState, flags);
        }

        public void cancelDragAndDrop(View v) {
            ViewCompatApi24.cancelDragAndDrop(v);
        }

        public void updateDragShadow(View v, View.DragShadowBuilder shadowBuilder) {
            ViewCompatApi24.updateDragShadow(v, shadowBuilder);
        }
    }

    static {
        if (!BuildCompat.isAtLeastN()) {
            IMPL = new BaseViewCompatImpl();
        } else {
            IMPL = new Api24ViewCompatImpl();
        }
    }

    public static boolean startDragAndDrop(View v, ClipData data, View.DragShadowBuilder shadowBuilder, Object localState, int flags) {
        return IMPL.startDragAndDrop(v, data, shadowBuilder, localState, flags);
    }

    public static void cancelDragAndDrop(View v) {
        IMPL.cancelDragAndDrop(v);
    }

    public static void updateDragShadow(View v, View.DragShadowBuilder shadowBuilder) {
        IMPL.updateDragShadow(v, shadowBuilder);
    }

    /**
     * Private, so the class serves only as a holder of static methods and cannot be instantiated.
     */
    private ViewCompat() {
    }
}
