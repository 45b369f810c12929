package de.dallatix.gps.mde.tools;

/**
 * The HOME key lock of kiosk mode. The handheld firmware holds the lock (Tools.setDisableButtons);
 * unlock hands the key back.
 */
public class HomeKeyLocker {
    private static final HomeKeyLocker instance = new HomeKeyLocker();

    public static HomeKeyLocker getInstance() {
        return instance;
    }

    public void unlock() {
        Tools.setDisableButtons(false);
    }
}
