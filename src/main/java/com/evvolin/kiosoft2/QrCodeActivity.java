package com.evvolin.kiosoft2;

import android.os.Bundle;

/**
 * Placeholder for the refill screen of PILIP builds: the frame with its title only.
 */
public class QrCodeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFrame(R.layout.content_plain);
        mTitle.setText(R.string.frame_title_qr_code);
    }
}
