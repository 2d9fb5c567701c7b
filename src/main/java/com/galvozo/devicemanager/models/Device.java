/*
 * Contract for a connectable earbud device: starting authentication, connecting, releasing,
 * sending raw bytes, reporting BLE and classic names and addresses, and battery and charging state
 * for each pod and the case.
 */
package com.galvozo.devicemanager.models;

public interface Device {
    void startAuth();
    void connect();
    void release();

    boolean send(byte[] data);

    boolean isConnected();

    String getBleName();
    String getBleAddress();
    String getBtName();
    String getClassicAddress();

    int getLeftPodBatteryLevel();
    int getRightPodBatteryLevel();
    int getCaseBatteryLevel();

    boolean isLeftPodCharging();
    boolean isRightPodCharging();
    boolean isCaseCharging();
}
