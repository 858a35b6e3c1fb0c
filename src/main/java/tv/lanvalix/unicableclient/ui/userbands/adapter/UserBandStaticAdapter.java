/*
 * Adapts an array of UserBand objects into swipeable list rows for one of two outputs, showing
 * only bands whose output number matches (0 for FIRST, 1 for SECOND). The constructor filters
 * bands into mAssignedUbList, remembers the band whose channel matches for auto-scroll, and
 * decides whether satellite letters are needed. Each row is built in generateView and bound in
 * fillValues, where swipe actions toggle a band or move it to the other output, reporting moves
 * through IUbHandler. updateDataSet rebuilds the filtered list from the full array, and
 * notifyDataSetChanged calls it first when the handler reports two outputs.
 */
package tv.lanvalix.unicableclient.ui.userbands.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.helper.ResourceHelper;

public class UserBandStaticAdapter extends BaseSwipeAdapter {
    /**
     * Callbacks into the owning screen: verifyUserBands takes a band index to keep fixed, and
     * isDoubleOutput decides whether moving is offered and whether refreshes refilter the rows.
     */
    public interface IUbHandler {
        void verifyUserBands(int fixedIndex);
        void onMoveBtnPressed();
        boolean isDoubleOutput();
    }

    /**
     * Receives a scroll offset in pixels computed from a row's position.
     */
    public interface IScrollCallback {
        void onScrollToPos(int pos);
    }

    public enum OutputNum {
        FIRST,
        SECOND
    }

    /**
     * Set once any two consecutive bands in the full array sit at different satellite positions.
     */
    private boolean mShowSatAssignment = false;
    /**
     * Band whose channel number matched chNum at construction, compared by reference when rows are
     * generated; null if none matched.
     */
    UserBand mSelectedUb;
    OutputNum mOutputNum = OutputNum.FIRST;
    IUbHandler mHandler;
    IScrollCallback mCallback;
    /**
     * Full band array across both outputs; updateDataSet refilters the rows from it.
     */
    private UserBand[] mUbInfo;
    /**
     * Bands of this adapter's output in array order; list positions index into it.
     */
    ArrayList<UserBand> mAssignedUbList;
    ResourceHelper mResourceHelper;
    protected final Activity mContext;

    public UserBandStaticAdapter(final Activity context, UserBand[] ubInfo, OutputNum outputNum, final IUbHandler handler,
                                 IScrollCallback callback, int chNum) {
        mContext = context;
        mUbInfo = ubInfo;
        mOutputNum = outputNum;
        mAssignedUbList = new ArrayList<>();
        StaticTp.Transponder.Position prevPos = null;
        // Satellite letters are shown once the user bands refer to more than one position
        for(UserBand ub : mUbInfo) {
            // Only bands on this output become rows; if several match chNum, the last one is
            // selected.
            if (outputMatch(ub.getOutput())) {
                mAssignedUbList.add(ub);
                if (ub.getChNum() == chNum) {
                    mSelectedUb = ub;
                }
            }
            // The check covers every band, including those on the other output, and stops changing
            // once a difference is found; e.g. positions A, A, B set it at the third band.
            if (!mShowSatAssignment && prevPos != null) {
                mShowSatAssignment = !ub.getStaticTp().getPos().equals(prevPos);
            }
            prevPos = ub.getStaticTp().getPos();
        }

        mHandler = handler;
        mResourceHelper = new ResourceHelper(context);
        mCallback = callback;
    }

    public ArrayList<UserBand> getAssignedUbList() {
        return mAssignedUbList;
    }

    public OutputNum getOutputNum() {
        return mOutputNum;
    }

    /**
     * FIRST matches output 0 and SECOND matches output 1; any other number matches neither.
     */
    public boolean outputMatch(int outputNum) {
        return mOutputNum == OutputNum.FIRST && outputNum == 0 ||
                mOutputNum == OutputNum.SECOND && outputNum == 1;
    }

    /**
     * Sets the band to the output opposite this adapter's, so it leaves this list on the next
     * rebuild.
     */
    public void changeOutput(UserBand ub) {
        ub.setOutput(mOutputNum == OutputNum.FIRST ? 1 : 0);
    }

