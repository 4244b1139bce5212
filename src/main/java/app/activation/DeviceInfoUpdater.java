/*
 * Maps the positional values of a device-info reply onto the fields of the manager's current
 * RadioDevice. The first ten values are read unconditionally; each value from index 10 on is read
 * only when the reply is long enough to contain it. The alert values at indexes 12 and 13 are
 * parsed together into an int array.
 */
package app.activation;

import android.util.Log;

import app.alvania.bt.model.RadioDevice;

/**
 * Copies a device-info reply into the manager's current RadioDevice. Setting deviceInfoReceived
 * afterwards ends the APC02 wait in ConnectionThread.
 */
public final class DeviceInfoUpdater implements Runnable {
    public final BluetoothConnectionManager manager;
    public final NamedValues info;

    public DeviceInfoUpdater(BluetoothConnectionManager manager, NamedValues info) {
        this.manager = manager;
        this.info = info;
    }

    @Override
    public final void run() {
        RadioDevice radioDevice = manager.device.get();
        // Indexes 0 to 9 must exist, and all but index 2 must parse as ints. A shorter or
        // non-numeric reply throws out of run() before deviceInfoReceived is set, so
        // ConnectionThread keeps resending APC02.
        radioDevice.rank = Integer.parseInt(info.values[0]);
        radioDevice.batteryLevel = Integer.parseInt(info.values[1]);
        radioDevice.mode = info.values[2];
        radioDevice.volume = Integer.parseInt(info.values[3]);
        radioDevice.channel = Integer.parseInt(info.values[4]);
        radioDevice.kit = Integer.parseInt(info.values[5]);
        // Flags count as true for any value above zero: "2" gives true, while "0" or "-1" gives
        // false.
        radioDevice.autoAcceptCall = Integer.parseInt(info.values[6]) > 0;
        radioDevice.isPublic = Integer.parseInt(info.values[7]) > 0;
        radioDevice.voxLevel = Integer.parseInt(info.values[8]);
        radioDevice.isEco = Integer.parseInt(info.values[9]) > 0;
        if (info.values.length > 10) {
            radioDevice.isDefaultPtt = Integer.parseInt(info.values[10]) > 0;
        } else {
            // A reply of exactly ten values leaves isDefaultPtt true.
            radioDevice.isDefaultPtt = true;
        }

        if (info.values.length > 11) {
            radioDevice.ptiStatus = Integer.parseInt(info.values[11]);
        }

        String ptiAlertHexa = "";
        if (info.values.length > 12) {
            ptiAlertHexa = info.values[12];
            // With exactly 13 values, only the first three parsed entries fill a six-slot array
            // and slots 3 to 5 stay 0. Value 12 must then parse to at least three entries.
            if(info.values.length <= 13){
                int[] initialPtiAlert = new int[6];
                int[] ptiAlertValues = ApcCommands.StringToHex(ptiAlertHexa, ",");
                initialPtiAlert[0] = ptiAlertValues[0];
                initialPtiAlert[1] = ptiAlertValues[1];
                initialPtiAlert[2] = ptiAlertValues[2];
                radioDevice.initialPtiAlert = initialPtiAlert;
            }
        }

        if(info.values.length > 13) {
            // Values 12 and 13 are joined into the six alerts. The result replaces any alert set
            // above.
            String ptiAlertLow = ptiAlertHexa + "," + info.values[13];
            radioDevice.initialPtiAlert = ApcCommands.StringToHex(ptiAlertLow, ",");
        }

        if(info.values.length > 14) {
            radioDevice.sidetone = Integer.parseInt(info.values[14]);
            radioDevice.haveSidetone = true;
        }

        if(info.values.length > 15){
            Log.i("BtConnectionManager", "region detected from get info = " + info.values[15]);
            try {
                radioDevice.region = Integer.parseInt(info.values[15]);
            } catch (Exception e) {
                Log.e("BtConnectionManager", "onSerialRead - Error read region", e);
                // An unparsable region falls back to 1 instead of aborting the update as other
                // fields would.
                radioDevice.region = 1;
            }

        }

        manager.device.set(radioDevice);
        manager.deviceInfoReceived.set(true);
    }
}
