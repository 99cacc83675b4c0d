/*
 * Shows one selectable car as a still thumbnail that can fade out to reveal a looping video behind
 * it, then fade back in. setCarSelectionBean must run first. It chooses between the full layout,
 * which has a caption, and an inflated simple layout. It also sizes the car frame, loads the
 * thumbnail through a static cache, and finds carImage, the optional overlay and the
 * CarSelectionTextureView. fadeOut hides the images over one second while opening the video.
 * animateVisibility then either fades the images back in or shows them at once, and releases the
 * player in both cases.
 */
package de.garvatia.gtk.gui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.model.CarSelection;

import java.util.HashMap;

public class CarView extends RelativeLayout
{

    /**
     * Computed in setCarSelectionBean from the selection's position and scale, then applied to the
     * car frame's layout params.
     */
    public int carWidth, carHeight;
    private RelativeLayout frameLayout = null;
    public ImageView carImage = null, carImageOverlay = null;
    public CarSelectionTextureView videoView = null;
    private CarSelection selectionBean = null;
    private TextView captionView = null;
    /**
     * Only fadeOut sets fadeEnabled; animateVisibility and setCarSelectionBean clear it, so
     * animateVisibility acts once per fadeOut. animatingOut marks a running animation, which must
     * be cleared before another starts.
     */
    public Boolean animatingOut = false, fadeEnabled = false;
    /**
     * Width-to-height ratio for the full layout. The simple layout uses 16:9 instead.
     */
    private float aspectRatio = GTKApp.isTablet() ? 1.1428572F : 1.5F;
    private boolean simpleLayout = false;

    public CarView(Context context)
    {
        super(context);
    }

    public CarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CarView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Requires carImage, so setCarSelectionBean must have run. The overlay is optional in the
     * layout.
     */
    public final void clearAnimations()
    {
        if (carImageOverlay != null)
        {
            carImageOverlay.clearAnimation();
        }
        carImage.clearAnimation();
    }

