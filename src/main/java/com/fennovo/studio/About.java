/*
 * Shows the about screen: BaseActivity runs the layout, title and data steps in order, and the
 * data step fills the version label with the app's version name read from the package manager.
 */
package com.fennovo.studio;

import android.content.pm.PackageManager;
import android.widget.TextView;

import com.fennovo.fac.R;

/**
 * The app's name and version.
 */
public class About extends BaseActivity {

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_about);
    }

    @Override
    protected void initView() {
        setupToolbar(this, R.string.about_title);
    }

    @Override
    protected void initData() {
        String version;
        try {
            // Flag 0 asks for no extra package details; only versionName is read.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The package-name lookup fails only with NameNotFoundException; the label is then
            // still filled, with an empty version.
            version = "";
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
    }
}
