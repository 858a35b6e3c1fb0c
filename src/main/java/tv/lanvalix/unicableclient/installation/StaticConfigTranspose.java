/*
 * Maps satellite transponders onto static user bands and turns the result into a transponder list.
 * transpose keeps each transponder whose bandwidth fits inside a user band's window around its
 * static transponder, with a matching polarization group and optionally a matching position. It
 * records the intermediate frequency at which that transponder lands in the user band. Results
 * build up in mTransposedBands, which each transpose call clears first. asTpList converts each
 * stored entry back to a satellite frequency through the LNB local oscillator, so it yields
 * nothing until transpose has found matches.
 */
package tv.lanvalix.unicableclient.installation;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;

import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.tp.TpList;

public class StaticConfigTranspose {

    private ArrayList<TP> mTransposedBands;

    public StaticConfigTranspose() {
        mTransposedBands = new ArrayList<>();
    }

    public ArrayList<TP> getTransposedBands() {
        return mTransposedBands;
    }

    public void reset() {
        mTransposedBands.clear();
    }

    public boolean transpose(UserBand[] staticUb, ArrayList<TpParameters> tpList, LnbSettings.SatPosition satPos) {
        mTransposedBands.clear();
        // The split is done once: vertical transponders, and all others together, which are
        // matched against non-vertical user bands.
        Collection<TpParameters> filteredVBandTpList = CollectionUtils.select(tpList, object -> (object.getPol().equals(StaticTp.Transponder.Polarization.VERTICAL)));
        Collection<TpParameters> filteredOtherTpList = CollectionUtils.select(tpList, object -> (!object.getPol().equals(StaticTp.Transponder.Polarization.VERTICAL)));
        for (UserBand userBand : staticUb) {
            // Skips user bands with no static transponder or with zero bandwidth. A null satPos
            // accepts every position; otherwise the names must match.
            if (userBand.getStaticTp() != null && userBand.getBandwidth() > 0 && (satPos == null || satPos.name().equals(userBand.getStaticTp().getPos().name()))) {
                boolean vBand = userBand.getStaticTp().getPol().equals(StaticTp.Transponder.Polarization.VERTICAL);
                Collection<TpParameters> filteredTpList = vBand ? filteredVBandTpList : filteredOtherTpList;
                // Window around the static transponder, e.g. freq 11700 and bandwidth 36 give
                // 11682..11718. Integer halving drops an odd MHz.
                int userBandFreqLow = userBand.getStaticTp().getFreq() - (userBand.getBandwidth() / 2);
                int userBandFreqHigh = userBand.getStaticTp().getFreq() + (userBand.getBandwidth() / 2);
                ArrayList<TpParameters> mappedTpList = new ArrayList<>();
                for (TpParameters tp : filteredTpList) {
                    int tpFreqLow = tp.getFreq() - (tp.getBandwidthMHz() / 2);
                    int tpFreqHigh = tp.getFreq() + (tp.getBandwidthMHz() / 2);
                    // The whole transponder span must fit. With SR 27500 the bandwidth is 28, so a
                    // transponder at 11700 spans 11686..11714 and fits the window above.
                    if (tpFreqLow >= userBandFreqLow && tpFreqHigh <= userBandFreqHigh) {
                        mappedTpList.add(tp);
                    }
                }

                if (mappedTpList.size() > 0) {
                    for (TpParameters mappedTp : mappedTpList) {
                        // Shifts the user band frequency by the transponder's offset from the
                        // static transponder: user band 1210, static 11700 and transponder 11710
                        // give 1220.
                        int mappedTpIfFreq = userBand.getFreq() + (mappedTp.getFreq() - userBand.getStaticTp().getFreq());
                        TP.MappedUB mappedUB = new TP.MappedUB(userBand.getFreq(),
                                userBand.getChNum() > 0 ? userBand.getChNum() - 1 : 0);
                        mTransposedBands.add(new TP(mappedTp, mappedTpIfFreq, mappedUB));
                    }
                }
            }
        }

        return mTransposedBands.size() > 0;
    }

