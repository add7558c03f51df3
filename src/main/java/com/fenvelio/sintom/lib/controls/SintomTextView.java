/*
 * A TextView that logs every touch event. On devices whose model starts with "sm-" running release
 * 7.0 with link clicks off, it consumes touches without passing them to TextView.
 */
package com.fenvelio.sintom.lib.controls;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.fenvelio.sintom.tools.Log;

public class SintomTextView extends TextView {
	private static String TAG = "SintomTextView";

	public SintomTextView(Context context) {
		super(context);
	}

	public SintomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SintomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch handling is skipped on Samsung devices with Android version 7.0 when links are not clickable
		if (Build.MODEL.toLowerCase().startsWith("sm-") && Build.VERSION.RELEASE.equals("7.0") && !getLinksClickable()) {
			com.fenvelio.sintom.tools.Log.d(TAG, "OnTouchEvent disabled on Samsung devices with Android version 7.0");
			// Returning true marks the event as handled, so the text view's own selection and
			// click handling never sees it.
			return true;
		} else {
			com.fenvelio.sintom.tools.Log.d(TAG, "OnTouchEvent enabled");
			return super.onTouchEvent(event);
		}
	}
}
