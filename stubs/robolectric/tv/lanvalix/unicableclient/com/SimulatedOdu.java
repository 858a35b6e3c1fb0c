/*
 * Stand-in for the native library odu-lib that com/OduCom.java loads (not in the repository): a
 * plain simulated ODU, a dCSS LNB (item number 5615, PIN 1234), with its Bluetooth programmer
 * module (firmware 2.69). ShadowOduCom routes OduCom's natives here. The ODU is there while demo
 * mode is on or the Bluetooth link is enabled. Answers are worked out from this state and the
 * inputs and go through the library's listener callbacks. They are posted on the main looper, so
 * they arrive after the call has returned its job id (DeviceCommunicationManager stores it
 * first), after the time a real ODU takes (measurements, spectrum batches, firmware pages).
 * Standby callbacks run at once, because BluetoothConnectionManager blocks the calling thread
 * until they come.
 */
package tv.lanvalix.unicableclient.com;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

import tv.lanvalix.unicableclient.device.IOduListener;
import tv.lanvalix.unicableclient.device.IProgrammerListener;
import tv.lanvalix.unicableclient.device.configuration.DeviceDb;
import tv.lanvalix.unicableclient.device.configuration.LOF;
import tv.lanvalix.unicableclient.device.configuration.OduIOErrorCode;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.device.configuration.UserBandConfiguration;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.installation.signal.SignalConfiguration;
import tv.lanvalix.unicableclient.programmer.ButtonFunction;
import tv.lanvalix.unicableclient.programmer.TransmitPower;
import tv.lanvalix.unicableclient.ui.installation.transponder.iq.IqDataSample;
import tv.lanvalix.unicableclient.ui.odu.ltl.LongTermStatus;
import tv.lanvalix.unicableclient.ui.odu.ltl.UsageInformationSample;
import tv.lanvalix.unicableclient.ui.odu.spectrum.SpectrumConfiguration;
import tv.lanvalix.unicableclient.ui.odu.spectrum.SpectrumSample;
import tv.lanvalix.unicableclient.ui.programmer.ProgrammerTpConfigurationData;

import static tv.lanvalix.unicableclient.device.configuration.StaticTp.Transponder.Polarization.HORIZONTAL;
import static tv.lanvalix.unicableclient.device.configuration.StaticTp.Transponder.Polarization.VERTICAL;

/**
 * Keeps all simulated state in static fields shared by every call, so a test sees what earlier
 * calls changed until resetDevice runs. Each delayed answer belongs to a Job kept in a map, and
 * the job's cancelled flag is checked when the posted callback runs, so cancelJob, cancelAll, term
 * and resetDevice silence answers still pending. A configuration loaded with loadConfiguration is
 * read and written in place of the device's own until unloadConfiguration clears it.
 */
public final class SimulatedOdu {
    static final int ITEM_NUMBER = 5615;
    static final long PIN = 1234;
    static final int UB_COUNT = 32;
    static final int RAW_SIZE = 448;
    private static final int RAW_HEADER = 32;
    private static final int RAW_UB = 13;
    private static final int UB_BANDWIDTH = 36;
    private static final int[] UB_FREQS = {1210, 1420, 1680, 2040, 984, 1020, 1056, 1092, 1128, 1164, 1256,
            1292, 1328, 1364, 1458, 1494, 1530, 1566, 1602, 1638, 1716, 1752, 1788, 1824, 1860, 1896, 1932,
            1968, 2004, 2076, 2112, 2148};
    /** Models whose default raw configuration the library holds, and their outputs. */
    private static final String[] MODEL_NAMES = {"dCSS LNB 5615 (1 output)", "dCSS LNB 5620 (2 outputs)"};
    private static final int[] MODEL_ITEMS = {ITEM_NUMBER, 5620};
    private static final int IF_MIN = 950, IF_MAX = 2150, WIDE_IF_MIN = 290, WIDE_IF_MAX = 2350;
    private static final double NOISE_DBM = -70;
    private static final long LOCK_MS = 250, ROUND_MS = 500, BATCH_MS = 50;

    /** The ODU and programmer: what a factory reset or a new test brings back. */
    private static final class Device {
        Config config = factory(ITEM_NUMBER);
        final int firmware = 0x01020500;
        final int hours = 200;
        final Map<String, Long> favLists = new HashMap<>();
        SpectrumConfiguration spectrum = new SpectrumConfiguration(SpectrumConfiguration.Band.LOW,
                SpectrumConfiguration.Polarization.VERTICAL, false, 1200, 950000, 2150000, 1000);
        short progFirmware = 0x0245;
        final String progSerial = "P5615-004711";
        TransmitPower power;
        int autoStandby;
        ButtonFunction button;
        ProgrammerTpConfigurationData[] tpConfig;
        byte[] progFile;

        Device() {
            resetProgrammer();
        }

        void resetProgrammer() {
            power = TransmitPower.TrPwr_0_dBm;
            autoStandby = 5;
            button = ButtonFunction.ON_THE_GO;
            tpConfig = new ProgrammerTpConfigurationData[4];
            for (int i = 0; i < tpConfig.length; i++) {
                // One transponder per quadrant: low/high band, vertical/horizontal.
                tpConfig[i] = new ProgrammerTpConfigurationData(new TpParameters(i < 2 ? 11229 : 12187, 27500,
                        i % 2 == 0 ? VERTICAL : HORIZONTAL, TpParameters.DvbSystem.DVB_S2),
                        new LnbSettings.LnbConfiguration());
            }
        }
    }

    /** A configuration with its user bands, for the device of the given item number. */
    static final class Config {
        final int item;
        final UserBandConfiguration cfg;
        final UserBand[] bands;

        Config(int item, UserBandConfiguration cfg, UserBand[] bands) {
            this.item = item;
            this.cfg = cfg;
            this.bands = bands;
        }
    }

    private static final class Job {
        final int id;
        boolean cancelled;
        int round;
        double dbm, cn;

        Job(int id) {
            this.id = id;
        }
    }

    private static Device sDevice = new Device();
    private static Config sLoaded;
    private static IOduListener sOdu, sInfoListener;
    private static IProgrammerListener sProg;
    private static boolean sDemo, sLink;
    private static int sSmoothing = 10;
    private static float sStrength0 = -80, sStrength100 = -25;
    private static SignalConfiguration.SignalQualitySource sQualitySource = SignalConfiguration.SignalQualitySource.LKM;
    private static float sQuality0 = 0, sQuality100 = 5;
    private static int sNextJob = 1;
    private static final Map<Integer, Job> sJobs = new HashMap<>();
    private static Job sSpectrum;

    private SimulatedOdu() {
    }

    /** Back to a fresh ODU and programmer; the library's own settings and listeners stay. */
    public static void resetDevice() {
        cancelAll();
        sDevice = new Device();
        sLoaded = null;
    }

