/*
 * Finds three dot images and starts an endlessly repeating vertical bounce on each, staggered so
 * the dots move one after another.
 */
package de.garvatia.cui.viewholder;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.porsche.cn.goodtoknow.R;

/**
 * A view holder showing three animated loading dots
 */
public final class LoadingViewHolder extends BaseViewHolder {
    private ImageView leftDot;
    private ImageView centerDot;
    private ImageView rightDot;

    /**
     * Creates the view holder and starts the dot animations
     *
     * @param itemView The view which holds the items
     */
    public LoadingViewHolder(View itemView) {
        super(itemView);

        try {
            leftDot = (ImageView) itemView.findViewById(R.id.leftDot);
            centerDot = (ImageView) itemView.findViewById(R.id.centerDot);
            rightDot = (ImageView) itemView.findViewById(R.id.rightDot);

            // Index i picks the dot and its start delay: 0, 200 and 400 ms for left, center and
            // right.
            for (int i = 0, dots = 3; i < dots; i++) {
                long animationDelay = i * 200;
                ImageView view = null;
                switch (i) {
                    case 0:
                        view = leftDot;
                        break;
                    case 1:
                        view = centerDot;
                        break;
                    case 2:
                        view = rightDot;
                        break;
                }

                // Each 1000 ms cycle moves the dot from 10 px above its position to 20 px below
                // and back.
                ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY", -10, 20, -10);
                anim.setDuration(1000);
                anim.setStartDelay(animationDelay);
                // The start delay applies only before the first cycle, so the stagger stays as a
                // fixed phase offset between dots.
                anim.setRepeatCount(ObjectAnimator.INFINITE);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());

                anim.start();
            }
        } catch (Throwable e) {
            // A throw at any step ends the loop, so dots not yet reached stay still.
            e.printStackTrace();
        }
    }
}
