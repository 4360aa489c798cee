package com.evvolin.kiosoft2.refactor.bt;

/**
 * Presenter half of the BLE flow: gets every complete, decrypted reply from the view.
 */
public interface IBTMainPresenter {

    void onBtDataReturned(byte[] data);

    void onDestroy();
}