    static boolean present() {
        return sDemo || sLink;
    }

    // ---- jobs and delivery ----

    private static void post(long delayMs, Runnable r) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    private static Job job() {
        Job j = new Job(sNextJob++);
        sJobs.put(j.id, j);
        return j;
    }

    private static void later(Job j, long delayMs, Runnable r) {
        post(delayMs, () -> {
            if (!j.cancelled) r.run();
        });
    }

    private static void done(Job j) {
        sJobs.remove(j.id);
    }

    /** A job that answers once, at once, and ends. */
    private static int answer(Runnable r) {
        Job j = job();
        later(j, 0, () -> {
            done(j);
            r.run();
        });
        return j.id;
    }

    static void cancelJob(int jobId) {
        Job j = sJobs.remove(jobId);
        if (j != null) j.cancelled = true;
    }

    static void cancelAll() {
        for (Job j : sJobs.values()) j.cancelled = true;
        sJobs.clear();
    }

    // ---- library settings and listeners ----

    static void term() {
        cancelAll();
        sOdu = sInfoListener = null;
        sProg = null;
    }

    static void notifyListenersChanged(IProgrammerListener prog, IOduListener odu) {
        sProg = prog;
        sOdu = odu;
    }

    static void setDemoMode(boolean demo) {
        boolean was = present();
        sDemo = demo;
        presenceChanged(was);
    }

    static void btLinkEnabled(boolean enabled) {
        boolean was = present();
        sLink = enabled;
        presenceChanged(was);
    }

    private static void presenceChanged(boolean was) {
        if (was == present()) return;
        reportDeviceInfo();
        IOduListener odu = sOdu;
        if (present() && odu != null) {
            post(0, () -> odu.onLowPowerNotification(IOduListener.DeviceInfo.PROG_STATUS_POWER_OK));
        }
    }

    static void registerDeviceInfoListener(IOduListener odu) {
        sInfoListener = odu;
        reportDeviceInfo();
    }

    static void unregisterDeviceInfoListener() {
        sInfoListener = null;
    }

    private static void reportDeviceInfo() {
        IOduListener odu = sInfoListener;
        if (odu != null) post(0, () -> odu.onDeviceInfoUpdate(deviceInfo()));
    }

    private static IOduListener.DeviceInfo deviceInfo() {
        if (!present()) return new IOduListener.DeviceInfo(false, 0, 0, 0, 0, "", false, 0);
        Config c = sDevice.config;
        return new IOduListener.DeviceInfo(true, c.item, c.item, sDevice.firmware, (Integer) field(c.cfg, "configVersion"),
                "dCSS LNB", true, IOduListener.DeviceInfo.CONFIG_EDITION_SUPPORT
                | IOduListener.DeviceInfo.LONG_TERM_LOG_SUPPORT | IOduListener.DeviceInfo.SPECTRUM_SUPPORT);
    }

    static int standby(OduCom.IStandbyCallback callback) {
        callback.onCompleted();
        return 0;
    }

    static void setSmoothingFactor(int factor) {
        sSmoothing = Math.max(1, factor);
    }

    static int getSmoothingFactor() {
        return sSmoothing;
    }

    static void setSignalStrengthPercent(float dbm0, float dbm100) {
        sStrength0 = dbm0;
        sStrength100 = dbm100;
    }

    static void setSignalQualityPercent(SignalConfiguration.SignalQualitySource source, float q0, float q100) {
        sQualitySource = source;
        sQuality0 = q0;
        sQuality100 = q100;
    }

    // ---- ODU configuration ----

    /** The factory configuration of a model: dynamic mode, 32 user bands on one or two outputs. */
    static Config factory(int item) {
        boolean dual = item == MODEL_ITEMS[1];
        UserBandConfiguration cfg = new UserBandConfiguration(UserBandConfiguration.Input.INPUT_QUATTRO_A, 0,
                dual ? UserBandConfiguration.Output.OUTPUT_DUAL_INDEPENDENT : UserBandConfiguration.Output.OUTPUT_SINGLE,
                dual ? 7 : 3, UserBandConfiguration.Mode.MODE_DYNAMIC, 3, (byte) (dual ? 3 : 1), false, 0x01021500, 1,
                9750, 10600, 9750, 10600, 9750, 10600, false, true);
        UserBand[] bands = new UserBand[UB_COUNT];
        for (int i = 0; i < UB_COUNT; i++) {
            // In static mode each user band carries one fixed transponder.
            int tpFreq = 10714 + 59 * i;
            StaticTp tp = new StaticTp(tpFreq, i % 2, 0, tpFreq < 11700 ? 0 : 1);
            bands[i] = new UserBand(dual && i >= UB_COUNT / 2 ? 2 : 1, 0, i + 1, true,
                    (i < 8 ? UserBand.Mode.UC1UC2 : UserBand.Mode.UC2).getValue(), UB_FREQS[i], UB_BANDWIDTH, 0, tp,
                    i < 8 ? i + 1 : 0, i + 1);
        }
        return new Config(item, cfg, bands);
    }

    private static UserBand[] copy(UserBand[] bands) {
        UserBand[] out = new UserBand[bands.length];
        for (int i = 0; i < bands.length; i++) out[i] = new UserBand(bands[i]);
        return out;
    }

    /** The configuration being answered: a loaded file, else the ODU when it is there. */
    private static Config current() {
        return sLoaded != null ? sLoaded : present() ? sDevice.config : null;
    }

    static int getDeviceConfiguration(IOduListener odu) {
        Config c = current();
        return answer(() -> odu.onConfigurationRead(c != null ? 0 : OduIOErrorCode.ERROR_READ_FAILED,
                c != null ? new UserBandConfiguration(c.cfg) : null));
    }

    static int getUserBands(IOduListener odu) {
        Config c = current();
        return answer(() -> odu.onUserBandRead(c != null ? 0 : OduIOErrorCode.ERROR_READ_FAILED,
                c != null ? copy(c.bands) : null));
    }

    /**
     * The rules of the user-band database: every enabled band lies in the IF range and overlaps no
     * other enabled band of its output, the band at fixedIndex keeping its place; a band on an
     * output the configuration doesn't have moves to the last output. Bands breaking them are
     * switched off in the returned copy.
     */
    static UserBand[] arrange(UserBandConfiguration cfg, UserBand[] bands, int fixedIndex) {
        UserBand[] out = copy(bands);
        int outputs = cfg.getOutput() == UserBandConfiguration.Output.OUTPUT_DUAL_INDEPENDENT ? 2 : 1;
        List<UserBand> kept = new ArrayList<>();
        for (int n = -1; n < out.length; n++) {
            int i = n < 0 ? fixedIndex : n;
            if (i < 0 || i >= out.length || (n >= 0 && i == fixedIndex)) continue;
            UserBand b = out[i];
            if (b.getOutput() > outputs) b.setOutput(outputs);
            if (!b.isEnabled()) continue;
            boolean clash = b.getFreq() < IF_MIN || b.getFreq() > IF_MAX;
            for (UserBand k : kept) {
                clash |= k.getOutput() == b.getOutput()
                        && 2 * Math.abs(k.getFreq() - b.getFreq()) < k.getBandwidth() + b.getBandwidth();
            }
            if (clash) b.setEnabled(false);
            else kept.add(b);
        }
        return out;
    }

