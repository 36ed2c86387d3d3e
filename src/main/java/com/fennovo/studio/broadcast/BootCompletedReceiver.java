/*
 * Starts ClipboardService whenever this receiver is invoked, without checking the intent's action,
 * unless the smart clipboard preference is off.
 */
package com.fennovo.studio.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fennovo.fac.R;
import com.fennovo.studio.service.ClipboardService;
import com.logging.core.DebugLog;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The preference defaults to true, so the service starts if the user has never set it.
        boolean isOpenClip = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_smart_clipboard_key), true);

        DebugLog.debug("isOpenClip:  " + isOpenClip);

        if (isOpenClip) {
            Intent serviceIntent = new Intent(context, ClipboardService.class);
            context.startService(serviceIntent);
        }
    }

}
