/*
 * Draws a dismissable hint bubble over a parent layout: an outline around an anchor view, a filled
 * rounded box holding a title and a word-wrapped message, and a triangular arrow from the box to
 * the anchor. The constructor wraps the view in a full-size RelativeLayout and adds it to the
 * parent. onSizeChanged fixes the region the bubble may use and wraps the message once against it.
 * onDraw measures the anchor again, places the bubble and re-wraps until the line count settles.
 * HipViewQueue shows queued hints one at a time, chaining each to the next through the dismiss
 * callback and recording shown tags in a PreferenceStore so a seen hint is skipped later.
 */
package de.garvatia.gtk.gui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.PreferenceStore;

import java.util.ArrayList;

public final class HipView extends View {
    /**
     * Static, so it is shared by every instance; each constructor overwrites it before dpToPx is
     * first used.
     */
    private static DisplayMetrics displayMetrics;
    private final View anchor;
    private final ViewGroup parent;
    private Rect anchorRect = new Rect();
    private Rect parentRect = new Rect();
    /**
     * Anchor rectangle in the parent's coordinate space, recomputed from global rects in
     * onSizeChanged and in each onDraw.
     */
    private RectF anchorBounds = new RectF();
    private RectF bubbleBounds = new RectF();
    /**
     * Region the bubble may occupy, in view coordinates; set only by onSizeChanged and read by
     * buildArrowPath and the first wrap.
     */
    private RectF screenBounds = new RectF();
    private String title;
    private String text;
    private float padding;
    private float cornerRadius;
    private float inset;
    private float arrowHeight;
    private float gap;
    private float edgeMargin;
    private Paint borderPaint;
    private Paint textPaint = null;
    private Paint titlePaint;
    private float viewHeight;
    private float viewWidth;
    private Runnable onDismiss;
    /**
     * Wrapped message lines; null until onSizeChanged first runs, and onDraw and buildArrowPath
     * both call lines.size().
     */
    private ArrayList<String> lines;