    static DeviceDb verifyDeviceConfiguration(UserBandConfiguration cfg, UserBand[] bands, int dbSize, int fixedIndex) {
        if (cfg == null || bands == null || dbSize != bands.length) return null;
        return DeviceDb.getDeviceDb(arrange(cfg, bands, fixedIndex), cfg);
    }

    /** A configuration the ODU accepts: modes and outputs it can do, 32 bands following the rules. */
    private static boolean valid(UserBandConfiguration cfg, UserBand[] bands, int count) {
        if (cfg == null || bands == null || count != UB_COUNT || bands.length != count) return false;
        int mode = cfg.getMode();
        boolean modeOk = cfg.getModeCapsMask() == 0 ? mode == UserBandConfiguration.Mode.MODE_ALIGN
                : (mode == UserBandConfiguration.Mode.MODE_STATIC || mode == UserBandConfiguration.Mode.MODE_DYNAMIC)
                && (cfg.getModeCapsMask() & mode) != 0;
        boolean anyEnabled = false;
        for (UserBand b : bands) anyEnabled |= b.isEnabled();
        return modeOk && (cfg.getOutputCapsMask() & cfg.getOutput()) != 0 && anyEnabled
                && Arrays.equals(bands, arrange(cfg, bands, -1));
    }

    static int setDeviceConfiguration(IOduListener odu, UserBandConfiguration cfg, UserBand[] bands, int count,
                                      long pin, boolean dryRun) {
        boolean local = sLoaded != null;
        int result = !local && !dryRun && !present() ? OduIOErrorCode.ERROR_WRITE_FAILED
                : !local && !dryRun && pin != PIN ? OduIOErrorCode.ERROR_OEM_NOT_ENABLED
                : !valid(cfg, bands, count) ? OduIOErrorCode.ERROR_WRONG_CONFIG : 0;
        byte[] raw = null;
        if (result == 0) {
            Config c = new Config(local ? sLoaded.item : sDevice.config.item, new UserBandConfiguration(cfg), copy(bands));
            raw = encode(c);
            if (!dryRun && local) sLoaded = c;
            else if (!dryRun) sDevice.config = c;
        }
        final int r = result;
        final byte[] data = raw;
        post(0, () -> odu.onUserBandConfigurationSetResult(r, data));
        return 0;
    }

    static int resetToFactoryDefaults(IOduListener odu, long pin, int input, boolean clearExternal) {
        Config c = sDevice.config;
        int result = !present() ? OduIOErrorCode.ERROR_WRITE_FAILED
                : pin != PIN ? OduIOErrorCode.ERROR_OEM_NOT_ENABLED
                : (input & ~c.cfg.getInputCapsMask()) != 0 ? OduIOErrorCode.ERROR_WRONG_CONFIG : 0;
        if (result == 0) {
            Config f = factory(c.item);
            if (input != 0) f.cfg.setInput(input);
            sDevice.config = f;
            if (clearExternal) sDevice.favLists.clear();
        }
        post(0, () -> odu.onFactoryResetResult(result));
        return 0;
    }

    static int restartOdu(IOduListener odu) {
        int result = present() ? 0 : OduIOErrorCode.ERROR_WRITE_FAILED;
        post(LOCK_MS, () -> odu.onRestartOduFinished(result));
        if (result == 0) reportDeviceInfo();
        return result;
    }

    static String[] getRawConfigNames() {
        return MODEL_NAMES.clone();
    }

    static byte[] getDefaultRawCfgData(String name) {
        int i = Arrays.asList(MODEL_NAMES).indexOf(name);
        return i < 0 ? null : encode(factory(MODEL_ITEMS[i]));
    }

    static int uploadConfiguration(IOduListener odu, int target, long pin, byte[] raw) {
        int result;
        if (!present()) {
            result = OduIOErrorCode.ERROR_WRITE_FAILED;
        } else if (target == 1) {
            // Target 1 is the programmer, which keeps the file as it is.
            sDevice.progFile = raw.clone();
            result = 0;
        } else if (pin != PIN) {
            result = OduIOErrorCode.ERROR_OEM_NOT_ENABLED;
        } else {
            Config c = decode(raw);
            result = c == null ? OduIOErrorCode.ERROR_WRONG_CONFIG
                    : c.item != sDevice.config.item ? OduIOErrorCode.ERROR_WRONG_DEVICE : 0;
            if (result == 0) sDevice.config = c;
        }
        post(LOCK_MS, () -> odu.oduConfigurationUploadFinished(result));
        return 0;
    }

    static int loadConfiguration(IOduListener odu, byte[] raw) {
        Config c = decode(raw);
        if (c != null) sLoaded = c;
        post(0, () -> odu.onConfigurationLoadFinished(c != null ? 0 : OduIOErrorCode.ERROR_WRONG_CONFIG));
        return 0;
    }

    static int unloadConfiguration() {
        sLoaded = null;
        return 0;
    }

    /**
     * The 448-byte raw configuration: a 32-byte header ("UB", item, config version, the type and
     * capability bytes, connected output, the three LOF pairs, a checksum at byte 31) and 13 bytes
     * per user band (output, enabled, mode, frequency, bandwidth, UC1 and UC2 numbers, static
     * transponder frequency, polarization, position and band).
     */
    static byte[] encode(Config c) {
        ByteBuffer b = ByteBuffer.allocate(RAW_SIZE);
        UserBandConfiguration cfg = c.cfg;
        b.put((byte) 'U').put((byte) 'B').putShort((short) c.item).putInt((Integer) field(cfg, "configVersion"));
        b.put((byte) cfg.getInput()).put((byte) cfg.getInputCapsMask()).put((byte) cfg.getOutput())
                .put((byte) cfg.getOutputCapsMask()).put((byte) cfg.getMode()).put((byte) cfg.getModeCapsMask())
                .put((Byte) field(cfg, "outputMask"))
                .put((byte) (((Boolean) field(cfg, "readOnlyDb") ? 1 : 0) | (cfg.getLegacyOnStartup() ? 2 : 0)
                        | (cfg.isLatestKnownVersion() ? 4 : 0)))
                .put((byte) cfg.getConnectedOutput());
        for (LOF lof : new LOF[]{cfg.getStbLof(), cfg.getSatALof(), cfg.getSatBLof()}) {
            b.putShort((short) lof.getLowFreq()).putShort((short) lof.getHighFreq());
        }
        for (int i = 0; i < UB_COUNT; i++) {
            UserBand u = c.bands[i];
            StaticTp tp = u.getStaticTp();
            b.position(RAW_HEADER + i * RAW_UB);
            b.put((byte) u.getOutput()).put((byte) (u.isEnabled() ? 1 : 0)).put((byte) u.getMode().getValue())
                    .putShort((short) u.getFreq()).put((byte) u.getBandwidth()).put((byte) u.getUbNumUc1())
                    .put((byte) u.getUbNumUc2()).putShort((short) tp.getFreq()).put((byte) tp.getPol().getValue())
                    .put((byte) tp.getPos().getValue())
                    .put((byte) ((StaticTp.Transponder.Band) field(tp, "band")).getValue());
        }
        byte[] raw = b.array();
        raw[RAW_HEADER - 1] = checksum(raw);
        return raw;
    }

