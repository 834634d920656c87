/*
 * Builds view animations. Three helpers attach vertical translations that keep their end position
 * (fill-after) and report to an optional listener, and one helper starts a rotating shake that
 * repeats without end. The translation helpers only attach the animation with setAnimation, while
 * shakeAnimation starts its own with startAnimation.
 */
package com.zentafen.taxi.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

/**
 * 动画工具类
 * 
 */
public class AnimationUtil {

	/***
	 * view 动画至底部
	 */
	public static void move2Bottom(View view, Animation.AnimationListener animationListener) {

		// Y moves from 0 to 0.75 of the view's own height; for a 200 px view that ends 150 px
		// lower.
		TranslateAnimation ta = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.75f);

		ta.setDuration(10000);
		ta.setAnimationListener(animationListener);
		ta.setFillAfter(true);
		ta.setRepeatCount(0);

		// setAnimation attaches the animation without calling startAnimation, unlike
		// shakeAnimation.
		view.setAnimation(ta);
	}

	/***
	 * view 动画至顶部
	 * 
	 * @param view
	 * @param animationListener
	 */
	public static void move2Top(View view, Animation.AnimationListener animationListener) {

		// The end Y is measured against the parent: 0.5 of a 1000 px parent ends 500 px from the
		// start.
		TranslateAnimation ta = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.5f);

		ta.setDuration(10000);
		ta.setAnimationListener(animationListener);
		ta.setFillAfter(true);
		ta.setRepeatCount(0);

		view.setAnimation(ta);
	}

	/***
	 * view 自身动画
	 * 
	 * @param view
	 * @param animationListener
	 */
	public static void animationSelfShow(View view,
			Animation.AnimationListener animationListener) {

		// Starts one own-height lower (1.0) and slides back to its laid-out position over 4
		// seconds.
		TranslateAnimation ta = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f);

		ta.setDuration(4000);
		ta.setAnimationListener(animationListener);
		ta.setFillAfter(true);
		ta.setRepeatCount(0);

		view.setAnimation(ta);
	}

	/**
	 * view 循环摇晃动画
	 * 
	 * @param v
	 */
	public static void shakeAnimation(View v) {
		// CycleInterpolator(3) runs three sine cycles per 2-second pass, so the view swings
		// between -15 and +15 degrees about its centre.
		CycleInterpolator cycleInterpolator = new CycleInterpolator(3);
		RotateAnimation rotate = new RotateAnimation(0, 15,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);

		rotate.setStartOffset(4000);
		rotate.setDuration(2000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(cycleInterpolator);
		v.startAnimation(rotate);
	}

}
