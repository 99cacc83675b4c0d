/*
 * A FrameLayout that holds a menu (child 0) and a content view (child 1). The menu is sized to 90%
 * of the screen width and pinned to the right edge. Each call to toggle slides the content left by
 * the menu width and scales the menu up from 0.9 to 1.0, or reverses both. onLayout sets the child
 * references and menuOffset, so toggle needs at least one layout pass first.
 */
package de.garvatia.gtk.layouts;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapSlidingPaneLayout extends FrameLayout {
	/**
	 * Flipped by toggle as soon as the animation starts, not when it ends.
	 */
	public boolean opened = false;

	private final int animationDuration = 400;
	private View contentView = null;
	private View menuView = null;
	private float menuOffset = 0.0f;

	public MapSlidingPaneLayout(Context context) {
		super(context);
	}

	public MapSlidingPaneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapSlidingPaneLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	private void slideTo(float offset) {

		ObjectAnimator slideAnim = ObjectAnimator.ofFloat(contentView, "x",
				new float[] { contentView.getX(), offset });
		// The duration grows with the distance still to travel. With menuOffset -972 and content
		// at x 0 sliding to -972, it is 400 * 972 / 972 = 400 ms; from x -486 it is 200 ms.
		// Integer division rounds down.
		long time = animationDuration
				* Math.abs(Math.abs((int) contentView.getX())
						- Math.abs((int) offset))
				/ Math.abs((int) menuOffset);
		slideAnim.setDuration(time);

		// Maps the target offset to a menu scale: an offset of 0 gives 0.9, and offset =
		// menuOffset gives 0.9 + 0.1 = 1.0.
		float scale = 0.9f + ((offset * -0.1f) / -menuOffset);
		ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(menuView, "scaleX",
				new float[] { menuView.getScaleX(), scale });
		scaleXAnim.setDuration(time);

		ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(menuView, "scaleY",
				new float[] { menuView.getScaleX(), scale });
		scaleYAnim.setDuration(time);

		AnimatorSet set = new AnimatorSet();
		set.playTogether(slideAnim, scaleXAnim, scaleYAnim);
		set.start();
	}

	public final void toggle() {
		if (!opened) {
			slideTo(menuOffset);
			opened = true;
		} else {
			slideTo(0.0f);
			opened = false;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Depends on child order: the menu must be added first and the content second.
		contentView = getChildAt(1);
		menuView = getChildAt(0);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;

		menuView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		// Uses the display width, not this layout's width. Example: 1080 px gives a menu 972 px
		// wide.
		menuView.getLayoutParams().width = (width * 90) / 100;

		// Negative, so opening moves the content to the left by the full menu width.
		menuOffset = -menuView.getLayoutParams().width;
		// Pins the menu's right edge to the screen edge: 1080 - 972 = 108.
		menuView.setX(width - menuView.getLayoutParams().width);

		// The layout params are changed in place, so the new width is applied at the next measure
		// pass.
		super.onLayout(changed, left, top, right, bottom);
	}
}