    @Override
    public void notifyDataSetChanged() {
        // With two outputs bands can have moved, so the rows are refiltered before the view
        // refresh.
        if (mHandler.isDoubleOutput()) {
            updateDataSet();
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAssignedUbList.size();
    }

    @Override
    public Object getItem(int i) {
        return mAssignedUbList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so after a rebuild the same id can refer to a different band.
        return i;
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // Every row uses the same swipe layout id.
        return R.id.swipe;
    }

    @Override
    public View generateView(int position, final ViewGroup parent) {
        final View itemView;
        // Inflated without a parent, so the inflated root itself is returned.
        itemView = mContext.getLayoutInflater().inflate(R.layout.ub_static_list_item, null, true);
        View swipeBottomView = itemView.findViewById(R.id.swipe_bottom_view);
        // With one output the move action is hidden, so the revealed area is halved to fit the
        // enable action alone.
        if (!mHandler.isDoubleOutput()) {
            ViewGroup.LayoutParams lp = swipeBottomView.getLayoutParams();
            lp.width /= 2;
            swipeBottomView.setLayoutParams(lp);
        }
        SwipeLayout swipeLayout = (SwipeLayout) itemView.findViewById(getSwipeLayoutResourceId(position));
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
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

        // The selected band is matched by reference; the scroll is posted so it runs after layout.
        if (getItem(position) == mSelectedUb) {
            parent.post(new Runnable() {
                @Override
                public void run() {
                    // Leaves two rows above the selected one, e.g. top 500 and height 100 scroll
                    // to 300.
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
        final TextView freqText = (TextView) convertView.findViewById(R.id.ub_cfg_freq);
        final TextView bwText = (TextView) convertView.findViewById(R.id.ub_cfg_bw);
        final TextView tpText = (TextView) convertView.findViewById(R.id.ub_cfg_tp);
        final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));

        final RelativeLayout enableBtn = (RelativeLayout) convertView.findViewById(R.id.ub_cfg_enable_btn);
        final TextView enableText = (TextView) convertView.findViewById(R.id.ub_cfg_enable_text);
        enableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the enabled flag changes here; the handler is not asked to verify.
                userBand.setEnabled(!userBand.isEnabled());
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
                    // The band's output flips but the rows are not rebuilt here; the band drops
                    // out on the next two-output refresh or updateDataSet.
                    changeOutput(userBand);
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
            // shows "-" for frequency and blank bandwidth and transponder.
            boolean isUBSet = userBand.isEnabled() || userBand.getBandwidth() != 1;
            enableText.setText(userBand.isEnabled() ? R.string.option_disable : R.string.option_enable);
            moveText.setText(mOutputNum == OutputNum.FIRST ? R.string.ub_cfg_move_to_second : R.string.ub_cfg_move_to_first);
            // Enabled rows are opaque white and disabled ones use the platform darker gray.
            itemLayout.setBackgroundColor(userBand.isEnabled() ? 0xFFFFFFFF : mContext.getResources().getColor(android.R.color.darker_gray));
            numButton.setText(String.valueOf(userBand.getChNum()));
            freqText.setText(isUBSet ? String.valueOf(userBand.getFreq()) : "-");
            bwText.setText(isUBSet ? String.valueOf(userBand.getBandwidth()) : "");
            String tp = userBand.getStaticTp().toString();
            // Example: a band at position B whose transponder text is T shows "T (B)".
            if (mShowSatAssignment) {
                String sat = null;
                switch (userBand.getStaticTp().getPos()) {
                    case A:
                        sat="A";
                        break;
                    case B:
                        sat="B";
                        break;
                    case C:
                        sat="C";
                        break;
                    case D:
                        sat="D";
                        break;
                }
                tp += " (" + sat + ")";
            }
            tpText.setText(isUBSet ? tp : "");
        }

    }

    /**
     * Refilters the rows after a positive verification; it does not notify the list itself.
     */
    public void onVerificationPositive() {
        updateDataSet();
    }

    /**
     * Clears and refills in array order, keeping the same list object that getAssignedUbList
     * returns.
     */
    public void updateDataSet() {
        mAssignedUbList.clear();
        for (UserBand item : mUbInfo) {
            if (outputMatch(item.getOutput())) {
                mAssignedUbList.add(item);
            }
        }
    }
}
