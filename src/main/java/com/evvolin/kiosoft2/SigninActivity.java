package com.evvolin.kiosoft2;

import android.os.Bundle;

import com.evvolin.kiosoft2.utils.CommonDialog;

/**
 * Placeholder sign-in screen: the frame with its title. After a logout it shows the reason
 * passed in the "title" and "msg" extras.
 */
public class SigninActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFrame(R.layout.content_plain);
        mTitle.setText(R.string.frame_title_signin);
        String msg = getIntent().getStringExtra("msg");
        if (msg != null) {
            CommonDialog.openSingleDialog(this, getIntent().getStringExtra("title"), msg);
        }
    }
}