    private static byte checksum(byte[] raw) {
        int sum = 0;
        for (int i = 0; i < raw.length; i++) if (i != RAW_HEADER - 1) sum += raw[i];
        return (byte) sum;
    }

    /** The configuration in a raw file, or null when it is not one. */
    static Config decode(byte[] raw) {
        if (raw == null || raw.length != RAW_SIZE || raw[0] != 'U' || raw[1] != 'B' || raw[RAW_HEADER - 1] != checksum(raw)) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(raw, 2, RAW_SIZE - 2);
        int item = b.getShort() & 0xFFFF, version = b.getInt();
        int[] h = new int[9];
        for (int i = 0; i < h.length; i++) h[i] = b.get() & 0xFF;
        int[] lofs = new int[6];
        for (int i = 0; i < lofs.length; i++) lofs[i] = b.getShort() & 0xFFFF;
        UserBandConfiguration cfg = new UserBandConfiguration(h[0], h[1], h[2], h[3], h[4], h[5], (byte) h[6],
                (h[7] & 1) != 0, version, h[8], lofs[0], lofs[1], lofs[2], lofs[3], lofs[4], lofs[5],
                (h[7] & 2) != 0, (h[7] & 4) != 0);
        UserBand[] bands = new UserBand[UB_COUNT];
        for (int i = 0; i < UB_COUNT; i++) {
            b.position(RAW_HEADER + i * RAW_UB);
            int output = b.get(), enabled = b.get(), mode = b.get(), freq = b.getShort() & 0xFFFF, bw = b.get() & 0xFF;
            int uc1 = b.get(), uc2 = b.get(), tpFreq = b.getShort() & 0xFFFF, pol = b.get(), pos = b.get(), band = b.get();
            bands[i] = new UserBand(output, 0, i + 1, enabled == 1, mode, freq, bw, 0,
                    new StaticTp(tpFreq, pol, pos, band), uc1, uc2);
        }
        return new Config(item, cfg, bands);
    }

    /** Reads a field the app keeps to itself, as the native side reads it. */
    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- LNB frequency maths ----

    /**
     * The local oscillators of an LNB for one polarization: {below transition, from transition,
     * transition}, or null when the mode has none. CASS has a fixed oscillator per polarization
     * (vertical 10750, horizontal 11300); THREE_LO uses 9750 below 11700 and then 10600 for
     * vertical, 10750 for horizontal.
     */
    static int[] oscillators(LnbSettings.LnbLOF lo, StaticTp.Transponder.Polarization pol) {
        switch (lo.getMode()) {
            case UNIVERSAL:
                return new int[]{9750, 10600, 11700};
            case SINGLE:
                return new int[]{lo.getSingleLof(), lo.getSingleLof(), Integer.MAX_VALUE};
            case DUAL:
                return params(lo.getDualLof());
            case PROGRAMMABLE:
                return params(pol == HORIZONTAL ? lo.getLo().getH() : lo.getLo().getV());
            case CASS:
                int cass = pol == HORIZONTAL ? 11300 : 10750;
                return new int[]{cass, cass, Integer.MAX_VALUE};
            case THREE_LO:
                return new int[]{9750, pol == HORIZONTAL ? 10750 : 10600, 11700};
            default:
                return null;
        }
    }

    private static int[] params(LnbSettings.LnbLOF.LOParams p) {
        return new int[]{p.getLof1(), p.getLof2(), p.getTransFreq()};
    }

    /** A C-band oscillator lies above the signal, so the IF runs the other way. */
    private static boolean inverted(int lof) {
        return lof <= LnbSettings.LnbConfiguration.DEFAULT_LOF_C_BAND;
    }

    static int getInterFreq(LnbSettings.LnbLOF lo, int freq, StaticTp.Transponder.Polarization pol) {
        int[] o = oscillators(lo, pol);
        if (o == null) return -1;
        int lof = freq < o[2] ? o[0] : o[1];
        return inverted(lof) ? lof - freq : freq - lof;
    }

    /** The satellite frequency an IF comes from in the low or high band, or -1 when it can't. */
    static int getSatFreq(LnbSettings.LnbLOF lo, int interFreq, StaticTp.Transponder.Polarization pol, boolean highBand) {
        int[] o = oscillators(lo, pol);
        if (o == null) return -1;
        int lof = highBand ? o[1] : o[0];
        int sat = inverted(lof) ? lof - interFreq : lof + interFreq;
        boolean wide = lof == LnbSettings.LnbConfiguration.DEFAULT_LOF_WIDEBAND_1 || lof == LnbSettings.LnbConfiguration.DEFAULT_LOF_WIDEBAND_2;
        boolean inIf = wide ? interFreq >= WIDE_IF_MIN && interFreq <= WIDE_IF_MAX : interFreq >= IF_MIN && interFreq <= IF_MAX;
        boolean inBand = o[0] == o[1] || (sat >= o[2]) == highBand;
        return inIf && inBand ? sat : -1;
    }

    static String lofToString(LnbSettings.LnbLOF lo) {
        String v = lofString(oscillators(lo, VERTICAL)), h = lofString(oscillators(lo, HORIZONTAL));
        return v.equals(h) ? v : "V " + v + " H " + h;
    }

    private static String lofString(int[] o) {
        return o == null ? "-" : o[0] == o[1] ? String.valueOf(o[0]) : o[0] + "/" + o[1] + "/" + o[2];
    }

    static TpParameters.FrequencyBand getFrequencyBand(TpParameters tp) {
        int f = tp.getFreq();
        return f >= 3400 && f <= 4800 ? TpParameters.FrequencyBand.FREQUENCY_BAND_C
                : f >= 10700 && f <= 12750 ? TpParameters.FrequencyBand.FREQUENCY_BAND_KU
                : f >= 17300 && f <= 22200 ? TpParameters.FrequencyBand.FREQUENCY_BAND_KA
                : TpParameters.FrequencyBand.FREQUENCY_BAND_UNKNOWN;
    }

