/*
 * Serves as a base activity that locks the device down when the kiosk_mode setting is on. The
 * onCreate overloads all lead to one that picks the theme, switches navigation bar and buttons
 * through Tools, lays a touch-catching strip over the status bar, and takes the title from the
 * activity label; onDestroy undoes the home-key lock and the strip. Back is swallowed unless
 * Tools.isHandyparkOnly allows leaving, and F3 or F4 toggles the soft keyboard. currentFocus and
 * isPaused, kept by the focus and lifecycle callbacks, let collapse_now keep closing the
 * notification panel.
 */
package de.dallatix.gps.mde.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.HomeKeyLocker;
import de.dallatix.gps.mde.tools.Tools;

import java.lang.reflect.Method;

public class KioskActivity extends Activity {
    Handler collapseNotificationHandler; // used to force collapsing status bar completely
    /**
     * Window focus from onWindowFocusChanged and pause state from onPause and onResume;
     * collapse_now keeps collapsing only while both are false.
     */
    boolean currentFocus, isPaused;
    /**
     * Runs the call-state polling task posted by startCallIntentWatcher.
     */
    final Handler handler = new Handler();
    /**
     * Overlay from blockStatusBarView, or null when none was made (kiosk mode off, or API 23 and
     * up); onDestroy removes it when set.
     */
    View disableStatusBarView;

    public static final String[] ALLOWED_FRONT_TASKS = {
            "com.android.settings/com.android.settings.bluetooth.BluetoothPairingDialog"};

    public KioskActivity() {
        isPaused = false;
    }

    protected void onCreate(Bundle savedInstanceState, boolean showHomeAsUp, int theme) {
        super.onCreate(savedInstanceState);

        final SharedPreferences prefs = getSharedPreferences("gps", Context.MODE_PRIVATE);

        Log.i("KioskActivity", "onCreate: " + Build.MODEL);

        // On this device model a broadcast passes a home-key flag, the inverse of kiosk_mode, and
        // a navigation-bar flag; it is sent whatever theme is chosen below.
        if(Build.MODEL.equals("NAUTIZ_X2")||Build.MODEL.equals("Nautiz X2")) {
            Log.i("KioskActivity", "onCreate: set USERDEFINE for X2");
            Intent intent = new Intent("android.intent.action.USERDEFINE");
            intent.putExtra("home_key", !Tools.getBooleanSetting(prefs, "kiosk_mode", R.bool.kiosk_mode));
            intent.putExtra("set_NavigationBar", false);
            sendBroadcast(intent);
        }

        // A theme of 0 means none was given: kiosk_mode is read into the shared Consts.KIOSK_MODE,
        // which onDestroy reads later, and the theme follows from it; an explicit theme skips all
        // kiosk setup.
        if (theme == 0) {
            // Apply activity theme
            Consts.KIOSK_MODE = Tools.getBooleanSetting(prefs, "kiosk_mode", R.bool.kiosk_mode);

            if (Consts.KIOSK_MODE) {
                setTheme(R.style.ActionBarThemeKiosk);
                Tools.setNavigationBarHide(true);
                Tools.setDisableButtons(true);
                // -2 asks blockStatusBarView for the system status bar height.
                disableStatusBarView = blockStatusBarView(this, -2);
            } else {
                setTheme(R.style.ActionBarThemeNoKiosk);
                Tools.setNavigationBarHide(false);
                Tools.setDisableButtons(false);
            }
        } else {
            setTheme(theme);
        }

        try {
            PackageManager pm = getPackageManager();
            // Uses the label declared for this activity, falling back to an empty title when the
            // component cannot be found.
            setTitle(pm.getActivityInfo(getComponentName(), 0 ).loadLabel(pm).toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            setTitle("");
        }

        if(getActionBar() != null)
            getActionBar().setDisplayShowHomeEnabled(showHomeAsUp);
    }

    protected void onCreate(Bundle savedInstanceState, boolean showHomeAsUp) {
        onCreate(savedInstanceState, showHomeAsUp, 0);
    }

    protected void onCreate(Bundle savedInstanceState, int theme) {
        onCreate(savedInstanceState, false, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The plain lifecycle entry shows the home icon and lets kiosk_mode choose the theme.
        onCreate(savedInstanceState, true, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here and set in onPause, so a collapse_now loop stops while the activity is
        // paused.
        isPaused = false;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Layouts with a view named title mirror the title there; before a layout is set the
        // lookup finds nothing and only the window title changes.
        final TextView tv = findViewById(R.id.title);
        if(tv!=null) tv.setText(title);
    }

    ResourcesImpl mResourcesImpl = null;

    @Override
    public Resources getResources() {
        // Created on the first call; later calls return the same wrapper.
        if(mResourcesImpl==null) mResourcesImpl = new ResourcesImpl(super.getResources());
        return mResourcesImpl;
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i("KioskActivity", "onPause");

        // Called before isPaused is set, so this hook still sees the activity as not paused.
        forceForeground();

        isPaused = true;
    }

    @Override
    protected void onDestroy() {

        if(Consts.KIOSK_MODE) {
            HomeKeyLocker.getInstance().unlock();
        }

        if(disableStatusBarView!=null) {
            unblockStatusBarView(getApplicationContext(), disableStatusBarView);
        }

        super.onDestroy();
    }

    /**
     * Waits 3 seconds, then checks the call state every second; once the phone is idle it calls
     * forceForeground once and stops polling.
     */
    public void startCallIntentWatcher() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        Runnable handlerTask = new Runnable() {
            @Override
            public void run() {

                if(tm.getCallState()==TelephonyManager.CALL_STATE_IDLE) {
                    forceForeground();
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        };

        handler.postDelayed(handlerTask, 3000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.i("onKeyDown.main", keyCode + ": " + KeyEvent.keyCodeToString(keyCode) + ", canExit: " + Tools.isHandyparkOnly(this));

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back leaves the screen only when isHandyparkOnly allows it; otherwise returning
                // true consumes the key.
                if(Tools.isHandyparkOnly(this)) {
                    return super.onKeyDown(keyCode, event);
                } else {
                    return true;
                }
            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_F4:
                // toggle the soft keyboard
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
        }

        Log.i("onKeyDown.main", keyCode + ": " + KeyEvent.keyCodeToString(keyCode));
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        Log.i("KioskActivity", "onWindowFocusChanged: window=" + getClass().getSimpleName() + ", hasFocus=" + hasFocus + ", isPaused=" + isPaused);

        super.onWindowFocusChanged(hasFocus);

        currentFocus = hasFocus;
    }

    // collapse, forcefully
    public void collapse_now() {
        // Made on first use, bound to the looper of the calling thread.
        if (collapseNotificationHandler == null) {
            collapseNotificationHandler = new Handler();
        }

        // collapse repeatedly while the window has no focus

        if (!currentFocus&&!isPaused) {
            // First attempt after 300 ms, then every 100 ms until focus returns or the activity
            // pauses; nothing is posted when either already holds at the call.
            collapseNotificationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // StatusBarManager.collapsePanels is hidden from the public SDK, so it is
                        // reached by reflection; a failure is printed and the loop goes on.
                        Object service = getSystemService("statusbar");
                        Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

                        Method collapse = statusbarManager.getMethod("collapsePanels");

                        collapse.setAccessible(true);
                        collapse.invoke(service);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (!currentFocus&&!isPaused) collapseNotificationHandler.postDelayed(this, 100);
                }
            }, 300);
        }
    }

    public static void unblockStatusBarView(Context context, View popupView) {
        WindowManager manager = ((WindowManager) context.getSystemService(WINDOW_SERVICE));

        try {
            // Removing a view that was never added throws IllegalArgumentException, which is
            // ignored so callers can pass any result of blockStatusBarView.
            manager.removeView(popupView);
        } catch (IllegalArgumentException ex) {
            // view is not attached
        }
    }

    public static View blockStatusBarView(Context context, int heightPixels) {
        // From Android M on no overlay is added and null is returned.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i("ViewRootImpl", "prevent blockStatusBarView");
            return null;
        }

        WindowManager manager = ((WindowManager) context.getApplicationContext().getSystemService(
                Activity.WINDOW_SERVICE));

        Activity activity = ((Activity)context);

        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        localLayoutParams.gravity = Gravity.TOP;
        // FLAG_NOT_FOCUSABLE leaves key input with the activity, and FLAG_NOT_TOUCH_MODAL lets
        // touches outside the strip reach the windows beneath it.
        localLayoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        // Draws over status bar
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        int statusBarHeight = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Only -2 with a known status bar dimension uses that height; any other value is used as
        // given, and -2 stays -2 when the resource is missing.
        if (resourceId > 0 && heightPixels == -2) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        } else
            statusBarHeight = heightPixels;

