/*
 * Holds the per-row state of one transponder list entry: a fixed position, a changeable
 * transponder position, a lock status, and snapshots of signal strength and quality copied out of
 * a TransponderData. Both constructors end by calling reset, so every new wrapper starts with
 * UNKNOWN lock status and readings taken from a TransponderData built with 0.
 */
package tv.lanvalix.unicableclient.ui.installation.adapter;

import tv.lanvalix.unicableclient.installation.TransponderData;

public class TpListTpWrapper {
  /**
   * Immutable snapshot: the constructor copies the three readings once, so later changes to the
   * source TransponderData do not show here.
   */
  public static class SignalStrength {
    public final int strengthPercent;
    public final float strengthDbm;
    public final float strengthDbuv;

    public SignalStrength(TransponderData t) {
      strengthPercent = t.getStrength();
      strengthDbm = t.getStrengthDbm();
      strengthDbuv = t.getStrengthDbuv();
    }
  }

  public static class SignalQuality {
    public final int qualityPercent;
    public final float lkmDb;
    public final float merDb;
    public final float snrDb;

    public SignalQuality(TransponderData t) {
      qualityPercent = t.getQuality();
      lkmDb = t.getLinkMargin();
      merDb = t.getMerDb();
      snrDb = t.getSnrDb();
    }
  }

  public enum LockStatus {UNKNOWN, LOCKED, UNLOCKED}

  public LockStatus getLockStatus() {
    return mLockStatus;
  }

  public void setLockStatus(LockStatus lockStatus) {
    mLockStatus = lockStatus;
  }

  LockStatus mLockStatus;

  /**
   * Fixed at construction, unlike mTpPosition, which can be changed through setTpPosition.
   */
  final int mPosition;

  int mTpPosition;

  public int getPosition() {
    return mPosition;
  }

  public int getTpPosition() {
    return mTpPosition;
  }

  public void setTpPosition(int tpPosition) {
    mTpPosition = tpPosition;
  }

  public SignalStrength getSignalStrength() {
    return mSignalStrength;
  }

  public void setSignalStrength(SignalStrength signalStrength) {
    mSignalStrength = signalStrength;
  }

  SignalStrength mSignalStrength;

  public SignalQuality getSignalQuality() {
    return mSignalQuality;
  }

  public void setSignalQuality(SignalQuality signalQuality) {
    mSignalQuality = signalQuality;
  }

  SignalQuality mSignalQuality;

  public TpListTpWrapper() {
    mPosition = 0;
    mTpPosition = 0;
    reset();
  }

  public TpListTpWrapper(int position, int tpPosition) {
    mPosition = position;
    mTpPosition = tpPosition;
    reset();
  }

  /**
   * Swaps in new snapshot objects rather than changing the old ones, because their fields are
   * final; a caller still holding an old snapshot keeps its old values.
   */
  public void reset() {
    mLockStatus = LockStatus.UNKNOWN;
    mSignalStrength = new SignalStrength(new TransponderData(0));
    mSignalQuality = new SignalQuality(new TransponderData(0));
  }
}