    /** The band an LNB receives: the one its first oscillator maps the middle of the IF range to. */
    static TpParameters.FrequencyBand getFrequencyBandForConfig(LnbSettings.LnbConfiguration config) {
        int[] o = oscillators(new LnbSettings(config).getLnbLOF(), VERTICAL);
        if (o == null) return TpParameters.FrequencyBand.FREQUENCY_BAND_UNKNOWN;
        int mid = (IF_MIN + IF_MAX) / 2;
        return getFrequencyBand(new TpParameters(inverted(o[0]) ? o[0] - mid : o[0] + mid, 0, VERTICAL,
                TpParameters.DvbSystem.DVB_S));
    }

    // ---- signal ----

    private static boolean isDcss(LnbSettings.LnbType type) {
        return type == LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC || type == LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC_DSTV
                || type == LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC;
    }

    /**
     * The IF at which the ODU delivers a transponder behind the given LNB settings, or -1 when it
     * can't: through the oscillators for a plain LNB; through an enabled user band at the requested
     * frequency for a dCSS LNB, whose mode must match the ODU's (dynamic tunes any Ku transponder,
     * static only the band's own transponder).
     */
    static int intermediateFrequency(LnbSettings s, TpParameters tp) {
        if (!isDcss(s.getLnbType())) {
            int f = getInterFreq(s.getLnbLOF(), tp.getFreq(), tp.getPol());
            boolean wide = s.getLnbType() == LnbSettings.LnbType.LNB_TYPE_WIDEBAND_10400
                    || s.getLnbType() == LnbSettings.LnbType.LNB_TYPE_WIDEBAND_10410;
            return wide ? (f >= WIDE_IF_MIN && f <= WIDE_IF_MAX ? f : -1) : (f >= IF_MIN && f <= IF_MAX ? f : -1);
        }
        boolean isStatic = s.getLnbType() == LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC;
        UserBandConfiguration cfg = sDevice.config.cfg;
        if (cfg.getMode() != (isStatic ? UserBandConfiguration.Mode.MODE_STATIC : UserBandConfiguration.Mode.MODE_DYNAMIC)) {
            return -1;
        }
        for (UserBand b : sDevice.config.bands) {
            if (!b.isEnabled() || b.getFreq() != s.getUbFreq() || b.getOutput() != Math.max(1, cfg.getConnectedOutput())) continue;
            StaticTp st = b.getStaticTp();
            boolean tuned = isStatic ? Math.abs(st.getFreq() - tp.getFreq()) <= 2 && st.getPol() == tp.getPol()
                    : getFrequencyBand(tp) == TpParameters.FrequencyBand.FREQUENCY_BAND_KU;
            return tuned ? b.getFreq() : -1;
        }
        return -1;
    }

    /** Level at the ODU output: cable loss rising with the IF, power with the symbol rate, a dish ripple. */
    static double levelDbm(int freq, int ifMhz, int sr, StaticTp.Transponder.Polarization pol) {
        return -32 - (ifMhz - IF_MIN) / 200.0 + 10 * Math.log10(sr / 27500.0) - (pol == HORIZONTAL ? 1 : 0)
                + 1.5 * Math.sin(freq / 37.0);
    }

    static double carrierToNoise(int freq, int ifMhz, StaticTp.Transponder.Polarization pol) {
        return 15 - (ifMhz - IF_MIN) / 300.0 - (pol == HORIZONTAL ? 0.5 : 0) + Math.sin(freq / 53.0);
    }

    private static int percent(double v, float zero, float hundred) {
        if (zero == hundred) return v >= hundred ? 100 : 0;
        return (int) Math.max(0, Math.min(100, Math.round(100 * (v - zero) / (hundred - zero))));
    }

    /**
     * Measures a transponder: locked when the ODU delivers it at an IF and its symbol rate and
     * system are valid. A continuous job smooths its rounds with the smoothing factor.
     */
    static TransponderData measure(TransponderData request, TpParameters tp, LnbSettings.LnbConfiguration lnb, Job j) {
        int ifMhz = tp == null || lnb == null ? -1 : intermediateFrequency(new LnbSettings(lnb), tp);
        boolean lock = ifMhz > 0 && tp.getSr() >= 1000 && tp.getSr() <= 45000
                && tp.getDvbSys() != null && tp.getDvbSys() != TpParameters.DvbSystem.DVB_UNDEF;
        boolean s2 = lock && tp.getDvbSys() == TpParameters.DvbSystem.DVB_S2;
        double dbm = lock ? levelDbm(tp.getFreq(), ifMhz, tp.getSr(), tp.getPol()) : NOISE_DBM;
        double cn = lock ? carrierToNoise(tp.getFreq(), ifMhz, tp.getPol()) : 0;
        if (j != null) {
            double ripple = 0.4 * Math.sin(j.round);
            if (j.round++ == 0) {
                j.dbm = dbm + ripple;
                j.cn = cn + ripple;
            } else {
                j.dbm += (dbm + ripple - j.dbm) / sSmoothing;
                j.cn += (cn + ripple - j.cn) / sSmoothing;
            }
            dbm = j.dbm;
            cn = lock ? j.cn : 0;
        }
        double mer = lock ? cn - 0.5 : 0;
        double lkm = lock ? mer - (s2 ? 6.6 : 5.5) : 0;
        int bits = 100000000;
        int errors = lock ? (int) Math.round(bits * Math.pow(10, -3 - Math.max(0, lkm))) : 0;
        double quality = sQualitySource == SignalConfiguration.SignalQualitySource.MER ? mer
                : sQualitySource == SignalConfiguration.SignalQualitySource.SNR ? cn : lkm;
        return new TransponderData(request != null ? request.getId() : 0, request != null ? request.getTransponderId() : 0,
                request != null ? request.getTransponderName() : "", percent(dbm, sStrength0, sStrength100),
                lock ? percent(quality, sQuality0, sQuality100) : 0, bits, errors,
                (lock ? s2 ? TransponderData.FeType.FeType_DvbS2 : TransponderData.FeType.FeType_DvbS : TransponderData.FeType.FeType_Undef).getValue(),
                (lock ? s2 ? TransponderData.FeModMode.FeModMode_8psk : TransponderData.FeModMode.FeModMode_Qpsk : TransponderData.FeModMode.FeModMode_Undef).getValue(),
                (lock ? s2 ? TransponderData.FeRollOff.FeRollOff_0p20 : TransponderData.FeRollOff.FeRollOff_0p35 : TransponderData.FeRollOff.FeRollOff_Undef).getValue(),
                (lock ? s2 ? TransponderData.FeCodeRate.FeCodeRate_2_3 : TransponderData.FeCodeRate.FeCodeRate_3_4 : TransponderData.FeCodeRate.FeCodeRate_Undef).getValue(),
                s2, (lock ? TransponderData.FeSpectrum.FeSpectrum_Normal : TransponderData.FeSpectrum.FeSpectrum_Undef).getValue(),
                (float) cn, (float) mer, (float) dbm, lock, (float) lkm);
    }

