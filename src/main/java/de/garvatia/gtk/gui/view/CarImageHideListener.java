/*
 * Animation listener that makes a CarView's car image INVISIBLE when the animation it is attached
 * to ends. Start and repeat events are ignored. Any error while hiding, such as a null image, is
 * only printed.
 */
package de.garvatia.gtk.gui.view;

import android.view.View;
import android.view.animation.Animation;

public final class CarImageHideListener implements android.view.animation.Animation.AnimationListener
{
    final CarView carView;

    public CarImageHideListener(CarView carView)
    {
        this.carView = carView;
    }

    public final void onAnimationEnd(Animation animation)
    {
        try
        {
            carView.carImage.setVisibility(View.INVISIBLE);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public final void onAnimationRepeat(Animation animation)
    {
    }

    public final void onAnimationStart(Animation animation)
    {
    }
}
