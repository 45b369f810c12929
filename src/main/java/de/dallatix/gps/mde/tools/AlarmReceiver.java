/*
 * Reacts to each broadcast it receives by opening LoginActivity and then calling
 * Tools.setupAutoSync with the same context.
 */
package de.dallatix.gps.mde.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.dallatix.gps.mde.ui.LoginActivity;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i("GPS-AlarmReceiver", "Starting LoginActivity");

        Intent i = new Intent(context, LoginActivity.class);
        // A receiver's context is not an activity and has no task of its own, so starting an
        // activity from it needs FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);

        Tools.setupAutoSync(context);
    }
}
