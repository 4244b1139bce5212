/*
 * Describes one radio: its identity (serial, name, address), its reported state and its settings,
 * and moves it between JSON and Android Parcel forms. A rank of -1 means no state has been read
 * yet; toJSON then writes only the three identity keys and fromJSON leaves every other field at
 * its default, while a rank of 0 or more carries the full state both ways. The Parcel constructor
 * and writeToParcel must keep the same field order and types, since the parcel holds no field
 * names.
 */
package app.alvania.bt.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioDevice implements Parcelable {
    // Radio Info
    public String serial;
    public String name;
    public String address;
    /**
     * -1 marks a value not yet known; rank in particular decides whether the state fields are
     * saved to JSON.
     */
    public int rank = -1;
    public int batteryLevel = -1;
    public String mode = null;
    public int volume = -1;
    public int channel = -1;
    public int kit = -1;

    // Radio Settings
    public boolean autoAcceptCall = false;
    public boolean isPublic = false;
    public int voxLevel = 0;
    public boolean isEco = false;
    public boolean isDefaultPtt = false;
    public int ptiStatus = -1;
    /**
     * Six zeros by default; fromJSON keeps this length when reading the saved values.
     */
    public int[] initialPtiAlert = new int[6];
    public int sidetone = 0;
    public boolean haveSidetone = false;
    public int region = 1;

    public static RadioDevice fromJSON(JSONObject jsonObject) {
        RadioDevice d = null;

        try {
            // The three identity keys are required: a missing one throws before the device is
            // created, so the method returns null.
            String serial = jsonObject.getString("serial");
            String name = jsonObject.getString("name");
            String address = jsonObject.getString("address");

            d = new RadioDevice(serial, name, address);

            if (jsonObject.has("rank")) {
                int rank = jsonObject.getInt("rank");

                // A negative saved rank leaves all state and settings at their defaults, as for a
                // device never queried.
                if (rank >= 0) {
                    d.rank = jsonObject.getInt("rank");
                    // Once rank is valid, every following key except mode and initialPtiAlert is
                    // required; a failure here is logged and the device is returned with only the
                    // fields read before it.
                    d.batteryLevel = jsonObject.getInt("batteryLevel");
                    // A device saved before its mode was known has no mode key.
                    d.mode = jsonObject.optString("mode", null);
                    d.volume = jsonObject.getInt("volume");
                    d.channel = jsonObject.getInt("channel");
                    d.kit = jsonObject.getInt("kit");
                    d.autoAcceptCall = jsonObject.getBoolean("autoAcceptCall");
                    d.isPublic = jsonObject.getBoolean("isPublic");
                    d.voxLevel = jsonObject.getInt("voxLevel");
                    d.isEco = jsonObject.getBoolean("isEco");
                    d.isDefaultPtt = jsonObject.getBoolean("isDefaultPtt");
                    d.ptiStatus = jsonObject.getInt("ptiStatus");

                    // The alert array is stored as a comma-joined string, e.g. "1,0,2,0,0,0"
                    // becomes [1,0,2,0,0,0]. The result keeps the length of the current array (6
                    // for a new device), so fewer values leave trailing zeros: "3,4" gives
                    // [3,4,0,0,0,0]. An empty value, written for a missing array, keeps the
                    // default.
                    if (jsonObject.has("initialPtiAlert") && !jsonObject.getString("initialPtiAlert").isEmpty()) {
                        String initialPtiAlertName = jsonObject.getString("initialPtiAlert");

                        String[] values = initialPtiAlertName.split(",");

                        int[] initialPtiAlertArray = new int[d.initialPtiAlert.length];

                        for(int i=0; i < values.length; i++) {
                            initialPtiAlertArray[i] = Integer.parseInt(values[i]);
                        }

                        d.initialPtiAlert = initialPtiAlertArray;
                    }

                    d.sidetone = jsonObject.getInt("sidetone");
                    d.haveSidetone = jsonObject.getBoolean("haveSidetone");
                    d.region = jsonObject.getInt("region");
                }
            }

        } catch (JSONException e) {
            Log.e("RadioLink", "createFromJSON - jsonObject.getString", e);
        }

        return d;
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();

        try{
            jsonObject.put("name", name);
            jsonObject.put("serial", serial);
            jsonObject.put("address", address);

            // Example: a device with rank -1 gives only name, serial and address, which fromJSON
            // reads back as a device with default state.
            if(rank >= 0) {
                jsonObject.put("rank", rank);
                jsonObject.put("batteryLevel", batteryLevel);
                jsonObject.put("mode", mode);
                jsonObject.put("volume", volume);
                jsonObject.put("channel", channel);
                jsonObject.put("kit", kit);
                jsonObject.put("autoAcceptCall", autoAcceptCall);
                jsonObject.put("isPublic", isPublic);
                jsonObject.put("voxLevel", voxLevel);
                jsonObject.put("isEco", isEco);
                jsonObject.put("isDefaultPtt", isDefaultPtt);
                jsonObject.put("ptiStatus", ptiStatus);
                String initialPtiAlertName = "";

                if (initialPtiAlert != null && initialPtiAlert.length != 0) {
                    // Joins the values with commas, the first without a separator, so six values
                    // give five commas.
                    final StringBuilder sb = new StringBuilder(256);
                    sb.append(initialPtiAlert[0]);
                    for (int i = 1; i < initialPtiAlert.length; i++) {
                        sb.append(",").append(initialPtiAlert[i]);
                    }

                    initialPtiAlertName = sb.toString();
                }

                jsonObject.put("initialPtiAlert", initialPtiAlertName);
                jsonObject.put("sidetone", sidetone);
                jsonObject.put("haveSidetone", haveSidetone);
                jsonObject.put("region", region);
            }

        } catch(JSONException e) {
            Log.e("RadioLink", "toJSON - jsonObject.put()", e);
        }

        return jsonObject;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or moving a field in
     * one method without the other shifts every later read.
     */
    public RadioDevice(Parcel in) {
        serial = in.readString();
        name = in.readString();
        address = in.readString();
        rank = in.readInt();
        batteryLevel = in.readInt();
        mode = in.readString();
        volume = in.readInt();
        channel = in.readInt();
        kit = in.readInt();
        autoAcceptCall = in.readByte() != 0; //autoAcceptCall == true if byte != 0
        isPublic = in.readByte() != 0;
        voxLevel = in.readInt();
        isEco = in.readByte() != 0;
        isDefaultPtt = in.readByte() != 0;
        ptiStatus = in.readInt();
        // Pairs with writeIntArray, which stores the length before the values, so the array comes
        // back at its written length.
        initialPtiAlert = in.createIntArray();
        sidetone = in.readInt();
        haveSidetone = in.readByte() != 0;
        region = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to rebuild RadioDevice objects, single or in
     * arrays, from a Parcel.
     */
    public static final Creator<RadioDevice> CREATOR = new Creator<RadioDevice>() {
        @Override
        public RadioDevice createFromParcel(Parcel in) {
            return new RadioDevice(in);
        }

        @Override
        public RadioDevice[] newArray(int size) {
            return new RadioDevice[size];
        }
    };

    /**
     * Only the identity is set; every other field keeps its declared default, including rank -1,
     * so the device counts as not yet queried.
     */
    public RadioDevice(String serial, String name, String address) {
        this.serial = serial;
        this.name = name;
        this.address = address;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(serial);
        parcel.writeString(name);
        parcel.writeString(address);
        parcel.writeInt(rank);
        parcel.writeInt(batteryLevel);
        parcel.writeString(mode);
        parcel.writeInt(volume);
        parcel.writeInt(channel);
        parcel.writeInt(kit);
        // Booleans travel as one byte, 1 for true and 0 for false, and are read back as true for
        // any non-zero byte.
        parcel.writeByte((byte) (autoAcceptCall ? 1 : 0));
        parcel.writeByte((byte) (isPublic ? 1 : 0));
        parcel.writeInt(voxLevel);
        parcel.writeByte((byte) (isEco ? 1 : 0));
        parcel.writeByte((byte) (isDefaultPtt ? 1 : 0));
        parcel.writeInt(ptiStatus);
        parcel.writeIntArray(initialPtiAlert);
        parcel.writeInt(sidetone);
        parcel.writeByte((byte) (haveSidetone? 1 : 0));
        parcel.writeInt(region);
    }
}
