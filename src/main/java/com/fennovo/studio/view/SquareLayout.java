/*
 * A RelativeLayout that forces itself square, with its width setting both sides.
 */
package com.fennovo.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {

	public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With a minimum of 0, each side takes the spec size, or 0 when the spec is unspecified.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));

		int childWidthSize = getMeasuredWidth();//得到缩放后的大小
		int childHeightSize= getMeasuredHeight();

		// 高度和宽度一样
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);

		// The exact width spec is passed for both sides, so a 400px-wide result lays out at 400 by
		// 400.
		super.onMeasure(heightMeasureSpec, heightMeasureSpec);
	}
}
