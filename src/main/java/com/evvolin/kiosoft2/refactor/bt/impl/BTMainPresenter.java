package com.evvolin.kiosoft2.refactor.bt.impl;

import com.evvolin.kiosoft2.refactor.bt.IBTMainPresenter;
import com.evvolin.kiosoft2.refactor.bt.IBTMainView;

/**
 * Presenter of the BLE flow, holding its view until onDestroy. MainActivity still runs every step
 * itself, so a reply needs no further handling here.
 */
public class BTMainPresenter<V extends IBTMainView> implements IBTMainPresenter {

    private V mView;

    public BTMainPresenter(V view) {
        mView = view;
    }

    @Override
    public void onBtDataReturned(byte[] data) {
    }

    @Override
    public void onDestroy() {
        mView = null;
    }
}
