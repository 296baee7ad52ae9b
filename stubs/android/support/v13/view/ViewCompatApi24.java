/*
 * Stand-in for support-v13's ViewCompatApi24, which no registry serves: the drag and drop calls
 * that Android N added to View.
 */
package android.support.v13.view;

import android.content.ClipData;
import android.view.View;

class ViewCompatApi24 {
    static boolean startDragAndDrop(View v, ClipData data, View.DragShadowBuilder shadowBuilder, Object localState, int flags) {
        return v.startDragAndDrop(data, shadowBuilder, localState, flags);
    }

    static void cancelDragAndDrop(View v) {
        v.cancelDragAndDrop();
    }

    static void updateDragShadow(View v, View.DragShadowBuilder shadowBuilder) {
        v.updateDragShadow(shadowBuilder);
    }
}
