/*
 * Round-trips users, the device list, the protection config and pending logs through
 * SharedPrefsManager, using Robolectric's application preferences, which each test starts without.
 */
package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import app.alvania.bt.model.LogEntry;
import app.alvania.bt.model.ProtectionConfig;
import app.alvania.bt.model.RadioDevice;
import app.alvania.bt.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsManagerTest {
    private final SharedPrefsManager prefs = new SharedPrefsManager(RuntimeEnvironment.getApplication());

    @Test
    public void aUserIsSavedAndLoadedWithItsLicence() {
        User user = new User();
        user.name = "Ann";
        user.email = "ann@example.org";
        user.licenceType = User.LicenceCategory.Safety;
        user.expirationDate = new Date(1893456000000L);
        prefs.saveUser(user);

        User loaded = prefs.loadUser();
        assertEquals("ann@example.org", loaded.email);
        assertEquals(User.LicenceCategory.Safety, loaded.licenceType);
        // Date equality compares milliseconds, so the stored expiration must survive saving and
        // loading to the millisecond.
        assertEquals(user.expirationDate, loaded.expirationDate);
    }

    @Test
    public void theDeviceListIsSavedAndLoadedInOrder() {
        ArrayList<RadioDevice> devices = new ArrayList<>();
        devices.add(new RadioDevice("SN1", "appi one", "00:11:22:33:44:55"));
        devices.add(new RadioDevice("SN2", "bcx two", "00:11:22:33:44:66"));
        prefs.saveAlvaNiaList(devices);

        ArrayList<RadioDevice> loaded = prefs.loadAlvaNiaList();
        assertEquals(2, loaded.size());
        // Checking the second entry's serial and address shows that order is kept, not only the
        // count.
        assertEquals("SN2", loaded.get(1).serial);
        assertEquals("00:11:22:33:44:66", loaded.get(1).address);
    }

    @Test
    public void aDeviceWithoutModeOrAlertsKeepsItsSettingsWhenLoaded() {
        RadioDevice device = new RadioDevice("SN1", "appi one", "00:11:22:33:44:55");
        device.rank = 0;
        device.volume = 7;
        // An empty alert array and no mode are the edge case here: loading must still restore the
        // volume.
        device.initialPtiAlert = new int[0];
        ArrayList<RadioDevice> devices = new ArrayList<>();
        devices.add(device);
        prefs.saveAlvaNiaList(devices);

        assertEquals(7, prefs.loadAlvaNiaList().get(0).volume);
    }

    @Test
    public void anAlertNumberClearedThenReplacedIsKeptInTheHistory() {
        ProtectionConfig config = new ProtectionConfig();
        config.setAlertPhoneNumber("+33612345678");
        // Clearing the number between two settings checks that a null does not stop the later
        // number from being recorded last in the history.
        config.setAlertPhoneNumber(null);
        config.setAlertPhoneNumber("+33698765432");
        // The config goes straight into the preferences as its JSON text under protection_config,
        // so loadProtectionConfig must read that stored form back.
        prefs.preferences.edit().putString("protection_config", config.toJSON().toString()).commit();

        String[] history = prefs.loadProtectionConfig().getAlertPhoneNumberTab();
        assertEquals("+33698765432", history[history.length - 1]);
    }

    @Test
    public void pendingLogsAreSavedAndLoadedByTheirLocalId() throws Exception {
        // The entry's guid comes from getOrCreateUid, and the later assertion calls it again, so
        // it must return the same id both times.
        LogEntry entry = new LogEntry(1, 2, "trace", new Date(), prefs.getOrCreateUid());
        Hashtable<UUID, LogEntry> logs = new Hashtable<>();
        // Logs are keyed by their local id, and the same key fetches the loaded entry.
        logs.put(entry.guidLocal, entry);
        prefs.saveLogs(logs);

        LogEntry loaded = prefs.loadLogs().get(entry.guidLocal);
        assertEquals("trace", loaded.message);
        assertEquals(prefs.getOrCreateUid(), loaded.guid);
        // Nothing stored a protection config in this test, so loading one gives null.
        assertNull(prefs.loadProtectionConfig());
    }
}
