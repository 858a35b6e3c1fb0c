/*
 * Requests go through the DeviceCommunicationManager singleton with demo mode on, and their
 * answers come back as broadcasts that one receiver collects in arrival order. Each test registers
 * that receiver for the actions it expects, makes its requests, and runs the main looper so the
 * answers are delivered; last reads the newest one. Demo mode is switched on before each test and
 * off after it, and the receiver is unregistered then, so each test has to call listen.
 */
package tv.lanvalix.unicableclient.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.lanvalix.unicableclient.com.OduCom;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.device.configuration.UserBandConfiguration;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Requests made through DeviceCommunicationManager to the ODU (the odu-lib stand-in in demo mode)
 * come back to registered receivers as broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommunicationManagerTest {
    /**
     * The singleton outlives the test instance, which is why demo mode is reset after every test.
     */
    private final DeviceCommunicationManager mDcm = DeviceCommunicationManager.getInstance();
    private final List<Intent> mReceived = new ArrayList<>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mReceived.add(intent);
        }
    };

    @Before
    public void demoOdu() {
        mDcm.setDemoMode(true);
        // run(0) delivers whatever setDemoMode posted to the main looper.
        run(0);
    }

    @After
    public void noOdu() {
        RuntimeEnvironment.getApplication().unregisterReceiver(mReceiver);
        mDcm.setDemoMode(false);
        run(0);
    }

    /**
     * One receiver covers all the given actions, so mReceived interleaves them in arrival order.
     */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        RuntimeEnvironment.getApplication().registerReceiver(mReceiver, filter);
    }

    private static void run(long ms) {
        // Advances the shadowed clock by ms and runs messages due within it; with 0 only those
        // already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent last() {
        // Throws when nothing has been received, so a missing answer fails at this point.
        return mReceived.get(mReceived.size() - 1);
    }

    @Test
    public void signalParametersComeBackMeasuredForTheRequestedTransponder() {
        listen(DeviceCommunicationManager.SIGNAL_PARAMETERS_NOTIF);
        LnbSettings.LnbConfiguration universal = new LnbSettings.LnbConfiguration();

        mDcm.getSignalParameters(new TransponderData(2, 7, "a"),
                new TpParameters(11494, 22000, StaticTp.Transponder.Polarization.HORIZONTAL, TpParameters.DvbSystem.DVB_S2), universal);
        // One second lets the measurement answer arrive before the next request is made.
        run(1000);
        // 10600 MHz comes out of a universal LNB at 850 MHz, below the IF range
        mDcm.getSignalParameters(new TransponderData(3, 8, "b"),
                new TpParameters(10600, 22000, StaticTp.Transponder.Polarization.HORIZONTAL, TpParameters.DvbSystem.DVB_S2), universal);
        run(1000);

        // Both requests are answered, in request order: index 0 is the 11494 request and index 1
        // the 10600 one.
        assertEquals(2, mReceived.size());
        assertEquals(0, mReceived.get(0).getIntExtra(DeviceCommunicationManager.EXTRA_RESULT, -1));
        TransponderData locked = mReceived.get(0).getParcelableExtra(DeviceCommunicationManager.EXTRA_DATA);
        assertEquals(new TransponderData(2, 7, "a"), locked);
        assertTrue(locked.getLock());
        // The DVB-S2 request comes back with 8PSK modulation.
        assertEquals(TransponderData.FeModMode.FeModMode_8psk, locked.getMod());
        TransponderData unlocked = mReceived.get(1).getParcelableExtra(DeviceCommunicationManager.EXTRA_DATA);
        assertEquals(new TransponderData(3, 8, "b"), unlocked);
        assertFalse(unlocked.getLock());
    }

    private UserBand[] readUserBands() {
        // run(0) suffices because demo mode answers without delay, and the newest broadcast is
        // assumed to be the user band answer.
        mDcm.getUserBands(true);
        run(0);
        Parcelable[] read = last().getParcelableArrayExtra(DeviceCommunicationManager.EXTRA_DATA);
        // The extra comes back as Parcelable[], which cannot be cast to UserBand[] directly, so
        // each element is cast.
        UserBand[] bands = new UserBand[read.length];
        for (int i = 0; i < read.length; i++) bands[i] = (UserBand) read[i];
        return bands;
    }

    @Test
    public void userBandConfigurationIsWrittenOnlyWithThePinAndWithoutOverlaps() {
        listen(DeviceCommunicationManager.USER_BANDS_NOTIF, DeviceCommunicationManager.DEVICE_CONFIGURATION_NOTIF,
                DeviceCommunicationManager.DEVICE_CONFIGURATION_SET_RESULT_NOTIF);
        // The current configuration is read first and sent back unchanged; only the bands differ.
        mDcm.getDeviceConfiguration(true, false);
        run(0);
        UserBandConfiguration configuration = last().getParcelableExtra(DeviceCommunicationManager.EXTRA_DATA);
        UserBand[] bands = readUserBands();
        // Index 31 requires the read to return at least 32 bands.
        bands[31].setEnabled(false);

        // PIN 1111 must be rejected with -93 and 1234 accepted with 0.
        mDcm.setDeviceConfiguration(configuration, bands, 1111, false);
        run(0);
        assertEquals(-93, last().getIntExtra(DeviceCommunicationManager.EXTRA_RESULT, 0));
        mDcm.setDeviceConfiguration(configuration, bands, 1234, false);
        run(0);
        assertEquals(0, last().getIntExtra(DeviceCommunicationManager.EXTRA_RESULT, -1));
        // The successful result also carries the written data, whose length is checked.
        assertEquals(448, last().getByteArrayExtra(DeviceCommunicationManager.EXTRA_DATA).length);
        // Reading back shows the disabled band was stored.
        assertFalse(readUserBands()[31].isEnabled());

        // Band 1 is placed 10 above band 0 so the two overlap, and the write must be refused with
        // -96.
        bands[1].setFreq(bands[0].getFreq() + 10);
        mDcm.setDeviceConfiguration(configuration, bands, 1234, false);
        run(0);
        assertEquals(-96, last().getIntExtra(DeviceCommunicationManager.EXTRA_RESULT, 0));
        // Verifying keeps the band being edited and switches off the one it overlaps.
        UserBand[] verified = OduCom.VerifyDeviceConfiguration(configuration, bands, bands.length, 1).userBands;
        assertTrue(verified[1].isEnabled());
        assertFalse(verified[0].isEnabled());
    }
}