    static int getSignalParameters(IOduListener odu, TransponderData request, TpParameters tp,
                                   LnbSettings.LnbConfiguration lnb, boolean continuous, int averagingMs) {
        Job j = job();
        if (!present()) {
            later(j, 0, () -> {
                done(j);
                TransponderData none = measure(request, null, null, null);
                if (continuous) odu.onGetSignalParametersContinuous(OduIOErrorCode.ERROR_READ_FAILED, j.id, none);
                else odu.onGetSignalParameters(OduIOErrorCode.ERROR_READ_FAILED, j.id, none);
            });
        } else if (continuous) {
            signalRound(odu, j, request, tp, lnb, LOCK_MS);
        } else {
            later(j, LOCK_MS + Math.max(0, averagingMs), () -> {
                done(j);
                odu.onGetSignalParameters(0, j.id, measure(request, tp, lnb, null));
            });
        }
        return j.id;
    }

    private static void signalRound(IOduListener odu, Job j, TransponderData request, TpParameters tp,
                                    LnbSettings.LnbConfiguration lnb, long delayMs) {
        later(j, delayMs, () -> {
            odu.onGetSignalParametersContinuous(0, j.id, measure(request, tp, lnb, j));
            signalRound(odu, j, request, tp, lnb, ROUND_MS);
        });
    }

    // ---- spectrum ----

    /**
     * Carriers at the ODU output, {IF centre, width, level dBm}: with no oscillators given its own
     * user bands, else the Ku transponders an LNB with them passes.
     */
    private static List<double[]> carriers(LnbSettings.LnbLOF lof, StaticTp.Transponder.Polarization pol, boolean high) {
        List<double[]> list = new ArrayList<>();
        if (lof == null) {
            for (UserBand b : sDevice.config.bands) {
                if (b.isEnabled() && b.getOutput() == Math.max(1, sDevice.config.cfg.getConnectedOutput())) {
                    StaticTp st = b.getStaticTp();
                    list.add(new double[]{b.getFreq(), b.getBandwidth(), levelDbm(st.getFreq(), b.getFreq(), 27500, st.getPol())});
                }
            }
            return list;
        }
        int[] o = oscillators(lof, pol);
        // One transponder every 19.5 MHz across the Ku band, polarizations alternating.
        for (int k = pol == VERTICAL ? 0 : 1; o != null && 10714 + 19.5 * k <= 12750; k += 2) {
            int freq = (int) (10714 + 19.5 * k);
            if (o[0] != o[1] && (freq >= o[2]) != high) continue;
            int ifMhz = getInterFreq(lof, freq, pol);
            if (ifMhz >= WIDE_IF_MIN && ifMhz <= WIDE_IF_MAX) {
                list.add(new double[]{ifMhz, 37, levelDbm(freq, ifMhz, 27500, pol)});
            }
        }
        return list;
    }

    private static double spectrumLevel(double ifMhz, List<double[]> carriers) {
        double level = NOISE_DBM + 0.7 * Math.sin(ifMhz * 1.3);
        for (double[] c : carriers) {
            double d = Math.abs(ifMhz - c[0]);
            if (d <= c[1] * 0.4) level = Math.max(level, c[2]);
            else if (d <= c[1] / 2) level = Math.max(level, c[2] - 3);
        }
        return level;
    }

    static int getSpectrumConfiguration(IOduListener odu) {
        SpectrumConfiguration cfg = sDevice.spectrum;
        post(0, () -> odu.onGetSpectrumConfiguration(cfg));
        return 0;
    }

    /**
     * Sweeps the configured range in two halves: started, then each half with its progress (per
     * mille), 1000 at the end. With the LNB marked valid the ODU passes a universal LNB's quadrant;
     * otherwise it shows its own user bands.
     */
    static int startSpectrumAcquisition(IOduListener odu, SpectrumConfiguration cfg) {
        Job j = job();
        int n = cfg != null ? cfg.GetSamples() : 0;
        int result = !present() ? OduIOErrorCode.ERROR_READ_FAILED
                : n <= 0 || cfg.GetRangeStop() <= cfg.GetRangeStart() ? OduIOErrorCode.ERROR_WRONG_CONFIG : 0;
        later(j, 0, () -> odu.onStartSpectrumAcquisition(result, cfg));
        if (result != 0) {
            done(j);
            return j.id;
        }
        sDevice.spectrum = cfg;
        sSpectrum = j;
        List<double[]> carriers = carriers((Boolean) field(cfg, "lnbValid") ? LnbSettings.LnbLOF.getDefaultLOF() : null,
                cfg.GetPolarization() == SpectrumConfiguration.Polarization.HORIZONTAL.getValue()
                ? HORIZONTAL : VERTICAL, cfg.GetBand() == SpectrumConfiguration.Band.HIGH.getValue());
        double start = cfg.GetRangeStart(), step = (cfg.GetRangeStop() - start) / n;
        SpectrumSample[] samples = new SpectrumSample[n];
        for (int i = 0; i < n; i++) {
            samples[i] = new SpectrumSample(start + i * step, spectrumLevel((start + i * step) / 1000, carriers), false, (short) i);
        }
        for (double[] c : carriers) {
            int i = (int) Math.round((c[0] * 1000 - start) / step);
            if (i >= 0 && i < n) samples[i].peek = true;
        }
        for (int half = 1; half <= 2; half++) {
            final int h = half;
            later(j, ROUND_MS * half, () -> {
                odu.onGetSpectrumNextSamples(Arrays.copyOfRange(samples, (h - 1) * n / 2, h * n / 2));
                if (h == 2) done(j);
                odu.onSpectrumAcquisitionProgress(500 * h);
            });
        }
        return j.id;
    }

    static int stopSpectrumAcquisition(IOduListener odu) {
        if (sSpectrum != null) cancelJob(sSpectrum.id);
        post(0, odu::onStopSpectrumAcquisition);
        return 0;
    }

    /**
     * Sweeps start..stop (kHz IF) in steps, in batches, over and over until cancelled. Started
     * carries the number of samples of a sweep; values are in dBµV.
     */
    static int contSpectrumStart(IProgrammerListener prog, LnbSettings.LnbConfiguration lnb, int start, int stop, int step,
                                 StaticTp.Transponder.Polarization pol, int tpFreq) {
        Job j = job();
        int total = step > 0 && stop >= start ? (stop - start) / step + 1 : 0;
        int result = !present() ? OduIOErrorCode.ERROR_READ_FAILED : total == 0 ? OduIOErrorCode.ERROR_WRONG_CONFIG : total;
        later(j, 0, () -> prog.onContinuousSpectrumStarted(result));
        if (result < 0 || lnb == null) {
            done(j);
            return j.id;
        }
        LnbSettings s = new LnbSettings(lnb);
        int[] o = oscillators(s.getLnbLOF(), pol);
        List<double[]> carriers = carriers(isDcss(s.getLnbType()) ? null : s.getLnbLOF(), pol, o != null && tpFreq >= o[2]);
        int tpIf = getInterFreq(s.getLnbLOF(), tpFreq, pol);
        carriers.add(new double[]{tpIf, 37, levelDbm(tpFreq, tpIf, 27500, pol)});
        spectrumBatch(prog, j, 0, total, start, step, carriers);
        return j.id;
    }

