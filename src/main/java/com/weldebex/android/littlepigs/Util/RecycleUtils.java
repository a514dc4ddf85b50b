package com.weldebex.android.littlepigs.Util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class RecycleUtils {
	/**
	 * Drops the drawables of a view tree, so a closed screen lets go of its images.
	 */
	public static void recursiveRecycle(View root) {
		if (root == null) {
			return;
		}
		// Runs for every view in the tree, groups included. Only ImageViews also lose their image
		// drawable.
		root.setBackgroundDrawable(null);
		if (root instanceof ImageView) {
			((ImageView) root).setImageDrawable(null);
		} else if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
		}
	}
}
