/*
 * Update checker that always reports ERROR with no description and does nothing when asked to
 * start an update.
 */
package com.fennovo.studio.update;

import android.content.Context;

public class ErrorUpdateChecker extends UpdateChecker {
    @Override
    public void checkUpdate(Context context, UpdateChecker.UpdateCallback callback) {
        callback.onResult(UpdateChecker.UpdateStatus.ERROR,null);
    }

    @Override
    public void startUpdate(Context context) {

    }
}
