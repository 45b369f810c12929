/*
 * An AlertDialog that, whenever its window loses focus, broadcasts a request to close system
 * dialogs and asks its owning activity to come back to the foreground, so the kiosk screen stays
 * in front. Every constructor keeps the passed context, because both the focus handler and the
 * resource-id button helpers depend on it. The foreground call is made only when that context is
 * one of three known activity types. The button helpers wrap setButton so that callers can pass
 * either a string resource id or literal text for each of the three button slots.
 */
package de.dallatix.gps.mde.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import de.dallatix.gps.mde.AdminSettingsActivity;
import de.dallatix.gps.mde.ui.LoginActivity;
import de.dallatix.gps.mde.ui.MainActivity;

/**
 * Dialog that closes system dialogs and brings the hosting activity back to the foreground when it loses focus.
 */
public class KioskDialog extends AlertDialog {
    /**
     * The context the dialog was built with. It sends the broadcast, resolves string ids and gives
     * access to the activity's forceForeground.
     */
    private Context context;

    public KioskDialog(Context context) {
        super(context);
        this.context = context;
    }
    public KioskDialog(Context context, int i) {
        super(context, i);
        this.context = context;
    }

    public KioskDialog(Context context, boolean b, OnCancelListener onCancelListener) {
        super(context, b, onCancelListener);
        this.context = context;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only losing focus triggers action, for example when a system panel or another window
        // comes on top; regaining focus does nothing.
        if (!hasFocus) {
            Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(intent);
            // Any other kind of context still gets the close broadcast but is not brought back to
            // the front.
            if (context instanceof MainActivity) {
                ((MainActivity) context).forceForeground();
            } else if (context instanceof AdminSettingsActivity) {
                ((AdminSettingsActivity) context).forceForeground();
            } else if (context instanceof LoginActivity) {
                ((LoginActivity) context).forceForeground();
            }
        }
    }

    /**
     * The id is resolved through the stored context because the setButton overload used here takes
     * text, not a resource id.
     */
    public void setPositiveButton(int titleResId, final OnClickListener listener) {
        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(titleResId), listener);
    }

    public void setPositiveButton(String text, final OnClickListener listener) {
        setButton(AlertDialog.BUTTON_POSITIVE, text, listener);
    }

    public void setNegativeButton(int titleResId, final OnClickListener listener) {
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(titleResId), listener);
    }

    public void setNegativeButton(String text, final OnClickListener listener) {
        setButton(AlertDialog.BUTTON_NEGATIVE, text, listener);
    }

    public void setNeutralButton(String text, final OnClickListener listener) {
        setButton(AlertDialog.BUTTON_NEUTRAL, text, listener);
    }

    public void setNeutralButton(int titleResId, final OnClickListener listener) {
        setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(titleResId), listener);
    }

}
