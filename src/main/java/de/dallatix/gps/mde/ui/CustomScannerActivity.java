package de.dallatix.gps.mde.ui;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The scanner screen of the vending-machine entry (zxing-android-embedded).
 */
public class CustomScannerActivity extends CaptureActivity {
}
