package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;

import app.activation.ApcCommands;
import app.activation.NamedValues;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the Bluetooth radio accessory, on the host that Robolectric's Bluetooth shadows
 * give the app: a bonded device with a headset profile and the serial (SPP) socket, over which it
 * answers the app's protocol as ApcCommands builds and parses it. APC01 is answered with its
 * serial, APC02 with its values, APC03 with the signal levels of the three ranks, and each setting
 * command is applied and echoed as its reply. send() writes a line of the accessory's own (a button
 * press, an alert, ANSWER, HANGUP).
 */
public class Accessory {
    public final BluetoothDevice device;
    public final BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
    /** Every command received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** false: the accessory stays silent (out of range of the serial link). */
    public volatile boolean answering = true;

    public String serial = "SN00042";
    public int rank = 0, battery = 3, volume = 5, channel = 1, kit = 1, vox = 0, sidetone = 2, region = 1, ptiStatus = 0;
    public String mode = "T";
    public boolean autoAccept, isPublic = true, eco, duplex, hasSidetone = true;
    public String rankAlerts = "0,0,0", intercomAlerts = "0,0,0";
    public int[] rankLevels = {4, 2, 0};

    private BluetoothSocket socket;
    private Thread listener;
    private volatile boolean running = true;

    public Accessory(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        HashSet<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    /** Starts answering on the serial socket that the app opens to the accessory. */
    public Accessory start() throws IOException {
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        listener = new Thread(() -> {
            StringBuilder line = new StringBuilder();
            try {
                while (running) {
                    if (fromApp.available() == 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    char c = (char) fromApp.read();
                    if (c != '\n') {
                        line.append(c);
                        continue;
                    }
                    String command = line.toString().trim();
                    line.setLength(0);
                    received.add(command);
                    if (answering) {
                        String reply = answer(ApcCommands.parseMessage(command));
                        if (reply != null)
                            send(reply);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the socket was closed: the accessory stops answering
            }
        }, "accessory");
        listener.setDaemon(true);
        listener.start();
        return this;
    }

    public void stop() {
        running = false;
    }

    /** Writes one line to the app, as the accessory does. */
    public synchronized void send(String line) throws IOException {
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        toApp.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        toApp.flush();
    }

    /** The values of the APC02 reply, in the order the app reads them. */
    public String info() {
        List<String> values = new ArrayList<>(List.of(String.valueOf(rank), String.valueOf(battery), mode, String.valueOf(volume),
                String.valueOf(channel), String.valueOf(kit), flag(autoAccept), flag(isPublic), String.valueOf(vox), flag(eco),
                duplex ? "0" : "1", String.valueOf(ptiStatus), rankAlerts, intercomAlerts));
        if (hasSidetone) {
            values.add(String.valueOf(sidetone));
            values.add(String.valueOf(region));
        }
        return ApcCommands.frame(NamedValues.create("APC02", values.toArray(new String[0])));
    }

    private static String flag(boolean on) {
        return on ? "1" : "0";
    }

    private static boolean on(String value) {
        return Integer.parseInt(value) > 0;
    }

    private String answer(NamedValues command) {
        String[] values = command.values;
        String value = values == null || values.length == 0 ? null : values[0];
        switch (command.name) {
            case "APC01":
                return ApcCommands.buildCommandWithValue("APC01", serial);
            case "APC02":
                return info();
            case "APC03":
                return ApcCommands.frame(NamedValues.create("APC03",
                        new String[]{String.valueOf(rankLevels[0]), String.valueOf(rankLevels[1]), String.valueOf(rankLevels[2])}));
            case "APC04":
                return ApcCommands.buildCommandWithValue("APC04", String.valueOf(battery));
            case "APC05": volume = Integer.parseInt(value); break;
            case "APC06": autoAccept = on(value); break;
            case "APC07": isPublic = on(value); break;
            case "APC08": vox = Integer.parseInt(value); break;
            case "APC09": eco = on(value); break;
            case "APC14": channel = Integer.parseInt(value); break;
            case "APC16": duplex = !on(value); break;
            case "APC18": ptiStatus = on(value) ? 1 : 0; break;
            case "APC22": sidetone = Integer.parseInt(value); break;
            case "APC10": case "APC11": case "APC12": case "APC17": case "APC23":
                break;
            default:
                return null;
        }
        return ApcCommands.frame(command);
    }
}
