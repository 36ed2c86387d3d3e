package com.fennovo.studio.view;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fennovo.fac.R;

/**
 * The max-task EditTextPreference. Its own text box is the dialog's dialog_maxtask field, placed in
 * the dialogLayout's maxtask_container (the platform asks that box for the keyboard when the dialog
 * opens, so it must be in the dialog).
 */
public class MaxTaskPreference extends EditTextPreference {

    public MaxTaskPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        editText.setId(R.id.dialog_maxtask);
        ((ViewGroup) dialogView.findViewById(R.id.maxtask_container)).addView(editText,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
