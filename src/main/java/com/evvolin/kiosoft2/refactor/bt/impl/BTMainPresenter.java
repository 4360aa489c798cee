package com.evvolin.kiosoft2.refactor.bt.impl;

import com.evvolin.kiosoft2.refactor.bt.IBTMainPresenter;
import com.evvolin.kiosoft2.refactor.bt.IBTMainView;

/**
 * Presenter of the BLE flow. MainActivity still runs every step itself, so the presenter keeps
 * no view and does nothing with a reply.
 */
public class BTMainPresenter<V extends IBTMainView> implements IBTMainPresenter {

    public BTMainPresenter(V view) {
    }

    @Override
    public void onBtDataReturned(byte[] data) {
    }

    @Override
    public void onDestroy() {
    }
}
