package android.widget;

import android.view.View;

/**
 * Stand-in for the hover popup of Samsung's framework, the window a view shows while a pen or
 * finger hovers over it. Stock Android gives views no such window (a hover hint there is
 * View.setTooltipText), so no view hands one out: the memo list names the type and its listener
 * only.
 */
public class HoverPopupWindow {

    /**
     * Asked for the popup's content when the popup is about to show; true when the listener has
     * set it.
     */
    public interface HoverPopupListener {
        boolean onSetContentView(View parentView, HoverPopupWindow hoverPopupWindow);
    }
}
