/*
 * Calls the BLE flow makes on its screen: dropping the link, reaching the service, failure and
 * refill dialogs, and the progress bar.
 */
package com.evvolin.kiosoft2.refactor.bt;

import com.evvolin.kiosoft2.services.BluetoothLeService;

/**
 * View half of the BLE flow (MainActivity).
 */
public interface IBTMainView {

    void disconnectBt();

    BluetoothLeService getBluetoothLeService();

    void ui_dialog_start_fail();

    void ui_dialog_get_noInfo();

    void ui_dialog_refill_account();

    void progressBarOn();

    void progressBarOff();
}
