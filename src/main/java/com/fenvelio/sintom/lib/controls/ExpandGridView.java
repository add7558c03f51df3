package com.fenvelio.sintom.lib.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * While expanded, this grid grows to the full height of its items instead of scrolling, so it
 * can sit inside a scrolling screen.
 */
public class ExpandGridView extends GridView {
	private boolean expanded = false;

	public ExpandGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expanded) {
			// MAX_VALUE >> 2 is the largest size that fits a MeasureSpec.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
			getLayoutParams().height = getMeasuredHeight();
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
