package io.github.tortetor.music.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * An edit field with an icon at its start (android:drawableStart in the layout).
 */
public class IconEditTextView extends AppCompatEditText {

    public IconEditTextView(Context context) {
        super(context);
    }

    public IconEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CharSequence getInputText() {
        return getText();
    }
}
