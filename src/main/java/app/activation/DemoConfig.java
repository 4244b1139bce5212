package app.activation;

import app.alvania.bt.model.RadioDevice;

/**
 * The device of the dashboard's demo mode (address 12:34:56:78:43): no accessory is connected, and
 * each command is applied as its own reply.
 */
public class DemoConfig {
    public static final String ADDRESS = "12:34:56:78:43";

    public static RadioDevice create() {
        RadioDevice device = new RadioDevice("DEMO0001", "appi demo", ADDRESS);
        device.rank = 0;
        device.batteryLevel = 4;
        device.mode = "T";
        device.volume = 5;
        device.channel = 1;
        device.kit = 1;
        device.autoAcceptCall = false;
        device.isPublic = true;
        device.isEco = false;
        device.ptiStatus = 0;
        device.sidetone = 3;
        device.haveSidetone = true;
        device.region = 1;
        return device;
    }
}
