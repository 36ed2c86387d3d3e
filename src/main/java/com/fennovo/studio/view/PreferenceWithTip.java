/*
 * A preference row that shows or hides a tip image from the static sharkApplication.showUpdateTip
 * flag each time its view is bound. showTip makes the image on the last bound view visible.
 */
package com.fennovo.studio.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.fennovo.fac.R;
import com.fennovo.studio.sharkApplication;

public class PreferenceWithTip extends Preference {

    private ImageView currentImage;

    public PreferenceWithTip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PreferenceWithTip(Context context, AttributeSet attrs) {
        super(context, attrs);
        }

    @Override
    public boolean isPersistent() {
        // Returning false keeps this preference from writing any value to SharedPreferences.
        return false;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The reference is replaced on every bind, so showTip reaches only the latest row view and
        // does nothing before the first bind.
        currentImage = (ImageView) view.findViewById(R.id.pref_current_img);

        if (sharkApplication.showUpdateTip) {
            currentImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the image's space, so the row does not shift.
            currentImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onClick() {
        super.onClick();
    }

    public void showTip() {
        if (currentImage != null) {
            currentImage.setVisibility(View.VISIBLE);
        }
    }

}
