/*
 * Describes one satellite: id, orbital position, name, its transponder list and LNB configuration,
 * with optional edited and cloned variants. When the edited flag is set, getPresentedTpList
 * returns a separately supplied edited list in place of the original. When the cloned flag is set,
 * the cloned name and a changeable position take effect. getClone builds a new cloned instance
 * from the presented list. Equality and hashing rest on the id. The regex helpers split the shown
 * name into a leading position part and the remainder.
 */
package tv.lanvalix.unicableclient.installation;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import tv.lanvalix.unicableclient.installation.settings.LnbSettings;

public class SatParameters {

    public enum CustomSatTag {
        CUSTOM_SAT_TAG_UNSET,
        CUSTOM_SAT_TAG_OSN,
        CUSTOM_SAT_TAG_TATASKY,
    }

    private final int mId;
    private float mPosition;
    private final String mName;
    private String mClonedName;
    private final ArrayList<TpParameters> mTpList;
    /**
     * Filled via setEditedTpList and returned only while mEdited is true; it stays null until set.
     */
    private ArrayList<TpParameters> mEditedTpList;
    private boolean mEdited = false;
    private boolean mCloned = false;
    private LnbSettings.LnbConfiguration mLnbConfig;
    private final CustomSatTag mCustomTag;

    public SatParameters(int id, float position, String name) {
        mTpList = new ArrayList<>();
        mId = id;
        mPosition = position;
        mName = name;
        mCustomTag = CustomSatTag.CUSTOM_SAT_TAG_UNSET;
        mClonedName = name;
    }

    public SatParameters(int id, float position, String name, CustomSatTag tag) {
        mTpList = new ArrayList<>();
        mId = id;
        mPosition = position;
        mName = name;
        mCustomTag = tag;
        mClonedName = name;
    }

    public int getId() {
        return mId;
    }

    public float getPosition() {
        return mPosition;
    }

    /**
     * Ignored unless this instance is cloned, so satellites that are not cloned keep their
     * position.
     */
    public void setPosition(float position) {
        if (mCloned) {
            mPosition = position;
        }
    }

    public String getName() {
        return mName;
    }

    public ArrayList<TpParameters> getTpList() {
        return mTpList;
    }

    public ArrayList<TpParameters> getPresentedTpList() {
        if (mEdited)
            return mEditedTpList;

        return mTpList;
    }

    public void setEditedTpList(ArrayList<TpParameters> list) {
        mEditedTpList = list;
    }

    public boolean isEdited() {
        return mEdited;
    }
    public void setEdited(boolean edited) { mEdited = edited; }

    public boolean isCloned() {
        return mCloned;
    }
    public void setCloned(boolean cloned) { mCloned = cloned; }

    public LnbSettings.LnbConfiguration getLnbConfig() {
        return mLnbConfig;
    }

    public void setLnbConfig(LnbSettings.LnbConfiguration lnbConfig) {
        mLnbConfig = lnbConfig;
    }

    public CustomSatTag getCustomTag() {
        return mCustomTag;
    }

    public String getClonedName() {
        return mClonedName;
    }

    public void setClonedName(String clonedName) {
        mClonedName = clonedName;
    }

    /**
     * Empty string for the unset tag, otherwise the constant's name, e.g. "CUSTOM_SAT_TAG_OSN".
     */
    public String getFreqsDbTag() {
        if (mCustomTag.equals(CustomSatTag.CUSTOM_SAT_TAG_UNSET)) {
            return "";
        } else {
            return mCustomTag.name();
        }
    }

    @Override
    public String toString() {
        // A star marks edited or cloned satellites, and cloned ones show the cloned name instead
        // of the original.
        if (isEdited() || isCloned())
            return "★" + (isCloned() ? mClonedName : mName);
        else
            return mName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (!(obj instanceof SatParameters))
            return false;

        // Falls back to comparing ids, so two instances with the same id are equal; hashCode is
        // based on the id to match.
        boolean res = super.equals(obj);
        if (!res) {
            res = mId == ((SatParameters) obj).mId;
        }

        return res;
    }

    @Override
    public int hashCode() {
        return mId;
    }

    /**
     * Reads the presented list, so cloning an edited satellite copies the edited transponders.
     * Each entry goes through the TpParameters copy constructor. The clone keeps position and
     * custom tag but takes the given id and name.
     */
    public SatParameters getClone(int id, String name) {
        SatParameters clonedSat = new SatParameters(id, mPosition, name, mCustomTag);
        clonedSat.setLnbConfig(new LnbSettings.LnbConfiguration(mLnbConfig));
        for (TpParameters tp : this.getPresentedTpList()) {
            clonedSat.getTpList().add(new TpParameters(tp));
        }
        clonedSat.setCloned(true);
        return clonedSat;
    }

    public static Pattern getSatPosPattern() {
        try {
            // Optional leading non-digit, a number with one decimal, one separator character, then
            // E or W; "19.2°E Astra" matches "19.2°E".
            return Pattern.compile("^\\D?(\\d+\\.\\d)\\D([EW])");
        } catch (PatternSyntaxException e) {
            return Pattern.compile("\\*");
        }
    }

    public String getPositionOnlyString() {
        final Pattern mSatPosPattern = getSatPosPattern();
        String satName = "";
        String clonedName = mCloned ? mClonedName : mName;
        Matcher posMatcher = mSatPosPattern.matcher(clonedName);
        if (posMatcher.find()) {
            // Keeps just the matched prefix, or an empty string when the name has no position.
            satName = clonedName.substring(posMatcher.start(), posMatcher.end());
        }

        return satName;
    }

    public String getNonPositionString() {
        final Pattern mSatPosPattern = getSatPosPattern();
        String satName = "";
        String clonedName = mCloned ? mClonedName : mName;
        Matcher posMatcher = mSatPosPattern.matcher(clonedName);
        if (posMatcher.find()) {
            // Text after the match, e.g. " Astra" with its leading space for "19.2°E Astra"; empty
            // when there is no match.
            satName = clonedName.substring(posMatcher.end(), clonedName.length());
        }

        return satName;
    }
}
