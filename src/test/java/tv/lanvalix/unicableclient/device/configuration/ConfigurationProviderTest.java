/*
 * Checks that a custom satellite keeps separate UC1 and UC2 user-band lists in SettingsDb, so
 * writing one list does not overwrite the other.
 */
package tv.lanvalix.unicableclient.device.configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import tv.lanvalix.unicableclient.db.SettingsDb;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationProviderTest {

    /** A custom satellite's UC1 and UC2 user-band lists are each read back from where they are stored. */
    @Test
    public void customListsAreReadWhereTheyAreStored() {
        SettingsDb db = new SettingsDb(RuntimeEnvironment.getApplication());
        Integer[] uc1 = new Integer[32];
        Arrays.fill(uc1, 1100);
        Integer[] uc2 = new Integer[32];
        Arrays.fill(uc2, 1300);
        // Both providers share the satellite name and database, and the lists are filled with
        // different values (1100 and 1300), so a read from the wrong slot fails one of the two
        // assertions.
        new ConfigurationProvider.LocalConfigurationProviderCustomUc1(db, "OSN").setUbFreqList(uc1, db);
        new ConfigurationProvider.LocalConfigurationProviderCustom(db, "OSN").setUbFreqList(uc2, db);
        // The reads go through newly built providers, not the ones that did the writes, so the
        // values must come back from storage.
        assertArrayEquals(uc1, new ConfigurationProvider.LocalConfigurationProviderCustomUc1(db, "OSN").getUbFreqList());
        assertArrayEquals(uc2, new ConfigurationProvider.LocalConfigurationProviderCustom(db, "OSN").getUbFreqList());
    }
}
