/*
 * Update checker that always reports UPDATING with no description; its startUpdate does nothing.
 */
package com.fennovo.studio.update;

import android.content.Context;

public class UpdatingChecker extends UpdateChecker {
    @Override
    public void checkUpdate(Context context, UpdateChecker.UpdateCallback callback) {
        callback.onResult(UpdateChecker.UpdateStatus.UPDATING, null);
    }

    @Override
    protected void startUpdate(Context context) {

    }
}
