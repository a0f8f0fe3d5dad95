package jp.co.telvonia.yurekuru.android.util;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Horizontal slide animations for page flips (ViewFlipper in/out). Each call returns a new
 * animation; X is relative to the parent's width, Y stays put. Needs no Context.
 */
public class AnimationHelper {

    private static final long DURATION = 350;

    /** 左から入ってくる */
    public static Animation inFromLeftAnimation() {
        return slide(-1.0f, 0.0f);
    }

    /** 右へ出ていく */
    public static Animation outToRightAnimation() {
        return slide(0.0f, 1.0f);
    }

    /** 右から入ってくる */
    public static Animation inFromRightAnimation() {
        return slide(1.0f, 0.0f);
    }

    /** 左へ出ていく */
    public static Animation outToLeftAnimation() {
        return slide(0.0f, -1.0f);
    }

    private static Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(DURATION);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }
}