    public final void animateVisibility(boolean visible)
    {
        if (!fadeEnabled)
        {
            return;
        }
        // A fade still in progress is cancelled so that the new animation starts from a clean
        // state.
        if (animatingOut)
        {
            clearAnimations();
        }
        if (visible)
        {
            // Cleared before the fade starts, so a second call during the fade does nothing.
            // animatingOut lets a later call cancel this fade-in.
            fadeEnabled = false;
            animatingOut = true;
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
            alphaAnimation.setDuration(1000L);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                public final void onAnimationEnd(Animation animation)
                {
                    try {
                        carImage.setVisibility(VISIBLE);
                        if (carImageOverlay != null)
                        {
                            carImageOverlay.setVisibility(VISIBLE);
                        }
                        // Once the image fully covers the video again, the player is no longer
                        // needed and is released.
                        videoView.releasePlayer();
                        animatingOut = false;
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                public final void onAnimationRepeat(Animation animation)
                {
                }

                public final void onAnimationStart(Animation animation)
                {
                    try
                    {
                        carImage.setVisibility(VISIBLE);
                        if (carImageOverlay != null)
                        {
                            carImageOverlay.setVisibility(VISIBLE);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
            carImage.startAnimation(alphaAnimation);
            if (carImageOverlay != null)
            {
                AlphaAnimation overlayAnimation = new AlphaAnimation(0.0F, 1.0F);
                overlayAnimation.setDuration(1000L);
                carImageOverlay.startAnimation(overlayAnimation);
            }
        }
        else
        {
            // Without animation, the images reappear at once and the player is released
            // immediately.
            showImmediately();
        }
        fadeEnabled = false;
    }

    /**
     * Fades the images from opaque to transparent over 1000 ms while the video starts behind them.
     * It sets fadeEnabled so that a later animateVisibility call can reverse the fade.
     */
    public final void fadeOut()
    {
        animatingOut = true;
        fadeEnabled = true;
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
        alphaAnimation.setDuration(1000L);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            public final void onAnimationEnd(Animation animation)
            {
                try
                {
                    carImage.setVisibility(INVISIBLE);
                    if (carImageOverlay != null)
                    {
                        carImageOverlay.setVisibility(INVISIBLE);
                    }
                    animatingOut = false;
                    final CarSelectionTextureView textureView = videoView;
                    // Posted so that the check runs after this animation callback, on the texture
                    // view's message queue.
                    textureView.post(
                            new Runnable()
                            {
                                public final void run()
                                {
                                    try
                                    {
                                        boolean checkPlaying = false;
                                        // The player counts as prepared only in states 2 and 3.
                                        // States -1, 0 and 1 mean failed, idle or still preparing.
                                        if (
                                                textureView.mediaPlayer != null
                                                        && textureView.playerState != -1
                                                        && textureView.playerState != 0
                                                        && textureView.playerState != 1
                                                )
                                        {
                                            checkPlaying = true;
                                        }
                                        // openVideo is retried when the player is not prepared or
                                        // not playing, e.g. in state 0 because the surface was
                                        // unavailable when the fade started. In state 1 this
                                        // discards the pending preparation and starts a new one.
                                        if (!checkPlaying || !textureView.mediaPlayer.isPlaying()) {
                                            Log.d("CarSelectionTextureView",
                                                    "checkPlayingAndCallPrepareAndPlayIfNeeded called - but Player was not prepared already...");
                                            textureView.openVideo();
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            }
                    );
                } catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }

            public final void onAnimationRepeat(Animation animation)
            {
            }

            public final void onAnimationStart(Animation animation)
            {
                try {
                    // A player that is playing or preparing is released first, so openVideo builds
                    // a fresh player from the current video data. In state 3, openVideo would
                    // otherwise return early.
                    if (videoView.playerState == 3 || videoView.playerState == 1) {
                        videoView.releasePlayer();
                    }
                    videoView.openVideo();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
        carImage.startAnimation(alphaAnimation);
        if (carImageOverlay != null)
        {
            AlphaAnimation overlayAnimation = new AlphaAnimation(1.0F, 0.0F);
            overlayAnimation.setDuration(1000L);
            carImageOverlay.startAnimation(overlayAnimation);
        }
    }

    /**
     * Requires carImage and videoView from setCarSelectionBean, and leaves any running animation
     * in place.
     */
    public final void showImmediately()
    {
        carImage.setVisibility(VISIBLE);
        if (carImageOverlay != null)
        {
            carImageOverlay.setVisibility(VISIBLE);
        }
        videoView.releasePlayer();
        animatingOut = false;
    }

    public CarSelection getCarSelectionBean()
    {
        return selectionBean;
    }

    /**
     * Shared by every CarView and keyed by uniqueName, plus "_simple" for the simple layout. A
     * null bitmap from the content manager is stored too, so that key is loaded again on the next
     * call.
     */
    public static HashMap<String, Bitmap> thumbnailCache = new HashMap<>();
    public void setCarSelectionBean(CarSelection carSelection)
    {
        selectionBean = carSelection;



        String key = selectionBean.uniqueName;

        // The caption is searched for once. If the current children lack it, the simple layout is
        // inflated into this view and the choice is remembered, so later calls skip both steps.
        if (captionView == null && !simpleLayout)
        {
            captionView = ((TextView) findViewById(R.id.caption));
            if (captionView == null)
            {
                simpleLayout = true;
                inflate(getContext(), R.layout.carviewsimple_layout, this);
            }
        }
        if (simpleLayout)
        {
            key += "_simple";
        }
        if (captionView != null)
        {
            captionView.setText(selectionBean.displayName);
        }

        ViewGroup.LayoutParams layoutParams;

        // In the tablet full layout, height is 35% of position.y. For example, y 1000 gives height
        // 350 and width round(350 * 1.1428572) = 400.
        if (GTKApp.isTablet() && !simpleLayout)
        {
            carHeight = Math.round(selectionBean.position.y * 0.35f);
            carWidth = Math.round(carHeight * aspectRatio);
        } else {
            if (simpleLayout)
            {
                // In the simple layout, width is position.x with a 16:9 height. For example, x 640
                // gives height 360.
                carWidth = Math.round(selectionBean.position.x);
                carHeight = Math.round(carWidth / (16f / 9f));
            } else {
                // In the phone full layout, width is position.x minus twice the scale. For
                // example, x 400 and scale 10 give width 380 and height round(380 / 1.5) = 253.
                carWidth = Math.round(selectionBean.position.x - 2f * selectionBean.scale);
                carHeight = Math.round(carWidth / aspectRatio );
            }
        }

        if (frameLayout == null)
        {
            frameLayout = (RelativeLayout) findViewById(R.id.carFrame);
        }
        // The frame's existing layout params are edited in place rather than replaced.
        layoutParams = frameLayout.getLayoutParams();
        layoutParams.height = carHeight;
        layoutParams.width = carWidth;



        Bitmap bitmap = thumbnailCache.get(key);
        if (bitmap == null)
        {
            // The thumbnail name differs by layout: the simple layout uses the
            // movie_thumb_car_pad_ asset, and the full layout uses the grey variant.
            if (simpleLayout) {
                bitmap = ((GTKApp) AppApplication.getAppContext()).getContentManager().getBitmap("movie_thumb_car_pad_" + selectionBean.uniqueName);
            } else {
                bitmap = ((GTKApp) AppApplication.getAppContext()).getContentManager().getBitmap("movie_thumb_grey_car_pad_" + selectionBean.uniqueName);

            }
            thumbnailCache.put(key, bitmap);
        }


        if (carImage == null)
        {
            carImage = ((ImageView) findViewById(R.id.carImage));
        }
        carImage.setImageBitmap(bitmap);
        // A hardware layer lets the alpha fades run on a GPU texture instead of redrawing the
        // bitmap each frame.
        carImage.setLayerType(LAYER_TYPE_HARDWARE, null);
        carImage.setVisibility(VISIBLE);
        if (carImageOverlay == null)
        {
            carImageOverlay = ((ImageView) findViewById(R.id.carImageOverlay));
        }
        if (carImageOverlay != null)
        {
            carImageOverlay.setVisibility(VISIBLE);
        }
        if (videoView == null)
        {
            videoView = ((CarSelectionTextureView) findViewById(R.id.carVideo));
        }
        videoView.setVisibility(VISIBLE);
        // Setting new video data releases any player left from an earlier selection. The sortOrder
        // is used as the video's resource id.
        videoView.setVideoData(selectionBean.sortOrder);
        // Clears fade state so that an animateVisibility call left over from the previous
        // selection does nothing.
        animatingOut = false;
        fadeEnabled = false;
    }

    public String toString()
    {
        // Falls back to "no car" when there is no caption view, as in the simple layout or before
        // setCarSelectionBean.
        if (captionView != null) {
            return captionView.getText().toString();
        }
        return "no car";
    }
}