    public TpList asTpList(String statName, LnbSettings.LnbConfiguration config) {
        TpList tpList = new TpList();
        LnbSettings lnbCfg = new LnbSettings(config);
        LnbSettings.LnbLOF lof = lnbCfg.getLnbLOF();
        // The LOF is read from the copied configuration before the copy is forced to a universal
        // LNB with no switch.
        lnbCfg.setLnbType(LnbSettings.LnbType.LNB_TYPE_UNIVERSAL);
        lnbCfg.setSwitchType(LnbSettings.SwitchType.SWITCH_NONE);
        // Sequential index for TransponderData, starting at zero and advancing only for entries
        // actually added.
        int fakeTpFreq = 0;
        for (TP mTransposedTP : mTransposedBands) {

            int freq = 0;
            // Prefers the low-band satellite frequency and falls back to high band; an entry with
            // neither positive is skipped.
            if (mTransposedTP.lowBandFreq(lof) > 0) {
                freq = mTransposedTP.lowBandFreq(lof);
            } else if (mTransposedTP.highBandFreq(lof) > 0) {
                freq = mTransposedTP.highBandFreq(lof);
            }
            if (freq > 0) {
                // Every entry is added as vertical, with the source symbol rate and DVB system,
                // whatever the source polarization.
                TpParameters params = new TpParameters(freq,
                        mTransposedTP.getSatTp().getSr(), StaticTp.Transponder.Polarization.VERTICAL,
                        mTransposedTP.getSatTp().getDvbSys());
                TransponderData signalData = new TransponderData(fakeTpFreq);
                signalData.setTransponderName(params.toString());
                tpList.getTransponders().add(new TpList.Transponder(new TpList.Satellite(statName, lnbCfg),
                        params, signalData));
                fakeTpFreq++;
            }
        }

        // Null instead of an empty list when no entry produced a frequency.
        return tpList.getTransponders().size() > 0 ? tpList : null;
    }

    /**
     * One transposed transponder: the source satellite transponder, its IF frequency inside the
     * user band, and the user band it maps to.
     */
    public static class TP {
        public static class MappedUB {
            int freq;
            int num;

            public int getFreq() {
                return freq;
            }

            public int getNum() {
                return num;
            }

            public MappedUB(int freq, int num) {
                this.freq = freq;
                this.num = num;
            }
        }

        TpParameters mSatTp;
        int mUbIfFreq;
        MappedUB mMappedUB;

        public TpParameters getSatTp() {
            return mSatTp;
        }

        public int getUbIfFreq() {
            return mUbIfFreq;
        }

        public MappedUB getMappedUB() {
            return mMappedUB;
        }

        public TP(TpParameters bandTp, int ifFreq,
                  MappedUB mappedUB) {
            mSatTp = bandTp;
            mUbIfFreq = ifFreq;
            mMappedUB = mappedUB;
        }

        /**
         * Shows "-" when the LOF gives no positive low-band frequency.
         */
        public String toLowBandString(LnbSettings.LnbLOF lof) {
            int freq = lowBandFreq(lof);
            if (freq > 0) {
                return getTpString(freq);
            } else {
                return "-";
            }
        }

        public String toHighBandString(LnbSettings.LnbLOF lof) {
            int freq = highBandFreq(lof);
            if (freq > 0) {
                return getTpString(freq);
            } else {
                return "-";
            }
        }

        public String toLBandString() {
            return String.valueOf(mUbIfFreq) + " MHz";
        }

        private String getTpString(int freq) {
            return String.format("%d %d %s", freq, mSatTp.getSr(), mSatTp.getDvbSysString());
        }

        /**
         * Converts the IF back through the LOF for the low or high band; callers treat a
         * non-positive result as unavailable.
         */
        int lowBandFreq(LnbSettings.LnbLOF lof) {
            return lof.getSatFreq(mUbIfFreq, false);
        }

        int highBandFreq(LnbSettings.LnbLOF lof) {
            return lof.getSatFreq(mUbIfFreq, true);
        }
    }
}
