/*
 * A ProgressDialog that, when it loses window focus, looks up the top activity of the foreground
 * task and compares its "package/class" name against KioskActivity.ALLOWED_FRONT_TASKS. If the
 * name is not in that list, it logs the block, broadcasts a request to close system dialogs and
 * asks the owning activity to return to the foreground. If the name is in the list, the other
 * activity is left in front.
 */
package de.dallatix.gps.mde.widget;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import de.dallatix.gps.mde.AdminSettingsActivity;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.ui.KioskActivity;
import de.dallatix.gps.mde.ui.LoginActivity;
import de.dallatix.gps.mde.ui.MainActivity;

import java.util.Arrays;

/**
 * We try to provide a UI component to avoid staying out of kiosk mode
 */
public class KioskProgressDialog extends ProgressDialog {
    private Context context;
    public KioskProgressDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }
    public KioskProgressDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            // getRunningTasks(1) asks for at most one task, and get(0) relies on that list having
            // an entry.
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The first in the list of RunningTasks is always the foreground task.
            ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
            ComponentName topActivity = foregroundTaskInfo.topActivity;
            // Without a top activity there is nothing to compare, so the dialog takes no action.
            if (topActivity == null) {
                return; // something wrong
            }
            // Builds the same "package/class" form the allowed list holds, e.g. package
            // "org.example" and class "org.example.Main" give "org.example/org.example.Main".
            String foregroundTaskPackageName = topActivity.getPackageName() + "/" + topActivity.getClassName();
            // Matching is exact string equality, so a name that differs only in case or spacing
            // counts as not allowed.
            if (!Arrays.asList(KioskActivity.ALLOWED_FRONT_TASKS).contains(foregroundTaskPackageName)) {
                Logger.i("KioskProgressDialog", "Block " + foregroundTaskPackageName);
                Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(intent);
                // Only these three activity types are brought back; any other context gets only
                // the close broadcast.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).forceForeground();
                } else if (context instanceof AdminSettingsActivity) {
                    ((AdminSettingsActivity) context).forceForeground();
                } else if (context instanceof LoginActivity) {
                    ((LoginActivity) context).forceForeground();
                }
            }
        }
    }
}
