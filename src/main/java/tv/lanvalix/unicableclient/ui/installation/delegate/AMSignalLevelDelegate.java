/*
 * Sends signal requests for the transponders of the list selected in the TpListsConfig singleton.
 * onCreate loads that config and restores the selected list position from settings. For instances
 * not created for install-and-report, it also sizes mSignalData to the selected list.
 * requestTpSignal starts or resumes the sequence, while requestNextTpSignal works from the current
 * mTpLockingIndex and wraps past the end. Both then build a SignalRequestData from the transponder
 * at that index and pass it to sendSignalRequest, and -1 marks a stopped sequence.
 */
package tv.lanvalix.unicableclient.ui.installation.delegate;

import android.os.Bundle;

import java.util.List;

import tv.lanvalix.unicableclient.installation.IAMSatMeterConfig;
import tv.lanvalix.unicableclient.installation.SignalRequestData;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.tp.TpList;
import tv.lanvalix.unicableclient.tp.TpListsConfig;

public class AMSignalLevelDelegate extends SignalLevelDelegate implements IAMSatMeterConfig {
  private static final String TAG = "AMSignalLevelDelegate";
  private int mSelectedListPos;

  @Override
  public List<TpList.Transponder> getSelectedAdvTpList() {
    return TpListsConfig.getInstance().getSelectedList();
  }

  @Override
  public int getSelectedListPos() {
    return mSelectedListPos;
  }

  /**
   * Saves the choice under LastTpListPosition so the next initTpList restores it, and mirrors it
   * into TpListsConfig.
   */
  @Override
  public void setSelectedListPos(int position) {
    mSelectedListPos = position;

    mSettings.set("LastTpListPosition", mSelectedListPos);
    TpListsConfig.getInstance().setSelectedListPos(mSelectedListPos);
  }

  public static AMSignalLevelDelegate newInstance() {
    return new AMSignalLevelDelegate();
  }

  public static AMSignalLevelDelegate newInstance(boolean installAndReportInstance) {
    AMSignalLevelDelegate del = new AMSignalLevelDelegate();
    Bundle args = new Bundle();

    args.putBoolean("param_iar_instance", installAndReportInstance);
    del.setArguments(args);
    return del;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initTpList();

    if (!mInstallAndReportInstance) {
      mSignalData = new SignalRequestData[TpListsConfig.getInstance().getSelectedList().size()];
    }
  }

  @Override
  public boolean requestNextTpSignal() {
    // A value of -1 means an install/report run already finished, so no further request goes out.
    if (mTpLockingIndex == -1) return false;
    // Past the end, ordinary instances wrap to the first transponder and keep cycling; for
    // example, with 3 transponders an index of 3 becomes 0.
    if (mTpLockingIndex >= getSelectedAdvTpList().size()) {
      mTpLockingIndex = 0;
      /* Install/report instances stop after the last transponder */
      if (mInstallAndReportInstance) {
        mTpLockingIndex = -1;
        return false;
      }
    }
    return requestTpSignalForPositionCommon();
  }

  @Override
  public boolean requestTpSignal(boolean forcePauseIgnored) {
    // Forcing discards earlier results by allocating a fresh array sized to the selected list.
    if (forcePauseIgnored) {
      mSignalData = new SignalRequestData[TpListsConfig.getInstance().getSelectedList().size()];
    }
    // Resumes at the current index only when paused and the index is still inside the list;
    // otherwise it starts over at 0.
    if (!mPaused || mTpLockingIndex == -1 || mTpLockingIndex >= getSelectedAdvTpList().size()) {
      mTpLockingIndex = 0;
    }
    return requestTpSignalForPositionCommon();
  }

  private void initTpList() {
    TpListsConfig.getInstance().init(getContext());
    mSelectedListPos = mSettings.getInt("LastTpListPosition", -1);
    // An empty config leaves the position at -1. A missing or out-of-range saved position is reset
    // to 0 through setSelectedListPos, which also saves it; for example, a saved 5 with 3 lists
    // becomes 0.
    if (TpListsConfig.getInstance().getTpList().isEmpty()) {
      mSelectedListPos = -1;
    } else if (mSelectedListPos == -1 || mSelectedListPos >= TpListsConfig.getInstance().getTpList().size()) {
      setSelectedListPos(0);
    }
    // Covers the branches that did not call setSelectedListPos, such as the -1 kept for an empty
    // config.
    TpListsConfig.getInstance().setSelectedListPos(mSelectedListPos);
  }

  @Override
  protected boolean requestTpSignalForPositionCommon() {
    int position = mTpLockingIndex;
    // Any index outside the list, including -1, sends nothing and returns false.
    if (position >= 0 && position < getSelectedAdvTpList().size()) {
      TpList.Transponder tp = getSelectedAdvTpList().get(position);
      TransponderData t = new TransponderData(
        tp.getSignalData().getId(),
        tp.getSignalData().getTransponderId(),
        tp.getSignalData().getTransponderName()
      );

      mSignalRequest = new SignalRequestData(
        t,
        tp.getTpParams(),
        tp.getSat().getLnbSettings().getLnbConfig(),
        "",
        0
      );
      return sendSignalRequest(mSignalRequest);
    }

    return false;
  }

  @Override
  public boolean isTransposed() {
    return false;
  }

}
