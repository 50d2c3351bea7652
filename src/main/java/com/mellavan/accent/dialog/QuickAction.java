package com.mellavan.accent.dialog;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A popup holding a content view at its own size, shown below an anchor view with the given
 * animation style. A touch outside it closes it, and the dismiss listener is told.
 */
public class QuickAction extends PopupWindow {

	public QuickAction(final Activity context, final int animationStyle, final View content) {
		super(context);
		setContentView(content);
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setAnimationStyle(animationStyle);
		setOutsideTouchable(true);
		setFocusable(true);
	}

	/**
	 * Shows the popup below the anchor view.
	 */
	public void show(final View anchor) {
		showAsDropDown(anchor);
	}
}