    private static void spectrumBatch(IProgrammerListener prog, Job j, int first, int total, int start, int step,
                                      List<double[]> carriers) {
        later(j, BATCH_MS, () -> {
            SpectrumSample[] batch = new SpectrumSample[Math.min(50, total - first)];
            for (int i = 0; i < batch.length; i++) {
                double khz = start + (double) (first + i) * step;
                batch[i] = new SpectrumSample(khz, spectrumLevel(khz / 1000, carriers) + 108.75, false, (short) (first + i));
            }
            prog.onContinuousSpectrumSamples(0, batch, 0);
            int next = first + batch.length;
            spectrumBatch(prog, j, next == total ? 0 : next, total, start, step, carriers);
        });
    }

    /** Signal rounds with a constellation of adcFrameLen IQ points: QPSK or 8PSK scattered by the MER. */
    static int contIqStart(IProgrammerListener prog, IOduListener odu, LnbSettings.LnbConfiguration lnb, TpParameters tp,
                           int sbpcConfig, int adcFrameLen) {
        Job j = job();
        if (!present()) {
            later(j, 0, () -> {
                done(j);
                prog.onContinuousIqSamples(OduIOErrorCode.ERROR_READ_FAILED, new IqDataSample[0], 0);
            });
        } else {
            iqRound(prog, odu, j, lnb, tp, Math.max(1, Math.min(4096, adcFrameLen)), LOCK_MS);
        }
        return j.id;
    }

    private static void iqRound(IProgrammerListener prog, IOduListener odu, Job j, LnbSettings.LnbConfiguration lnb,
                                TpParameters tp, int n, long delayMs) {
        later(j, delayMs, () -> {
            TransponderData data = measure(null, tp, lnb, j);
            odu.onGetSignalParametersContinuous(0, j.id, data);
            Random random = new Random(31L * j.id + j.round);
            int points = data.getType() == TransponderData.FeType.FeType_DvbS2 ? 8 : 4;
            double amplitude = 90, sigma = data.getLock() ? amplitude / Math.pow(10, data.getMerDb() / 20) : amplitude;
            IqDataSample[] samples = new IqDataSample[n];
            for (int k = 0; k < n; k++) {
                double a = Math.PI * (2 * random.nextInt(points) + 1) / points, r = data.getLock() ? amplitude : 0;
                samples[k] = new IqDataSample(iq(r * Math.cos(a) + sigma * random.nextGaussian()),
                        iq(r * Math.sin(a) + sigma * random.nextGaussian()));
            }
            prog.onContinuousIqSamples(0, samples, data.getMerDb());
            iqRound(prog, odu, j, lnb, tp, n, ROUND_MS);
        });
    }

    private static byte iq(double v) {
        return (byte) Math.max(-128, Math.min(127, Math.round(v)));
    }

    // ---- long-term log ----

    /**
     * One entry an hour, {temperature, user bands in use, watchdog resets, power-ups}: a daily
     * temperature swing, a watchdog reset now and then, a power-up every other day.
     */
    private static int[][] usageLog() {
        int enabled = 0;
        for (UserBand b : sDevice.config.bands) enabled += b.isEnabled() ? 1 : 0;
        int[][] log = new int[sDevice.hours][];
        for (int h = 0; h < log.length; h++) {
            int temperature = (int) Math.round(22 + 9 * Math.sin(2 * Math.PI * h / 24) + 3 * Math.sin(2 * Math.PI * h / 168));
            log[h] = new int[]{temperature, enabled * ((h * 5) % 24) / 24, h % 150 == 149 ? 1 : 0, h % 48 == 0 ? 1 : 0};
        }
        return log;
    }

    private static LongTermStatus usageStatus(int[][] log) {
        LongTermStatus status = new LongTermStatus();
        int reboots = 0;
        for (int[] v : log) {
            reboots += v[2] + v[3];
            status.setMinTemp(Math.min(status.getMinTemp(), v[0]));
            status.setMaxTemp(Math.max(status.getMaxTemp(), v[0]));
        }
        status.setReboots(reboots);
        status.setHours(log.length);
        return status;
    }

    /**
     * Started with the log's status, then packages of 128 samples, each after its progress (per
     * mille), then progress 1000. Progress and samples carry their status second, as
     * DeviceCommunicationManager reads them.
     */
    static int getUsageInformation(IOduListener odu) {
        Job j = job();
        if (!present()) {
            later(j, 0, () -> {
                done(j);
                odu.onUsageInformationAcquisitionStarted(new LongTermStatus(), OduIOErrorCode.ERROR_READ_FAILED);
            });
            return j.id;
        }
        int[][] log = usageLog();
        later(j, 0, () -> odu.onUsageInformationAcquisitionStarted(usageStatus(log), 0));
        int packages = (log.length + 127) / 128;
        for (int p = 0; p < packages; p++) {
            UsageInformationSample[] samples = new UsageInformationSample[Math.min(128, log.length - p * 128)];
            for (int i = 0; i < samples.length; i++) {
                int[] v = log[p * 128 + i];
                samples[i] = new UsageInformationSample(v[0], v[1], v[2], v[3]);
            }
            final int progress = p * 128 * 1000 / log.length;
            later(j, BATCH_MS * (p + 1), () -> {
                odu.onUsageInformationAcquisitionProgress(progress, 0);
                odu.onUsageInformationSamplesReceived(samples, 0);
            });
        }
        later(j, BATCH_MS * (packages + 1), () -> {
            done(j);
            odu.onUsageInformationAcquisitionProgress(1000, 0);
        });
        return j.id;
    }

    static int getUsageStatus(IOduListener odu) {
        boolean there = present();
        return answer(() -> odu.onUsageInformationStatus(there ? usageStatus(usageLog()) : new LongTermStatus(),
                there ? 0 : OduIOErrorCode.ERROR_READ_FAILED));
    }

    // ---- favourite transponder lists ----

