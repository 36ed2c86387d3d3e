/*
 * Update checker that always reports NO_UPDATE with no description; starting an update does
 * nothing.
 */
package com.fennovo.studio.update;

import android.content.Context;

public class NoUpdateChecker extends UpdateChecker {
    @Override
    public void checkUpdate(Context context, UpdateChecker.UpdateCallback callback) {
        callback.onResult(UpdateChecker.UpdateStatus.NO_UPDATE, null);
    }

    @Override
    public void startUpdate(Context context) {

    }
}
