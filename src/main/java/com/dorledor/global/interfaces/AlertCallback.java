package com.dorledor.global.interfaces;

/**
 * Callback of the AlertView buttons
 */
public interface AlertCallback {
    void onPositiveCallback();

    void onNegativeCallback();
}
