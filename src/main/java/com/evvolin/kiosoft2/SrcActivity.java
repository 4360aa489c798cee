package com.evvolin.kiosoft2;

import android.os.Bundle;

/**
 * Placeholder for the location (SRC) screen: the frame with its title only.
 */
public class SrcActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFrame(R.layout.content_plain);
        mTitle.setText(R.string.frame_title_src);
    }
}
