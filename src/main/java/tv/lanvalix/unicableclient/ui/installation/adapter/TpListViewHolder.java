/*
 * Binds a row view to the common holder, keeping it as a TransponderListLayout when it is one and
 * handing that layout's loading icon to init.
 */
package tv.lanvalix.unicableclient.ui.installation.adapter;

import android.view.View;

import tv.lanvalix.unicableclient.ui.installation.view.TransponderListLayout;

public class TpListViewHolder extends TpListCommonViewHolder {
  boolean mIsScrolling;
  TransponderListLayout mTpListLayout;

  public TpListViewHolder(View itemView) {
    super(itemView);
    if (itemView instanceof TransponderListLayout) {
      mTpListLayout = (TransponderListLayout) itemView;
    }
    mIsScrolling = false;

    init(mTpListLayout.getLoadingIcon());
  }
}
