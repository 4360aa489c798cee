package com.evvolin.kiosoft2;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * QR scanner screen that follows the device orientation (declared unlocked in the manifest).
 */
public class AnyOrientationCaptureActivity extends CaptureActivity {
}