        localLayoutParams.height = statusBarHeight;

        localLayoutParams.format = PixelFormat.TRANSPARENT;
        CustomViewGroup view = new CustomViewGroup(context);

        try {
            // If adding fails the error is ignored and the unattached view is still returned.
            manager.addView(view, localLayoutParams);
        } catch (Exception ex) {
            // overlay could not be added
        }

        return view;
    }

    /**
     * Empty container used as the overlay; it places no children and intercepts every touch that
     * reaches it.
     */
    private static class CustomViewGroup extends ViewGroup {
        public CustomViewGroup(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        // Intercept touch events.
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return true;
        }
    }

    /**
     * Empty here; it is public and non-final, so a subclass can supply what onPause and the call
     * watcher trigger.
     */
    public void forceForeground() {
    }

    /**
     * Wraps the activity's resources with the same assets, metrics and configuration, changing
     * only one boolean lookup.
     */
    static class ResourcesImpl extends Resources {
        int targetId = 0;

        ResourcesImpl(Resources parent) {
            super(parent.getAssets(), parent.getDisplayMetrics(), parent.getConfiguration());
            // Id of the framework boolean split_action_bar_is_narrow; it stays 0 if the system has
            // no such resource.
            targetId = Resources.getSystem().getIdentifier("split_action_bar_is_narrow", "bool", "android");
        }

        @Override
        public boolean getBoolean(int id) throws NotFoundException {
            // A request for that id answers true whatever the real value is; every other id goes
            // to the normal lookup.
            if (targetId == id) {
                return true;
            }
            return super.getBoolean(id);
        }
    }
}
