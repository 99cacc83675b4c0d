package de.garvatia.gtk.quickaction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.ipic.AnchorView;

/**
 * QuickAction Window
 *
 */
public final class QuickActionWindow extends PopupWindow implements KeyEvent.Callback {
	// Private
	private final WindowManager windowManager;
	private final Context context;
	private final LayoutInflater inflater;
	private AnchorView anchor;
	private Rect anchorRect;
	private ImageView arrowUp;
	private ImageView arrowDown;
	private ImageView image;
	private TextView infoText;
	View root;
	private String tag = "IPic";
	
	/**
	 * Constructor
	 *
	 * @param context Context
	 */
	public QuickActionWindow(Context context) {
		super(context);
		
		this.context = context;
		this.windowManager = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE));
		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException here.
		this.inflater = ((Activity) this.context).getLayoutInflater();
	}
	
	/**
	 * Constructor
	 *
	 * @param context Context
	 * @param anchor Anchor
	 * @param anchorRect Area of the anchor
	 * @param isIcon Hide the image if true
	 */
	@SuppressLint("InflateParams")
	public QuickActionWindow(Context context, AnchorView anchor, Rect anchorRect, boolean isIcon) {
		super(context);
		
		this.anchor = anchor;
		this.anchorRect = anchorRect;
		
		Log.d(tag, "(QuickActionWindow) mAnchor Point: " + this.anchorRect.toString());
		
		this.context = context;
		this.windowManager = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE));
		this.inflater = ((Activity) this.context).getLayoutInflater();
		// Any failure while building the view is only printed, leaving arrowUp, arrowDown, image
		// and infoText possibly null for later calls.
		try{
		// Inflated without a parent, so the layout's root params are ignored and the window size
		// comes from the WRAP_CONTENT mode set below.
		this.root = this.inflater.inflate(R.layout.quickaction_info, null);
		super.setContentView(root);
		
		super.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		super.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		this.arrowUp = (ImageView) root.findViewById(R.id.quickaction_arrow_up);
		this.arrowDown = (ImageView) root.findViewById(R.id.quickaction_arrow_down);
		this.infoText = (TextView) root.findViewById(R.id.quickaction_info_text);
		this.image = (ImageView) root.findViewById(R.id.quickaction_image);
		if(isIcon){
			// Alpha 0 keeps the image in the layout and still clickable, so the popup keeps its
			// size and the click listener set in setInfo still applies.
			image.setAlpha(0);
		}
		super.setFocusable(false);
		super.setTouchable(true);
		super.setOutsideTouchable(true);
		super.setAnimationStyle(R.style.QuickActionFadeInAndOut);
		}catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Position the arrow
	 *
	 * @param resArrowId R.id.quickaction_arrow_up or R.id.quickaction_arrow_down
	 * @param x Arrow x
	 */
	private void positionArrow(int resArrowId, int x) {
		// Any id other than R.id.quickaction_arrow_up selects the down arrow.
		final ImageView arrow = (resArrowId == R.id.quickaction_arrow_up) ? arrowUp : arrowDown;
		final ImageView arrowHide = (resArrowId == R.id.quickaction_arrow_up) ? arrowDown : arrowUp;
		
		arrowHide.setVisibility(View.GONE);
		arrow.setVisibility(View.VISIBLE);
		
		final RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
		// Only the left margin changes; x is measured from the left edge of the popup content.
		arrowParams.setMargins(x, arrowParams.topMargin, arrowParams.rightMargin, arrowParams.bottomMargin);
		arrow.setLayoutParams(arrowParams);
	}
	
	/**
	 * Show the popup window
	 */
	public final void showAnchored() {
		
		int x = 0;
		int anchorLeft = anchorRect.left;
		int anchorBottom = anchorRect.bottom;
		
		// The window is first shown at 0,0 so the content can be measured; update() below moves it
		// to its final place.
		super.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, 0, 0); //Required to get proper dimensions
		
		if (super.isShowing()) {
			//Default size
			int containerWidth = WindowManager.LayoutParams.WRAP_CONTENT;
			int containerHeight = WindowManager.LayoutParams.WRAP_CONTENT;
			
			super.getContentView().measure(containerWidth, containerHeight);
			int popupHeight = super.getContentView().getMeasuredHeight();
			int popupWidth = super.getContentView().getMeasuredWidth();
			
			//Get size of device
			Point size = new Point();
			windowManager.getDefaultDisplay().getSize(size);
			int screenWidth = size.x;
			
			//Get anchor coordinates
			int[] location = new int[2];
			anchor.getLocationInWindow(location);
			
			int arrowWidth = context.getResources().getDrawable(R.drawable.quickaction_arrow_up).getIntrinsicWidth();
			
			//Y on the screen
			int y = location[1] + anchorBottom;
			//Anchor left point on the screen
			int anchorScreenLeft = location[0] + anchorLeft;
			int halfArrowWidth = arrowWidth / 2;
			
			//Align arrow to the middle of icon .. and theres space between icon and popup box
			int left = anchorScreenLeft - halfArrowWidth - 20;
			
			int arrow;
			// The test uses the anchor's bottom within the anchor view, not its screen position,
			// to decide whether the popup fits above.
			if (anchorBottom - popupHeight > 0) {
				//Enough room above: show the popup above the anchor
				y -= popupHeight;
				arrow = R.id.quickaction_arrow_down;
			} else {
				arrow = R.id.quickaction_arrow_up;
			}
			
			//Not too far on the right
			if ((left + popupWidth) > screenWidth) {
				// Shifts the box left by its overflow, so its right edge lands on screenWidth;
				// e.g. left 300, width 200, screen 480 gives x 280.
				x = left - ((left + popupWidth) - screenWidth);	//Move the popup box to the left
			//Not too far on the left, otherwise x stays 0
			} else if (left >= 0) {
				// A negative left is not copied, so x stays 0 and the box sticks to the screen's
				// left edge.
				x = left;
			}
			
			int anchorWidth = anchor.getMeasuredWidth();
			//Arrow fits
			if (anchorWidth > x + popupWidth){
				positionArrow(arrow, 20);
			}
			//Does not fit, move the arrow
			else {
				// Arrow offset relative to the popup; e.g. anchorLeft 50, anchor width 100, popup
				// width 200, half arrow 10 gives 140.
				positionArrow(arrow, (anchorLeft - (anchorWidth - popupWidth) - halfArrowWidth));
			}
			// Width and height are the measured content size, replacing the WRAP_CONTENT layout
			// used for the first show.
			super.update(x, y, popupWidth, popupHeight);
		}
	}
	
	/**
	 * Add the information text for the popup
	 * @param tip Information text to be shown
	 * @param listener OnClickListener for the text and the image
	 */
	public final void setInfo(String tip, android.view.View.OnClickListener listener) {
		infoText.setText(tip);
		infoText.setOnClickListener(listener);
		image.setOnClickListener(listener);
	}
	
	/**
	 * Close the popup window if the back key has been released
	 */
	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				try {
					this.dismiss();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
				return true;
			}
		}
		return false;
	}
	
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	public final boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	public final boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}
}
