/*
 * Models a named list of satellite transponders that can be written out as XML, whose element
 * layout TpListsConfig.readTpList parses back. Each Transponder pairs a Satellite, meaning a name
 * plus LNB settings, with tuning parameters and a TransponderData record for signal measurements.
 * When a Transponder is built, it tags that record with the transponder's position in the
 * satellite configuration. Lists order themselves so that predefined ones come before user-made
 * ones.
 */
package tv.lanvalix.unicableclient.tp;

import java.util.ArrayList;
import java.util.List;

import tv.lanvalix.unicableclient.installation.SatParameters;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;

public class TpList implements Comparable<TpList> {

    private String name;
    /**
     * Returned as the live list by getTransponders; TpListsConfig.parseTp appends to it and
     * TpListsConfig.revert clears it, so callers see those changes directly.
     */
    private List<Transponder> transponders;

    /**
     * Fixed at construction, and only the three-argument constructor can set it true;
     * TpListsConfig uses it for sort order and to decide whether revert may restore the list from
     * assets.
     */
    private final boolean predefined;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Transponder> getTransponders() {
        return transponders;
    }

    public boolean isPredefined() {
        return predefined;
    }

    public TpList() {
        transponders = new ArrayList<>();
        predefined = false;
    }

    public TpList(String name) {
        this.name = name;
        this.transponders = new ArrayList<>();
        predefined = false;
    }

    public TpList(String name, boolean predefined) {
        this.name = name;
        this.transponders = new ArrayList<>();
        this.predefined = predefined;
    }

    /**
     * Predefined lists sort before user lists, and lists in the same group sort by name with the
     * case-sensitive String.compareTo. For example, a predefined "B" against a user "A" returns
     * -1, so "B" comes first. Both names must be non-null when the flags match.
     */
    @Override
    public int compareTo(TpList o) {
        if (predefined == o.predefined) {
            return name.compareTo(o.name);
        } else {
            if (predefined && !o.predefined) {
                return -1;
            }
        }
        return 1;
    }

    public static class Satellite {

        final String name;
        final LnbSettings lnbSettings;

        public String getName() {
            return name;
        }

        public LnbSettings getLnbSettings() {
            return lnbSettings;
        }

        public Satellite(String name, LnbSettings lnbSettings) {
            this.name = name;
            this.lnbSettings = lnbSettings;
        }

        String toXml(){
            return "<sat>"
                    + "<name>" + escapeXml(name) + "</name>"
                    + lnbSettings.toXml()
                    + "</sat>";
        }

        @Override
        public boolean equals(Object o) {
            // null check
            if (o == null) {
                return false;
            }
            if (o == this) {
                return true;
            }
            if (!(o instanceof Satellite)) {
                return false;
            }
            // Names are compared null-safely, while lnbSettings is compared with its own equals
            // and so must be non-null here.
            return (name == null ? ((Satellite) o).name == null : name.equals(((Satellite) o).name))
                    && lnbSettings.equals(((Satellite) o).lnbSettings);
        }
    }

    static public class Transponder {

        final Satellite sat;
        final TpParameters tpParams;
        TransponderData signalData;

        public Satellite getSat() {
            return sat;
        }

        public TpParameters getTpParams() {
            return tpParams;
        }

        public TransponderData getSignalData() {
            return signalData;
        }

        public void setSignalData(TransponderData signalData) {
            this.signalData = signalData;
        }

        /**
         * Changes the passed signalData before keeping it. Its transponder id becomes the
         * position, found by indexOf and so by TpParameters.equals, of tpParams in the presented
         * list of the satellite registered under the same name. Its name becomes
         * tpParams.toString().
         */
        public Transponder(Satellite sat, TpParameters tpParams, TransponderData signalData) {
            this.sat = sat;
            this.tpParams = tpParams;

            SatParameters satParameters = SatelliteTransponderConfig.getInstance().getSatForName(sat.getName());
            String tpName = tpParams.toString();
            // An unknown satellite name gives -1, the same value indexOf returns when the
            // parameters are not in the list.
            if (satParameters != null) {
                int tpId = satParameters.getPresentedTpList().indexOf(tpParams);
                signalData.setTransponderId(tpId);
            } else {
                signalData.setTransponderId(-1);
            }
            signalData.setTransponderName(tpName);
            this.signalData = signalData;
        }

        /**
         * Names are escaped so XML special characters in them survive a readTpList round trip.
         */
        String toXml(){
            // Each transponder repeats its full satellite element, so parsing can rebuild every
            // Satellite from a single tp entry.
            String tp = "<tp>";
            tp += sat.toXml();
            tp += "<freq>" + String.valueOf(tpParams.getFreq()) + "</freq>";
            tp += "<sr>" + String.valueOf(tpParams.getSr()) + "</sr>";
            tp += "<pol>" + tpParams.getPolXmlString() + "</pol>";
            tp += "<standard>" + tpParams.getDvbSysString() + "</standard>";
            tp += "<name>" + escapeXml(tpParams.getName())+ "</name>";
            tp += "</tp>";
            return tp;
        }

        @Override
        public String toString() {
            return tpParams.toString();
        }

        @Override
        public boolean equals(Object o) {
            // null check
            if (o == null) {
                return false;
            }
            if (o == this) {
                return true;
            }
            if (!(o instanceof Transponder)) {
                return false;
            }

            // signalData is left out, so measurements never affect equality.
            return sat.equals(((Transponder) o).sat) && tpParams.equals(((Transponder) o).tpParams);
        }
    }

    /**
     * The nesting tplist, transponders, tp matches the path readTpList follows when parsing the
     * file back.
     */
    String toXml() {
        String res = "<tplist>";
        res += "<transponders>";
        for (Transponder tp : transponders) {
            res += tp.toXml();
        }
        res += "</transponders>";
        res += "</tplist>";
        return res;
    }

    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added for angle brackets are not escaped
        // a second time; for example A<B & C becomes A&lt;B &amp; C. Quotes are left as they are,
        // which is enough for element text.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
