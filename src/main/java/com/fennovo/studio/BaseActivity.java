/*
 * Gives every screen the same start-up order: onCreate calls the subclass's initLayout, initView
 * and initData one after another. A screen can therefore look up views in initView once initLayout
 * has set the content, and fill them in initData. Subclasses also get short toasts and a helper
 * that sets the action bar title.
 */
package com.fennovo.studio;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Base of the app's screens: onCreate runs initLayout(), initView() and initData() in that order.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * The runtime subclass's simple name, e.g. "About" for the about screen.
     */
    protected final String TAG = getClass().getSimpleName();
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        initView();
        initData();
    }

    protected abstract void initLayout();

    protected abstract void initView();

    protected abstract void initData();

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
    }

    /** Shows the title in the screen's action bar. */
    protected void setupToolbar(Activity activity, int titleRes) {
        // getSupportActionBar returns null when the theme has no action bar; the title is then not
        // set.
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }
}
