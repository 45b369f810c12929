package de.dallatix.gps.mde.tools;

/**
 * The HOME key lock of kiosk mode. The handheld firmware holds the whole-device lock
 * (Tools.setDisableButtons), which only the admin exit releases; unlock hands back only a lock
 * that HomeKeyLocker itself took, and it takes none.
 */
public class HomeKeyLocker {
    private static final HomeKeyLocker instance = new HomeKeyLocker();

    public static HomeKeyLocker getInstance() {
        return instance;
    }

    public void unlock() {
    }
}