    public HipView(final Context context, final ViewGroup parent, final View anchor, final String title, final String message, final int textColor, final int borderColor, final Runnable onDismiss) {
        super(context);
        this.anchor = anchor;
        this.parent = parent;
        this.title = title;
        text = message;
        this.onDismiss = onDismiss;

        // Must come before the dpToPx calls below, otherwise they would return the raw dp numbers
        // as pixels.
        displayMetrics = context.getResources().getDisplayMetrics();
        padding = dpToPx(3);
        cornerRadius = dpToPx(5);
        inset = dpToPx(10);
        arrowHeight = dpToPx(16);
        edgeMargin = inset;
        // The bubble sits 20dp from the anchor while the arrow is 16dp long, so the arrow tip
        // stops 4dp short of the anchor edge.
        gap = dpToPx(20);
        borderPaint = new Paint();
        borderPaint.setColor(ResourcesCompat.getColor(context.getResources(), R.color.red, null));
        borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setAlpha(255);
        borderPaint.setStrokeWidth(dpToPx(3));

        // Only used to obtain the default text size
        TextView tv = new TextView(context);
        titlePaint = new Paint();
        titlePaint.setColor(Color.WHITE);
        titlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setAlpha(255);
        titlePaint.setStyle(Paint.Style.STROKE);

        titlePaint.setTextSize(tv.getTextSize() * 1.5f);
        titlePaint.setTypeface(GTKApp.Fonts.boldTypeface);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAlpha(255);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(tv.getTextSize());
        textPaint.setTypeface(GTKApp.Fonts.thinTypeface);

        RelativeLayout visual = new RelativeLayout(context);

        // MATCH_PARENT for both dimensions, so the view and its wrapper cover the whole parent.
        RelativeLayout.LayoutParams fullSizeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(fullSizeParams);
        visual.addView(this);
        visual.setLayoutParams(fullSizeParams);
        // With a null parent the view is never attached and gets no touch listener, so it can't be
        // dismissed by touch and onDismiss never runs.
        if (this.parent != null) {
            this.parent.addView(visual);
            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View v, MotionEvent e) {
                    try {
                        if (e.getAction() == MotionEvent.ACTION_UP) {
                            setVisibility(GONE);
                            // Removes the RelativeLayout wrapper, and this view with it, from
                            // the parent.
                            HipView.this.parent.removeView(visual);

                            if (HipView.this.onDismiss != null) {
                                // Posted to the parent rather than run directly, so the dismiss
                                // callback runs after the current touch event has been handled.
                                HipView.this.parent.post(HipView.this.onDismiss);
                            }
                        }
                        // True is returned for every action so ACTION_DOWN is consumed; without
                        // that the view would not receive the ACTION_UP that dismisses it, and
                        // touches would reach the views beneath.
                        return true;
                    } catch (Throwable x) {
                        x.printStackTrace();
                        return false;
                    }
                }
            });
        }
        visual.bringToFront();
        bringToFront();

        // -2 means "keep the default colors"
        if (textColor != -2 && borderColor != -2) {
            textPaint.setColor(textColor);
            titlePaint.setColor(textColor);
            borderPaint.setColor(borderColor);
        }
    }

    private static float dpToPx(final int dp) {
        // Falls back to returning dp unchanged when no metrics have been stored yet.
        return (displayMetrics != null) ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics) : dp;
    }

    /**
     * Positions the bubble below, above or beside the anchor and returns the arrow pointing to it.
     */
    private Path buildArrowPath() {
        final Path arrowPath;
        // Horizontal centre of the anchor, where the tip of an up or down arrow points.
        float arrowX = anchorBounds.left + (Math.abs(anchorBounds.left - anchorBounds.right) / 2.0f);
        float arrowStartX;

        // Uses the same 1.2 spacing factors as onDraw. Example at density 1: title spacing 30
        // gives 36, two lines at spacing 20 give 48, so lineHeight is 84 and the padded height is
        // 104.
        float lineHeight = (titlePaint.getFontSpacing() * 1.2f) + (lines.size() * textPaint.getFontSpacing() * 1.2f);
        float bubbleHeightPadded = lineHeight + (inset * 2.0f);

        arrowPath = new Path();
        arrowPath.setFillType(Path.FillType.EVEN_ODD);

        // Below is tried first. With the 104 height from the example, an anchor bottom of 100 and
        // an edgeMargin of 10, this holds when 214 < screen bottom. The bubble then spans 120..224
        // and the arrow runs from (arrowX-10,120) up to (arrowX,104).
        if ((anchorBounds.bottom + bubbleHeightPadded + edgeMargin) < screenBounds.bottom) {
            bubbleBounds.left = screenBounds.left;
            bubbleBounds.top = anchorBounds.bottom + gap;
            bubbleBounds.right = screenBounds.right;
            bubbleBounds.bottom = bubbleBounds.top + bubbleHeightPadded;

            arrowPath.moveTo(arrowX - inset, bubbleBounds.top);
            arrowPath.lineTo(arrowX, bubbleBounds.top - arrowHeight);
            arrowPath.lineTo(arrowX + inset, bubbleBounds.top);
            arrowPath.lineTo(arrowX - inset, bubbleBounds.top);
        } else if ((anchorBounds.top - bubbleHeightPadded - edgeMargin) > screenBounds.top) {
            bubbleBounds.left = screenBounds.left;
            bubbleBounds.bottom = anchorBounds.top - gap;
            bubbleBounds.right = screenBounds.right;
            bubbleBounds.top = bubbleBounds.bottom - bubbleHeightPadded;

            arrowPath.moveTo(arrowX - inset, bubbleBounds.bottom);
            arrowPath.lineTo(arrowX, bubbleBounds.bottom + arrowHeight);
            arrowPath.lineTo(arrowX + inset, bubbleBounds.bottom);
            arrowPath.lineTo(arrowX - inset, bubbleBounds.bottom);
        } else {
            // Neither above nor below fits, so the bubble is centred vertically on the anchor and
            // placed beside it.
            float anchorHeight = anchorBounds.height();
            bubbleBounds.top = anchorBounds.top - ((bubbleHeightPadded - anchorHeight) / 2.0f);
            bubbleBounds.bottom = bubbleBounds.top + bubbleHeightPadded;
            float arrowY = bubbleBounds.top + (bubbleBounds.height() / 2.0f);
            // An anchor whose centre is right of the screen centre by more than edgeMargin gets
            // the bubble on its left with the arrow pointing right; otherwise the bubble goes on
            // its right.
            if (anchorBounds.left + (anchorBounds.width() / 2.0f) > (screenBounds.width() / 2.0f) + edgeMargin) {
                bubbleBounds.left = screenBounds.left;
                bubbleBounds.right = anchorBounds.left - gap;

                arrowPath.moveTo(bubbleBounds.right, arrowY - inset);
                arrowPath.lineTo(bubbleBounds.right + arrowHeight, arrowY);
                arrowPath.lineTo(bubbleBounds.right, arrowY + inset);
                arrowStartX = bubbleBounds.right;
            } else {
                bubbleBounds.left = anchorBounds.right + gap;
                bubbleBounds.right = screenBounds.right;

                arrowPath.moveTo(bubbleBounds.left, arrowY - inset);
                arrowPath.lineTo(bubbleBounds.left - arrowHeight, arrowY);
                arrowPath.lineTo(bubbleBounds.left, arrowY + inset);
                arrowStartX = bubbleBounds.left;
            }
            // Returns to the starting corner so the triangle is complete before onDraw closes it.
            arrowPath.lineTo(arrowStartX, arrowY - inset);
            return arrowPath;
        }
        return arrowPath;
    }

    /**
     * Word-wraps the message into lines fitting the available width.
     */
    private void layoutLines(final boolean useScreenBounds) {
        lines = new ArrayList<>();

        final Rect bounds = new Rect();
        // The first wrap uses screenBounds because no bubble has been placed yet; later wraps use
        // bubbleBounds, whose width depends on the placement chosen.
        final RectF availableRectF = (useScreenBounds ? screenBounds : bubbleBounds);
        float avWidth = availableRectF.width();
        // 10dp on each side, matching the inset at which onDraw starts each line.
        float avWidthPadded = avWidth - (dpToPx(10) * 2.0f);

        // Runs of spaces produce empty words, which the trim below collapses, so "a  b" wraps like
        // "a b".
        String[] words = text.split(" ");
        String accum = "";

        for (int i = 0; i < words.length; i++) {
            String nextAccum = (accum + ' ' + words[i]).trim();
            textPaint.getTextBounds(nextAccum, 0, nextAccum.length(), bounds);
            // Greedy wrap: a word that overflows starts a new line. A single word wider than the
            // width is never broken and ends up on a line of its own.
            if (bounds.width() > avWidthPadded) {
                lines.add(accum);
                accum = words[i];
            } else {
                accum = nextAccum;
            }
        }

        // Flushes the last partial line, so even an empty message yields one (empty) line.
        lines.add(accum);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            // getGlobalVisibleRect returns false when the view is not visible on screen, in which
            // case nothing at all is drawn.
            if (anchor != null && parent != null && anchor.getGlobalVisibleRect(anchorRect) && parent.getGlobalVisibleRect(parentRect)) {
                anchorBounds.left = anchorRect.left - parentRect.left;
                anchorBounds.top = anchorRect.top - parentRect.top;
                anchorBounds.right = anchorRect.right - parentRect.left;
                anchorBounds.bottom = anchorRect.bottom - parentRect.top;

                borderPaint.setStyle(Paint.Style.STROKE);
                // The anchor outline is drawn while the paint is still STROKE, before the style
                // switches to fill for the bubble.
                canvas.drawRoundRect(anchorBounds, cornerRadius, cornerRadius, borderPaint);
                // Re-layout until the line count no longer changes
                int lineCount = lines.size();
                // The bubble height depends on the line count, and in the side placement the
                // bubble width depends on where it sits, while the wrap width depends on the
                // bubble width. The loop ends only after a path built for the current count, so
                // the final path and bounds match the final lines.
                Path arrowPath = buildArrowPath();
                layoutLines(false);
                while (lines.size() != lineCount) {
                    lineCount = lines.size();
                    arrowPath = buildArrowPath();
                    layoutLines(false);
                }

                // The same paint fills the bubble and the arrow, so they merge into one shape.
                borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRoundRect(bubbleBounds, inset, inset, borderPaint);

                arrowPath.close();
                canvas.drawPath(arrowPath, borderPaint);

                String printText = title;
                float x = bubbleBounds.left + (inset);
                // Title baseline. With padding 3 and title spacing 30 it sits 33 below the bubble
                // top.
                float y = bubbleBounds.top + (padding) + (titlePaint.getFontSpacing());
                Paint p = titlePaint;
                int i = 0;

                while (true) {
                    canvas.drawText(printText, x, y, p);

                    if (i >= lines.size())
                        break;

                    printText = lines.get(i);
                    x = bubbleBounds.left + (inset);
                    y = bubbleBounds.top + (padding) + (titlePaint.getFontSpacing() * 1.2f);
                    y += (++i) * (textPaint.getFontSpacing() * 1.2f);
                    p = textPaint;
                }
            }
        } catch (Throwable x) {
            // Any failure is logged and the rest of this frame's drawing is skipped.
            Log.d("HipView", "", x);
        }
    }

    @Override
    protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected final void onSizeChanged(final int widthNew, final int heightNew, final int widthOld, final int heightOld) {
        super.onSizeChanged(widthNew, heightNew, widthOld, heightOld);
        try {
            // A 15dp margin on every side of the view bounds the region the bubble may use.
            final float edgeMarginPx = dpToPx(15);
            viewWidth = widthNew;
            viewHeight = heightNew;

            screenBounds.left = edgeMarginPx;
            screenBounds.top = edgeMarginPx;
            screenBounds.right = viewWidth - edgeMarginPx;
            screenBounds.bottom = viewHeight - edgeMarginPx;

            boolean anchorRight = true;
            if (anchor != null && parent != null && anchor.getGlobalVisibleRect(anchorRect) && parent.getGlobalVisibleRect(parentRect)) {
                anchorBounds.left = anchorRect.left - parentRect.left;
                anchorBounds.top = anchorRect.top - parentRect.top;
                anchorBounds.right = anchorRect.right - parentRect.left;
                anchorBounds.bottom = anchorRect.bottom - parentRect.top;

                // True when the anchor centre lies in the right half; without a visible anchor it
                // stays true. widthNew / 2 is integer division.
                anchorRight = (anchorBounds.left + (Math.abs(anchorBounds.left - anchorBounds.right) / 2.0f)) >= (widthNew / 2);
            }
            final float wMax = widthNew / 1.75f;
            final float hMax = heightNew / 1.75f;

            // Only the side facing the anchor is kept. Example: width 1080 at density 3 gives a
            // margin of 45 and a width of 990, over the cap of about 617. For a right-side anchor
            // left becomes 1035 - 617 ≈ 418.
            if (screenBounds.width() > wMax) {
                if (anchorRight) {
                    screenBounds.left = screenBounds.right - wMax;
                } else {
                    screenBounds.right = screenBounds.left + wMax;
                }
            } else if (screenBounds.height() > hMax) {
                screenBounds.top = screenBounds.bottom - hMax;
            }
            // Initialises lines before the first onDraw, which reads their count.
            layoutLines(true);
        } catch (Throwable x) {
            Log.d("HipView", "", x);
        }
    }

    public static final class HipViewQueue {
        private final Context context;
        private final ViewGroup parentView;
        /**
         * Public list that callers fill; showNext consumes it from the front.
         */
        public ArrayList<Item> items = new ArrayList<>();
        /**
         * The -2 pair makes every queued HipView keep its default colors.
         */
        private int fillColor = -2;
        private int strokeColor = -2;
        final PreferenceStore preferences;

        public HipViewQueue(final Context context, final ViewGroup parentView, PreferenceStore preferences) {
            this.context = context;
            this.parentView = parentView;
            this.preferences = preferences;
        }

        /**
         * A non-static inner class, so instances are created through a queue, as queue.new
         * Item(...).
         */
        public final class Item {
            View anchor;
            String title;
            String text;
            String tag = null;
            Runnable onDismiss = null;

            private Item(View anchor, String title, String text, String tag) {
                this.anchor = anchor;
                this.title = title;
                this.text = text;
                // The prefix is added unless already present, so "intro" becomes
                // "WhatsHipView_intro" and is never doubled. A null tag throws
                // NullPointerException here.
                this.tag = (tag.startsWith("WhatsHipView_") ? tag : "WhatsHipView_" + tag);
            }

            /**
             * The byte argument is not read; the call just delegates.
             */
            public Item(View anchor, String title, String text, String tag, byte unused) {
                this(anchor, title, text, tag);
            }

            private Item(View anchor, String title, String text, String tag, Runnable onDismiss) {
                this.anchor = anchor;
                this.title = title;
                this.text = text;
                this.onDismiss = onDismiss;
                this.tag = (tag.startsWith("WhatsHipView_") ? tag : "WhatsHipView_" + tag);
            }

            public Item(View anchor, String title, String text, String tag, Runnable onDismiss, byte unused) {
                this(anchor, title, text, tag, onDismiss);
            }
        }

        /**
         * Shows the next queued hint that has not been shown before.
         */
        public final void showNext() {
            // Items whose tag is already recorded are removed and skipped for good. An empty list
            // does nothing.
            while (items.size() > 0) {
                final Item item = items.remove(0);
                boolean show = true;

                if (preferences != null && item.tag != null) {
                    // Absent keys default to false, so unseen hints are shown. Without preferences
                    // every item is shown.
                    show = !preferences.getBoolean(item.tag, false);
                }

                if (show) {
                    // The HipView attaches itself to parentView in its constructor, so no
                    // reference is kept here.
                    new HipView(context, parentView, item.anchor, item.title, item.text, fillColor, strokeColor, new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                if (item.onDismiss != null) {
                                    try {
                                        item.onDismiss.run();
                                    } catch (Throwable x) {
                                        x.printStackTrace();
                                    }
                                }
                                if (item.tag != null && preferences != null) {
                                    // The tag is recorded only after dismissal, so a hint that is
                                    // never dismissed is shown again next time.
                                    preferences.putBoolean(item.tag, true);
                                }
                                // Dismissal starts the next hint, so only one is on screen at a
                                // time.
                                showNext();
                            } catch (Throwable x) {
                                x.printStackTrace();
                            }
                        }
                    });

                    // Stops after one hint; the rest wait for its dismissal.
                    break;
                }
            }
        }
    }
}
