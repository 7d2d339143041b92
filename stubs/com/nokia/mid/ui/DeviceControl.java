package com.nokia.mid.ui;

/**
 * Plain stand-in for the Nokia UI API's DeviceControl: the phone's backlight and vibration motor,
 * which the emulator does not have. The calls do nothing.
 */
public class DeviceControl {
    public static void setLights(int light, int level) {
    }

    public static void startVibra(int frequency, long duration) {
    }
}