    /**
     * Checks (or with upload, stores) each list against what the ODU holds, by a CRC of the list
     * and the satellite database it refers to; an entry is 1 where the ODU's copy differs.
     */
    static void updateFavTpLists(IOduListener odu, String satDbPath, String[] lists, int size, boolean upload) {
        int[] changed = new int[Math.max(0, size)];
        for (int i = 0; present() && i < changed.length && lists != null && i < lists.length; i++) {
            try {
                CRC32 crc = new CRC32();
                crc.update(Files.readAllBytes(new File(satDbPath).toPath()));
                crc.update(Files.readAllBytes(new File(lists[i]).toPath()));
                String name = new File(lists[i]).getName();
                Long held = sDevice.favLists.get(name);
                changed[i] = held == null || held != crc.getValue() ? 1 : 0;
                if (upload) sDevice.favLists.put(name, crc.getValue());
            } catch (IOException ignored) {
                // A list that can't be read is neither checked nor sent.
            }
        }
        post(LOCK_MS, () -> {
            if (upload) odu.onFavListsUpdated(changed);
            else odu.onFavListsChecked(changed);
        });
    }

    // ---- programmer ----

    static int getProgFirmwareVersion(IProgrammerListener prog, boolean extended) {
        if (!present()) return OduIOErrorCode.ERROR_READ_FAILED;
        short version = sDevice.progFirmware;
        post(0, () -> {
            if (extended) prog.onFirmwareVersionUpdateExtended(version);
            else prog.onFirmwareVersionUpdate(version);
        });
        return 0;
    }

    static int getProgSN(IProgrammerListener prog) {
        boolean there = present();
        post(0, () -> prog.onSNReceived(there ? sDevice.progSerial : null, there ? 0 : OduIOErrorCode.ERROR_READ_FAILED));
        return there ? 0 : OduIOErrorCode.ERROR_READ_FAILED;
    }

    /** Reads an Intel HEX file into the image it writes, checking every record's checksum. */
    static byte[] readHex(String path) throws IOException {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (!line.startsWith(":") || line.length() % 2 == 0) throw new IOException("not a HEX record: " + line);
                byte[] r = new byte[(line.length() - 1) / 2];
                int sum = 0;
                for (int i = 0; i < r.length; i++) {
                    r[i] = (byte) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
                    sum += r[i];
                }
                if ((sum & 0xFF) != 0 || r.length != (r[0] & 0xFF) + 5) throw new IOException("bad HEX record: " + line);
                if (r[3] == 0) image.write(r, 4, r[0] & 0xFF);
            }
        } catch (NumberFormatException e) {
            throw new IOException(e);
        }
        return image.toByteArray();
    }

    /**
     * Writes the image page by page with progress (per mille), then finished. The new firmware's
     * version is the image's last two bytes, major then minor.
     */
    static int progFirmwareUpdate(IProgrammerListener prog, String path) {
        Job j = job();
        byte[] image;
        try {
            image = readHex(path);
        } catch (IOException e) {
            image = null;
        }
        int result = !present() ? OduIOErrorCode.ERROR_WRITE_FAILED
                : image == null || image.length < 2 ? OduIOErrorCode.ERROR_WRONG_CONFIG : 0;
        if (result != 0) {
            later(j, 0, () -> {
                done(j);
                prog.onFirmwareUpdateFinished(result);
            });
            return result;
        }
        int pages = 20;
        for (int p = 1; p <= pages; p++) {
            final short progress = (short) (1000 * p / pages);
            later(j, BATCH_MS * 2 * p, () -> prog.onFirmwareUpdateProgress(progress));
        }
        short version = (short) (((image[image.length - 2] & 0xFF) << 8) | (image[image.length - 1] & 0xFF));
        later(j, BATCH_MS * 2 * (pages + 1), () -> {
            done(j);
            sDevice.progFirmware = version;
            prog.onFirmwareUpdateFinished(0);
        });
        return 0;
    }

    static void progReboot(IProgrammerListener prog) {
        if (present()) post(LOCK_MS, prog::onProgReboot);
    }

    static int progResetToFactoryDefaults() {
        if (!present()) return OduIOErrorCode.ERROR_WRITE_FAILED;
        sDevice.resetProgrammer();
        IProgrammerListener prog = sProg;
        if (prog != null) post(LOCK_MS, () -> prog.onFactoryDefaultsFinished(0));
        return 0;
    }

    static int progTpConfigurationGet(IProgrammerListener prog) {
        boolean there = present();
        ProgrammerTpConfigurationData[] data = new ProgrammerTpConfigurationData[sDevice.tpConfig.length];
        for (int i = 0; i < data.length; i++) data[i] = new ProgrammerTpConfigurationData(sDevice.tpConfig[i]);
        post(0, () -> prog.onTpConfigurationLoaded(there ? 0 : OduIOErrorCode.ERROR_READ_FAILED, there ? data : null));
        return 0;
    }

    /** The programmer holds as many transponder entries as it has slots. */
    static int progTpConfigurationSet(IProgrammerListener prog, ProgrammerTpConfigurationData[] data, int count) {
        int result = !present() ? OduIOErrorCode.ERROR_WRITE_FAILED
                : data == null || count != data.length || count != sDevice.tpConfig.length ? OduIOErrorCode.ERROR_WRONG_CONFIG : 0;
        if (result == 0) {
            for (int i = 0; i < count; i++) sDevice.tpConfig[i] = new ProgrammerTpConfigurationData(data[i]);
        }
        post(LOCK_MS, () -> prog.onTpConfigurationUploaded(result));
        return result;
    }

    static int progGetButtonFunction(IProgrammerListener prog) {
        if (!present()) return OduIOErrorCode.ERROR_READ_FAILED;
        ButtonFunction button = sDevice.button;
        post(0, () -> prog.onButtonFunctionReceived(0, button));
        return 0;
    }

    static int progSetButtonFunction(IProgrammerListener prog, ButtonFunction button) {
        if (!present()) return OduIOErrorCode.ERROR_WRITE_FAILED;
        sDevice.button = button;
        post(0, prog::onButtonFunctionSet);
        return 0;
    }

    static int progGetTransmitPower(IProgrammerListener prog) {
        if (!present()) return OduIOErrorCode.ERROR_READ_FAILED;
        TransmitPower power = sDevice.power;
        post(0, () -> prog.onTransmitPowerGet(power));
        return 0;
    }

    static int progSetTransmitPower(IProgrammerListener prog, TransmitPower power) {
        if (!present()) return OduIOErrorCode.ERROR_WRITE_FAILED;
        sDevice.power = power;
        post(0, prog::onTransmitPowerSet);
        return 0;
    }

    static int progGetAutoStandby(IProgrammerListener prog) {
        if (!present()) return OduIOErrorCode.ERROR_READ_FAILED;
        int standby = sDevice.autoStandby;
        post(0, () -> prog.onAutoStandbyGet(standby));
        return 0;
    }

    static int progSetAutoStandby(IProgrammerListener prog, int value) {
        if (!present()) return OduIOErrorCode.ERROR_WRITE_FAILED;
        sDevice.autoStandby = value;
        post(0, prog::onAutoStandbySet);
        return 0;
    }
}
