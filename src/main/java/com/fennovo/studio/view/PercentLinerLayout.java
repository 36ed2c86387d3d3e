/*
 * Gives a LinearLayout a height derived from its measured width and a ratio read from the
 * PercentView attributes aspectX and aspectY. Only the two-argument constructor reads them, and
 * the other constructors leave both at 0, which turns the ratio off.
 */
package com.fennovo.studio.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.fennovo.fac.R;

public class PercentLinerLayout extends LinearLayout {

    private int aspectWidth;
    private int aspectHeight;
    
    public PercentLinerLayout(Context context) {
        super(context);
    }

    public PercentLinerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PercentView);
        aspectWidth = attributes.getInteger(R.styleable.PercentView_aspectX, 0);
        aspectHeight = attributes.getInteger(R.styleable.PercentView_aspectY, 0);

        attributes.recycle();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PercentLinerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Set measurement based on width
        if (aspectWidth > 0 && aspectHeight > 0) {
            // Integer math truncates the height: width 300 with aspectX 4 and aspectY 3 gives 225.
            // Children keep the sizes super.onMeasure gave them against the original height spec.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() * aspectHeight / aspectWidth);
        }
    }
}
