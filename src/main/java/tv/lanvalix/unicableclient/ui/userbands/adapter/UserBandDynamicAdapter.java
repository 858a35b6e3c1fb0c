/*
 * Shows the user bands assigned to one output as swipeable rows whose bands can be toggled or
 * moved, with each change passed to the IUbHandler to re-verify the bands. It reuses the static
 * adapter's filtering, selected-band lookup and scroll logic, but inflates its own row layout and
 * shows mode and user band number instead of channel and transponder. Each edit follows the same
 * order: change the UserBand, ask the handler to verify via arrangeUserBands, refresh the list,
 * then close the swipe row. When two outputs are in use, each refresh rebuilds the rows from the
 * full band array, so moved bands change sides.
 */
package tv.lanvalix.unicableclient.ui.userbands.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.configuration.UserBand;

public class UserBandDynamicAdapter extends UserBandStaticAdapter {

    public UserBandDynamicAdapter(final Activity context, UserBand[] ubInfo, OutputNum outputNum, final IUbHandler handler,
                                  IScrollCallback callback, int chNum) {
        super(context, ubInfo, outputNum, handler, callback, chNum);
    }

    @Override
    public void notifyDataSetChanged() {
        // With two outputs a band may have switched output, so the assigned list is rebuilt from
        // all bands before the base refresh, which repeats the same check itself.
        if (mHandler.isDoubleOutput()) {
            updateDataSet();
        }
        super.notifyDataSetChanged();
    }

    @Override
    public View generateView(final int position, final ViewGroup parent) {
        final View itemView;
        // Inflated with the parent so the row gets layout params from it, but not attached; the
        // list attaches it.
        itemView = mContext.getLayoutInflater().inflate(R.layout.ub_dynamic_list_item, parent, false);
        View swipeBottomView = itemView.findViewById(R.id.swipe_bottom_view);
        // With one output the move action is hidden, so the revealed action area is halved to fit
        // the enable action alone.
        if (!mHandler.isDoubleOutput()) {
            ViewGroup.LayoutParams lp = swipeBottomView.getLayoutParams();
            lp.width /= 2;
            swipeBottomView.setLayoutParams(lp);
        }
        SwipeLayout swipeLayout = (SwipeLayout) itemView.findViewById(getSwipeLayoutResourceId(position));
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // Dragging from the left edge reveals the action area; the right edge gets no view.
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeBottomView);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, null);

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {
            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        });

        // The selected band is matched by reference, not by value.
        if (getItem(position) == mSelectedUb) {
            parent.post(new Runnable() {
                @Override
                public void run() {
                    // Posting waits until the row is laid out; the target leaves two rows above
                    // the selected one, e.g. top 500 and height 100 scroll to 300.
                    mCallback.onScrollToPos(itemView.getTop() - 2 * itemView.getHeight());
                }
            });
        }
        return itemView;
    }

    @Override
    public void fillValues(int position, View convertView) {

        final UserBand userBand = (UserBand) getItem(position);
        final Button numButton = (Button) convertView.findViewById(R.id.ub_cfg_num);
        final TextView modeText = (TextView) convertView.findViewById(R.id.ub_cfg_mode);
        final TextView freqText = (TextView) convertView.findViewById(R.id.ub_cfg_freq);
        final TextView bwText = (TextView) convertView.findViewById(R.id.ub_cfg_bw);
        final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));

        final RelativeLayout enableBtn = (RelativeLayout) convertView.findViewById(R.id.ub_cfg_enable_btn);
        final TextView enableText = (TextView) enableBtn.findViewById(R.id.ub_cfg_enable_text);
        enableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userBand.setEnabled(!userBand.isEnabled());
                // Toggling in either direction moves a band out of DISABLED mode into UC2.
                if (userBand.getMode().equals(UserBand.Mode.DISABLED)) {
                    userBand.setMode(UserBand.Mode.UC2);
                }
                // The handler gets this band's zero-based index as the one to keep fixed, e.g.
                // channel 3 gives 2.
                arrangeUserBands(userBand.getChNum() - 1);
                notifyDataSetChanged();
                swipeLayout.close();
            }
        });

        final RelativeLayout moveBtn = (RelativeLayout) convertView.findViewById(R.id.ub_cfg_move_btn);
        TextView moveText = (TextView) convertView.findViewById(R.id.ub_cfg_move_text);
        if (mHandler.isDoubleOutput()) {
            moveBtn.setVisibility(View.VISIBLE);
            moveBtn.setBackground(mResourceHelper.getDrawableForResource(R.drawable.button_effect_blue));
            moveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeOutput(userBand);
                    // Verification here runs with no fixed band, before the handler is told about
                    // the move.
                    arrangeUserBands();
                    mHandler.onMoveBtnPressed();
                    swipeLayout.close();
                }
            });
        }
        else {
            moveBtn.setVisibility(View.GONE);
        }

        RelativeLayout itemLayout = (RelativeLayout) convertView.findViewById(R.id.ub_cfg_item);
        if (userBand != null) {
            // A band counts as set when it is enabled or its bandwidth is not 1; an unset band
            // shows "-" for frequency and a blank bandwidth.
            boolean isUBSet = userBand.isEnabled() || userBand.getBandwidth() != 1;
            enableText.setText(userBand.isEnabled() ? R.string.option_disable : R.string.option_enable);
            moveText.setText(mOutputNum == OutputNum.FIRST ? R.string.ub_cfg_move_to_second : R.string.ub_cfg_move_to_first);
            itemLayout.setBackgroundColor(userBand.isEnabled() ? 0xFFFFFFFF : mContext.getResources().getColor(android.R.color.darker_gray));
            // Disabled bands show no user band number.
            numButton.setText(userBand.isEnabled() ? userBand.getUBNumberString(): "");
            modeText.setText(userBand.getMode().toString());
            freqText.setText(isUBSet ? String.valueOf(userBand.getFreq()) : "-");
            bwText.setText(isUBSet ? String.valueOf(userBand.getBandwidth()) : "");
        }

    }


    /**
     * Re-verifies with the band at position kept fixed, then refreshes; an out-of-range position
     * skips verification but still refreshes, and the base refresh rebuilds the rows when two
     * outputs are used.
     */
    public void notifyDataItemChanged(int position) {
        if (position >= 0 && position < getCount()) {
            UserBand item = (UserBand)getItem(position);
            arrangeUserBands(item.getChNum() - 1);
        }
        super.notifyDataSetChanged();
    }

    public void arrangeUserBands() {
        arrangeUserBandsCommon(-1);
    }

    public void arrangeUserBands(int fixedItem) {
        arrangeUserBandsCommon(fixedItem);
    }

    /**
     * Both overloads end here, and every arrangement is delegated to the handler's
     * verifyUserBands.
     */
    public void arrangeUserBandsCommon(int fixedItem) {
        mHandler.verifyUserBands(fixedItem);
    }

}
