/*
 * Shows and edits a device's user band setup as one list per output, with an options menu for
 * input, output and mode. A background task asks DeviceCommunicationManager for the configuration
 * and the user bands, then polls a bitmask until the host reports both through setDataMask. The
 * data itself arrives through setUbConfiguration and setUserBands, which rebuild headers, adapters
 * and buttons. When loading ends, a DeviceDb snapshot is kept so validateModificationOnExit can
 * detect edits. Band outputs are shifted by outputOffset while edited and shifted back before
 * verification or commit.
 */
package tv.lanvalix.unicableclient.ui.userbands;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.com.OduCom;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.device.configuration.DeviceDb;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.device.configuration.UserBandConfiguration;
import tv.lanvalix.unicableclient.ui.userbands.adapter.UserBandDynamicAdapter;
import tv.lanvalix.unicableclient.ui.userbands.adapter.UserBandStaticAdapter;

/**
 * Userband configuration page
 */

public class UserBandMainConfig extends Fragment implements UserBandStaticAdapter.IUbHandler, AdapterView.OnItemClickListener
{
    private static final String TAG = "UserBandMainConfig";

    /**
     * Bit flags for mTask.mDataMask; loading finishes once both are set, giving a mask of 1 | 2 =
     * 3.
     */
    public static final int CONFIGURATION_RECVD = 1;
    public static final int USER_BANDS_RECVD = 2;

    /**
     * Null until the host delivers the device configuration; most update methods return early or
     * hide content while it is null.
     */
    private UserBandConfiguration mUbConfiguration = null;
    /**
     * Starts as an empty array rather than null, so the length checks in updateList, updateButtons
     * and updateProgress work before any data arrives.
     */
    private UserBand[] mUserBands = new UserBand[0];
    /**
     * Channelizer number of the band tapped last, handed to every new adapter when the lists are
     * rebuilt.
     */
    private int mLastSelectedChannelizer;

    /**
     * Passed unchanged as the background task's single parameter, which the task reads as its
     * quick-cache flag.
     */
    private boolean mSkipQuickCache = false;
    /**
     * When set, nothing is fetched from the device and the save button is hidden.
     */
    private boolean mIsLocalFile = false;

    // the fragment initialization parameters
    public static final String ARG_SKIP_QUICK_CACHE = "param_skip_qc";
    public static final String ARG_IS_LOCAL_FILE = "param_is_local_file";
    /**
     * Kept from onCreateOptionsMenu so updateOptionsMenu can find items later; it is null until
     * the menu has been created.
     */
    private Menu mOptionsMenu;

    private TextView mOutput1Title;
    private TextView mOutput2Title;
    private ListView mUserBandOutput1List;
    private ListView mUserBandOutput2List;
    private ScrollView mScrollable;

    /**
     * Either a UserBandStaticAdapter or a UserBandDynamicAdapter depending on the mode; replaced
     * on every updateList call.
     */
    private BaseSwipeAdapter mUbAdapterOutput1;
    private BaseSwipeAdapter mUbAdapterOutput2;

    private ViewGroup mListOutput1Header;
    private ViewGroup mListOutput2Header;
    private ProgressBar mProgress;
    private ProgressBar mProgressHoriz;

    private Button mCommitBtn;
    private Button mSaveBtn;
    private LinearLayout mAdvancedOptions;
    private ProgressDialog mProgressDialog;
    private OnFragmentInteractionListener mListener;

    /**
     * Created once with the fragment; an AsyncTask can only be executed once, so fetchConfig works
     * a single time per fragment instance.
     */
    private GetUserBandsConfigTask mTask = new GetUserBandsConfigTask(new GetUserBandsConfigTask.GetUserBandsTaskCallbacks() {
        @Override
        public void onPreExecute() {

        }

        @Override
        public void onProgressUpdate(int i) {
            updateProgressHoriz(i);
        }

        @Override
        public void onCancelled() {
            if(mListener != null) {
                mListener.onUbConfigurationGetCancelled();
            }
        }

        // Runs on the UI thread after both data bits arrived, or after an interrupted wait; a
        // still-null configuration is reported as an error.
        @Override
        public void onPostExecute() {
            if(mUbConfiguration == null)
            {
                if(mListener != null){
                    mListener.onUbConfigurationGetError();
                }
            } else if(mUserBands != null){
                // Snapshot of the freshly loaded state, later compared against the edited bands to
                // detect unsaved changes.
                mDevDbRef = DeviceDb.getDeviceDb(mUserBands, mUbConfiguration);
            }
        }
    });

    /**
     * A placeholder until loading succeeds, so validateModificationOnExit can call isModified
     * before any snapshot exists.
     */
    private DeviceDb mDevDbRef = DeviceDb.getDummy();

    /**
     * Set while a commit is in flight so a recreated view reopens the progress dialog; cleared by
     * commitConfigurationFinished.
     */
    private boolean mCommitStarted = false;

    /**
     * Entry point for the loaded configuration; refreshes every configuration-dependent view, so
     * the views from onCreateView must already exist.
     */
    public void setUbConfiguration(UserBandConfiguration ubConfig){
        mUbConfiguration = ubConfig;

        updateHeader();
        updateList();
        updateButtons();
        updateProgress();
        updateAdvancedOptions();
    }

    /**
     * Entry point for the loaded bands; calculateOffset runs first so the lists are built from the
     * shifted output values.
     */
    public void setUserBands(UserBand[] userBands){
        mUserBands = userBands;
        calculateOffset();

        updateList();
        updateButtons();
        updateProgress();
        updateAdvancedOptions();
    }

    public void setSkipQuickCache(boolean skipQC){
        mSkipQuickCache = skipQC;
    }

    /**
     * Bits are OR-ed in, so CONFIGURATION_RECVD and USER_BANDS_RECVD may arrive in either order;
     * bits set before the task's onPreExecute are cleared by it.
     */
    public void setDataMask(int maskChunk){
        mTask.mDataMask |= maskChunk;
    }

    public UserBandMainConfig() {
        // Required empty public constructor
    }

    /**
     * Arguments go into a Bundle so the framework can recreate the fragment with the same flags.
     */
    public static UserBandMainConfig newInstance(boolean skipQuickCache, boolean isLocalFile) {
        UserBandMainConfig fragment = new UserBandMainConfig();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SKIP_QUICK_CACHE, skipQuickCache);
        args.putBoolean(ARG_IS_LOCAL_FILE, isLocalFile);
        fragment.setArguments(args);
        return fragment;
    }

    public UserBandConfiguration getUbConfiguration(){
        return mUbConfiguration;
    }

    public UserBand[] getUserBands(){
        return mUserBands;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps the loaded data, the task and mCommitStarted across activity
        // recreation, while onCreateView rebuilds the views from them.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mSkipQuickCache = getArguments().getBoolean(ARG_SKIP_QUICK_CACHE);
            mIsLocalFile = getArguments().getBoolean(ARG_IS_LOCAL_FILE);
        }
        if(!mIsLocalFile){
            fetchConfig();
        }
        // mListener is never null here, because onAttach runs before onCreate and throws when the
        // host lacks the interface.
        mListener.onUbConfigurationScreenLoaded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_user_band_main_config, container, false);

        getActivity().setTitle(getString(R.string.ub_cfg_name));          //Title

        mUserBandOutput1List = (ListView) v.findViewById(R.id.ub_cfg_ubs_list_first);
        // The lists do not resize for the keyboard; their height is set explicitly by
        // reloadLayoutParams and the page scrolls through mScrollable.
        mUserBandOutput1List.setScrollContainer(false);
        mUserBandOutput2List = (ListView) v.findViewById(R.id.ub_cfg_ubs_list_second);
        mUserBandOutput2List.setScrollContainer(false);

        mOutput1Title = (TextView)v.findViewById(R.id.ub_cfg_output_title_first);
        mOutput2Title = (TextView)v.findViewById(R.id.ub_cfg_output_title_second);

        // Fills the fresh views from data that may already be present, as after recreation of a
        // retained fragment.
        updateHeader();
        updateList();

        mUserBandOutput1List.setOnItemClickListener(this);
        mUserBandOutput2List.setOnItemClickListener(this);

        mCommitBtn = (Button)v.findViewById(R.id.ub_cfg_commit);
        mCommitBtn.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {mListener.onUbConfigurationCommit();}});

        mSaveBtn = (Button)v.findViewById(R.id.ub_cfg_save);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {mListener.onUbConfigurationSave();}});
        if(mIsLocalFile){
            mSaveBtn.setVisibility(View.GONE);
        }
        else {
            mSaveBtn.setVisibility(View.VISIBLE);
        }
        updateButtons();

        mProgress = (ProgressBar)v.findViewById(R.id.ub_cfg_progress);
        mProgressHoriz = (ProgressBar)v.findViewById(R.id.ub_cfg_progress_horiz);
        updateProgress();

        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getActivity().getString(R.string.configuration_update));

        // Reopens the dialog when the view is rebuilt during a commit that started before
        // recreation.
        if(mCommitStarted){
            startCommitProgress();
        }

        mAdvancedOptions = (LinearLayout)v.findViewById(R.id.advanced_options_linearLayout);
        mAdvancedOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exception is thrown if mListener is null and we try to use it.
                // In current implementation mListener is null after activity is finished.
                if(mListener != null)
                {
                    mListener.onUbConfigurationAdvancedOptionsSelected();
                }
            }
        });
        updateAdvancedOptions();

        mScrollable = (ScrollView)v.findViewById(R.id.ub_cfg_scrollable);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the dialog from outliving the view it belongs to; onCreateView
        // reopens it if the commit is still running.
        stopCommitProgress();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof OnFragmentInteractionListener){
            mListener = (OnFragmentInteractionListener) context;
        }
        else throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks arriving after detachment can see that no host is present.
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.ub_cfg_toolbar_menu, menu);
        mOptionsMenu = menu;

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show, so visibility and checks follow the current
        // configuration.
        updateOptionsMenu();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Without a configuration, items fall through unhandled and nothing is changed.
        if(mUbConfiguration == null) return false;

        switch (item.getItemId())
        {
            case R.id.action_ub_input_quattro_ABCD:
                // Input values are bit masks: the A, B, C and D items set 1, 2, 4 and 8, and ABCD
                // sets their union 15.
                mUbConfiguration.setInput(15);
                break;

            case R.id.action_ub_input_quattro_A:
                mUbConfiguration.setInput(1);
                break;

            case R.id.action_ub_input_quattro_B:
                mUbConfiguration.setInput(2);
                break;

            case R.id.action_ub_input_quattro_C:
                mUbConfiguration.setInput(4);
                break;

            case R.id.action_ub_input_quattro_D:
                mUbConfiguration.setInput(8);
                break;

            case R.id.action_ub_input_wideband_AB:
                mUbConfiguration.setInput(16);
                // Wideband inputs use 16 for AB and 32 for CD; static transponder positions are
                // then moved into the chosen pair.
                updateSatAssignment();
                break;

            case R.id.action_ub_input_wideband_CD:
                mUbConfiguration.setInput(32);
                updateSatAssignment();
                break;

            case R.id.action_ub_output_single:
                mUbConfiguration.setOutput(1);
                break;

            case R.id.action_ub_output_uc_legacy:
                mUbConfiguration.setOutput(8);
                break;

            case R.id.action_ub_output_dual_indep:
                mUbConfiguration.setOutput(2);
                // Dual independent output sets every band's offset to -1 and rebuilds both lists.
                updateOffset();
                updateHeader();
                updateList();
                break;

            case R.id.action_ub_output_dual_shared:
                // Read before setOutput(4) changes it, so the move runs only when leaving dual
                // independent output.
                boolean wasDouble = isDoubleOutput();
                mUbConfiguration.setOutput(4);
                if(wasDouble){
                    moveToFirstOutput();
                }
                updateOffset();
                updateHeader();
                updateList();
                break;

            case R.id.action_ub_mode_dynamic:
                // Bands are renumbered only on an actual switch into dynamic mode, so reselecting
                // it keeps the user's numbering.
                if(mUbConfiguration.getMode() != 2) {
                    updateUbsForDynamic();
                }

                mUbConfiguration.setMode(2);

                updateHeader();
                updateList();
                break;

            case R.id.action_ub_mode_align:
                mUbConfiguration.setMode(0);
                break;

            case R.id.action_ub_mode_static:
                mUbConfiguration.setMode(1);

                updateHeader();
                updateList();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        // The checked state is toggled after a handled change; onPrepareOptionsMenu sets the
        // checks again from the configuration.
        if(item.isChecked()){
            item.setChecked(false);
        }
        else {
            item.setChecked(true);
        }

        return true;
    }

    /**
     * True only for output value 2, the dual independent setting; requires a loaded configuration.
     */
    @Override
    public boolean isDoubleOutput(){
        return mUbConfiguration.getOutput() == 2;
    }

    /**
     * Called by an adapter after a band moved between outputs; both lists are refreshed and
     * resized because their row counts changed.
     */
    @Override
    public void onMoveBtnPressed() {
        mUbAdapterOutput1.notifyDataSetChanged();
        mUbAdapterOutput2.notifyDataSetChanged();

        reloadLayoutParams(mListOutput1Header, mUserBandOutput1List);
        reloadLayoutParams(mListOutput2Header, mUserBandOutput2List);
    }

    /**
     * Outputs are restored to absolute values for output modes 1 and 2, the device-side check
     * runs, corrected bands are copied back and calculateOffset shifts them again.
     */
    @Override
    public void verifyUserBands(int verifyMode){
        if(mUbConfiguration.getOutput() == 2
                || mUbConfiguration.getOutput() == 1){
            evaluateOffset();
        }

        DeviceDb tmp = OduCom.VerifyDeviceConfiguration(
                mUbConfiguration,
                mUserBands, mUserBands.length, verifyMode);

        /* Copy back fixed user bands */
        if(tmp != null && tmp.userBands != null
                && tmp.userBands.length == mUserBands.length){

            // Copies only when the lengths match, so the array references held by the adapters
            // stay valid.
            System.arraycopy(tmp.userBands, 0, mUserBands, 0, tmp.userBands.length);
        }

        calculateOffset();

        // A null result leaves the adapters unchanged; otherwise static adapters are told the
        // check passed and redraw.
        if(tmp != null) {
            if(mUbAdapterOutput1 instanceof UserBandStaticAdapter){
                ((UserBandStaticAdapter)mUbAdapterOutput1).onVerificationPositive();
                mUbAdapterOutput1.notifyDataSetChanged();
            }
            if(mUbAdapterOutput2 instanceof UserBandStaticAdapter){
                ((UserBandStaticAdapter)mUbAdapterOutput2).onVerificationPositive();
                mUbAdapterOutput2.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View clickedView, int i, long l)
    {
        // Positions include the header row, so the listener gets i - 1 as the band's index in the
        // list.
        UserBand ub = (UserBand)adapterView.getItemAtPosition(i);
        int chn = ub.getChNum();

        mListener.onUbConfigurationSelected(i - 1, ub, ub.getOutput());
        mLastSelectedChannelizer = chn;
    }

    public void fetchConfig(){
        // Runs the task with mSkipQuickCache as its parameter; progress and completion come back
        // through the callbacks in mTask.
        mTask.execute(mSkipQuickCache);
    }

    private void updateOptionsMenu(){

        // Called from onPrepareOptionsMenu before data exists, so a missing configuration leaves
        // the menu as inflated.
        if(mUbConfiguration == null) {
            return;
        }

        MenuItem menuSubmenu;

        menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_mode);
        // Each caps mask hides its whole submenu when zero; otherwise each bit shows one item, for
        // mode 1 static and 2 dynamic.
        if(mUbConfiguration.getModeCapsMask() == 0){
            menuSubmenu.setVisible(false);
        }
        else {
            menuSubmenu.setVisible(true);

            menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_mode_align);
            menuSubmenu.setVisible(mUbConfiguration.getModeCapsMask() == 0);
            if(menuSubmenu.isVisible() && mUbConfiguration.getMode() == 0) {
                menuSubmenu.setChecked(true);
            }

            menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_mode_static);
            menuSubmenu.setVisible((mUbConfiguration.getModeCapsMask() & 1) == 1);
            if(menuSubmenu.isVisible() && mUbConfiguration.getMode() == 1){
                menuSubmenu.setChecked(true);
            }

            menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_mode_dynamic);
            menuSubmenu.setVisible((mUbConfiguration.getModeCapsMask() & 2) == 2);
            if(menuSubmenu.isVisible() && mUbConfiguration.getMode() == 2){
                menuSubmenu.setChecked(true);
            }
        }

        menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_input);
        if(mUbConfiguration.getInputCapsMask() == 0){
            menuSubmenu.setVisible(false);
        }
        else {
            menuSubmenu.setVisible(true);

            // Quattro items need all four low bits of the input caps mask and wideband items all
            // four bits of the next nibble; for example a mask of 0x0f shows quattro and hides
            // both wideband items.
            boolean isQuattroCapable = (mUbConfiguration.getInputCapsMask() & 0xf) == 0xf;
            boolean isWidebandCapable = (mUbConfiguration.getInputCapsMask() & 0xf0) == 0xf0;

            if(isQuattroCapable) {
                if (mUbConfiguration.getInput() == 15) {
                    menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_input_quattro_ABCD);
                    // findItem may return null for these ids, so each lookup is guarded.
                    if(menuSubmenu != null){
                        menuSubmenu.setChecked(true);
                    }
                }

                if (mUbConfiguration.getInput() == 1) {
                    menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_input_quattro_A);
                    if(menuSubmenu != null){
                        menuSubmenu.setChecked(true);
                    }
                }
                if (mUbConfiguration.getInput() == 2) {
                    menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_input_quattro_B);
                    if(menuSubmenu != null){
                        menuSubmenu.setChecked(true);
                    }
                }
                if (mUbConfiguration.getInput() == 4) {
                    menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_input_quattro_C);
                    if(menuSubmenu != null){
                        menuSubmenu.setChecked(true);
                    }
                }
                if (mUbConfiguration.getInput() == 8) {
                    menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_input_quattro_D);
                    if(menuSubmenu != null){
                        menuSubmenu.setChecked(true);
                    }
                }
            }

            if(isWidebandCapable) {
                if (mUbConfiguration.getInput() == 16) {
                    menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_input_wideband_AB);
                    if(menuSubmenu != null){
                        menuSubmenu.setChecked(true);
                    }
                }

                if (mUbConfiguration.getInput() == 32) {
                    menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_input_wideband_CD);
                    if(menuSubmenu != null){
                        menuSubmenu.setChecked(true);
                    }
                }
            }
            else {
                menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_input_wideband_AB);
                if(menuSubmenu != null){
                    menuSubmenu.setVisible(false);
                }

                menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_input_wideband_CD);
                if(menuSubmenu != null){
                    menuSubmenu.setVisible(false);
                }
            }
        }

        menuSubmenu = mOptionsMenu.findItem(R.id.output);
        if(mUbConfiguration.getOutputCapsMask() == 0){
            menuSubmenu.setVisible(false);
        }
        else {
            menuSubmenu.setVisible(true);

            // Output caps bits 1, 2, 4 and 8 each show one item: single, dual independent, dual
            // shared and legacy, matching the values set in onOptionsItemSelected.
            menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_output_single);
            menuSubmenu.setVisible((mUbConfiguration.getOutputCapsMask() & 1) == 1);
            if(menuSubmenu.isVisible() && mUbConfiguration.getOutput() == 1){
                menuSubmenu.setChecked(true);
            }

            menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_output_dual_indep);
            menuSubmenu.setVisible((mUbConfiguration.getOutputCapsMask() & 2) == 2);
            if(menuSubmenu.isVisible() && mUbConfiguration.getOutput() == 2) {
                menuSubmenu.setChecked(true);
            }

            menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_output_dual_shared);
            menuSubmenu.setVisible((mUbConfiguration.getOutputCapsMask() & 4) == 4);
            if(menuSubmenu.isVisible() && mUbConfiguration.getOutput() == 4){
                menuSubmenu.setChecked(true);
            }

            menuSubmenu = mOptionsMenu.findItem(R.id.action_ub_output_uc_legacy);
            menuSubmenu.setVisible((mUbConfiguration.getOutputCapsMask() & 8) == 8);
            if(menuSubmenu.isVisible() && mUbConfiguration.getOutput() == 8) {
                menuSubmenu.setChecked(true);
            }
        }
    }

    /**
     * Mode 1 gets the static header and mode 2 the dynamic one; other modes keep whatever header
     * was there. The old header is removed first so repeated calls never stack headers.
     */
    private void updateHeader(){
        if(mUbConfiguration == null) return;

        if(mUbConfiguration.getMode() == 1) {
            mUserBandOutput1List.removeHeaderView(mListOutput1Header);
            mListOutput1Header = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.ub_static_list_header, mUserBandOutput1List, false);
            mUserBandOutput1List.addHeaderView(mListOutput1Header, null, false);
        }
        else if(mUbConfiguration.getMode() == 2)
        {
            mUserBandOutput1List.removeHeaderView(mListOutput1Header);
            mListOutput1Header = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.ub_dynamic_list_header, mUserBandOutput1List, false);
            mUserBandOutput1List.addHeaderView(mListOutput1Header, null, false);
        }

        // Defaults to a single titled list; only dual independent output, value 2, shows the
        // second title and list header.
        mOutput1Title.setText(R.string.output);
        mOutput2Title.setVisibility(View.GONE);

        if(mUbConfiguration.getOutput() == 2) {
            mOutput1Title.setText(R.string.output1_title);
            mOutput2Title.setText(R.string.output2_title);
            mOutput2Title.setVisibility(View.VISIBLE);

            if(mUbConfiguration.getMode() == 1) {
                mUserBandOutput2List.removeHeaderView(mListOutput2Header);
                mListOutput2Header = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.ub_static_list_header, mUserBandOutput2List, false);
                mUserBandOutput2List.addHeaderView(mListOutput2Header, null, false);
            }
            else if(mUbConfiguration.getMode() == 2)
            {
                mUserBandOutput2List.removeHeaderView(mListOutput2Header);
                mListOutput2Header = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.ub_dynamic_list_header, mUserBandOutput2List, false);
                mUserBandOutput2List.addHeaderView(mListOutput2Header, null, false);
            }
        }
    }

    /**
     * Mode 1 builds static adapters and any other mode dynamic ones; the second list is shown and
     * filled only for output value 2.
     */
    private void updateList(){
        if(mUbConfiguration == null || mUserBands.length == 0) return;

        if(mUbConfiguration.getMode() == 1) {
            mUbAdapterOutput1 = new UserBandStaticAdapter(getActivity(),
                mUserBands,
                UserBandStaticAdapter.OutputNum.FIRST,
                this,
                new UserBandStaticAdapter.IScrollCallback() {
                    @Override
                    public void onScrollToPos(int pos) {
                        // Converts a row offset inside the list into a scroll position of the page
                        // by adding the list's top edge and top padding.
                        mScrollable.scrollTo(0, pos + mUserBandOutput1List.getTop() + mUserBandOutput1List.getPaddingTop());
                    }
                },
                mLastSelectedChannelizer);
        }
        else
        {
            mUbAdapterOutput1 = new UserBandDynamicAdapter(getActivity(),
                    mUserBands,
                    UserBandStaticAdapter.OutputNum.FIRST,
                    this,
                    new UserBandStaticAdapter.IScrollCallback() {
                        @Override
                        public void onScrollToPos(int pos) {
                            mScrollable.scrollTo(0, pos + mUserBandOutput1List.getTop() + mUserBandOutput1List.getPaddingTop());
                        }
                    },
                    mLastSelectedChannelizer);
        }

        mUserBandOutput1List.setAdapter(mUbAdapterOutput1);
        reloadLayoutParams(mListOutput1Header, mUserBandOutput1List);

        mUserBandOutput2List.setVisibility(View.GONE);

        if(mUbConfiguration.getOutput() == 2)
        {
            mUserBandOutput2List.setVisibility(View.VISIBLE);

            if(mUbConfiguration.getMode() == 1)
            {
                mUbAdapterOutput2 = new UserBandStaticAdapter(getActivity(),
                        mUserBands,
                        UserBandStaticAdapter.OutputNum.SECOND,
                        this,
                        new UserBandStaticAdapter.IScrollCallback() {
                            @Override
                            public void onScrollToPos(int pos) {
                                mScrollable.scrollTo(0, pos + mUserBandOutput2List.getTop() + mUserBandOutput2List.getPaddingTop());
                            }
                        },
                        mLastSelectedChannelizer);
            }
            else
            {
                mUbAdapterOutput2 = new UserBandDynamicAdapter(getActivity(),
                        mUserBands,
                        UserBandStaticAdapter.OutputNum.SECOND,
                        this,
                        new UserBandStaticAdapter.IScrollCallback() {
                            @Override
                            public void onScrollToPos(int pos) {
                                mScrollable.scrollTo(0, pos + mUserBandOutput2List.getTop() + mUserBandOutput2List.getPaddingTop());
                            }
                        },
                        mLastSelectedChannelizer);
            }

            mUserBandOutput2List.setAdapter(mUbAdapterOutput2);
            reloadLayoutParams(mListOutput2Header, mUserBandOutput2List);
        }
    }

    /**
     * The first eight bands serve both UC1 and UC2 with numbers 1 to 8; later ones are UC2 only,
     * numbered on by position. With ten bands, bands 9 and 10 get UC2 numbers 9 and 10 and UC1
     * number 0.
     */
    private void updateUbsForDynamic(){
        int ub = 0;

        for (UserBand tmp : mUserBands) {
            if(ub < 8) {
                tmp.setMode(UserBand.Mode.UC1UC2);
                tmp.setUbNumUc1(ub + 1);
                tmp.setUbNumUc2(ub + 1);
            }
            else {
                tmp.setMode(UserBand.Mode.UC2);
                tmp.setUbNumUc1(0);
                tmp.setUbNumUc2(ub + 1);
            }
            tmp.setEnabled(true);
            ub ++;
        }
    }

    /**
     * Commit and save need both a configuration and at least one band.
     */
    private void updateButtons(){
        mCommitBtn.setEnabled(mUbConfiguration != null && mUserBands.length != 0);
        mSaveBtn.setEnabled(mUbConfiguration != null && mUserBands.length != 0);
    }

    /**
     * Sets the list height to show every row without its own scrolling. With a header, the wrapped
     * adapter counts it, so count - 1 is the number of band rows: a 48 px header, four bands, 1 px
     * dividers and 60 px rows give 48 + 4 × 61 = 292 px.
     */
    private void reloadLayoutParams(ViewGroup headerView, ListView list){
        int dataItemsHeight = 0;

        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = 0;
        if(headerView != null) {
            // Measuring with zero specs lets the header report its natural height before it has
            // been laid out.
            headerView.measure(0,0);
            params.height = headerView.getMeasuredHeight();
        }

        dataItemsHeight += list.getDividerHeight()*(list.getAdapter().getCount()-1);
        dataItemsHeight += (int) getResources().getDimension(R.dimen.list_item_height)*(list.getAdapter().getCount()-1);

        if( list.getAdapter().getCount() > 0){
            params.height += dataItemsHeight;
        }

        list.setLayoutParams(params);
    }

    /**
     * Moves every band matched by the second list's adapter onto the first output, then refreshes
     * the first list's data; dynamic adapters also rearrange their bands.
     */
    private void moveToFirstOutput(){
        UserBandStaticAdapter adapter = (UserBandStaticAdapter)mUbAdapterOutput2;

        for(UserBand tmp : mUserBands){
            if(adapter.outputMatch(tmp.getOutput())){
                adapter.changeOutput(tmp);
            }
        }

        adapter = (UserBandStaticAdapter)mUbAdapterOutput1;
        adapter.updateDataSet();
        if(adapter instanceof UserBandDynamicAdapter){
            ((UserBandDynamicAdapter)adapter).arrangeUserBands();
        }
    }

    /**
     * Stores each band's output one lower while editing and records -1 in outputOffset so
     * evaluateOffset can undo it; output 2 becomes 1 with offset -1, output 0 stays 0 with offset
     * 0.
     */
    private void calculateOffset(){
        for(UserBand tmp : mUserBands){
            tmp.outputOffset = 0;
            if(tmp.getOutput() > 0){
                tmp.setOutput(tmp.getOutput() - 1);
                tmp.outputOffset = -1;
            }
        }
    }

    /**
     * Unlike calculateOffset this only changes the recorded offsets, not the outputs: -1 for dual
     * independent output, 0 otherwise.
     */
    private void updateOffset(){
        int offset = 0;

        if(mUbConfiguration.getOutput() == 2){
            offset = -1;
        }

        for(UserBand tmp : mUserBands){
            tmp.outputOffset = offset;
        }
    }

    /**
     * Reverses the shift by subtracting the offset: output 1 with offset -1 becomes 2, and offsets
     * reset to 0 so a second call changes nothing.
     */
    private void evaluateOffset(){
        for(UserBand tmp : mUserBands){
            tmp.setOutput(tmp.getOutput() - tmp.outputOffset);
            tmp.outputOffset = 0;
        }
    }

    private void updateSatAssignment(){
        // Only static mode keeps transponder positions; AB input moves C to A and D to B, CD input
        // moves A to C and B to D.
        if(mUbConfiguration.getMode() != 1) return;

        for(UserBand tmp : mUserBands){
            if(mUbConfiguration.getInput() == 16){
                if(tmp.getStaticTp().getPos().equals(StaticTp.Transponder.Position.C)){
                    tmp.getStaticTp().setPos(StaticTp.Transponder.Position.A);
                }
                if(tmp.getStaticTp().getPos().equals(StaticTp.Transponder.Position.D)){
                    tmp.getStaticTp().setPos(StaticTp.Transponder.Position.B);
                }
            }

            if(mUbConfiguration.getInput() == 32){
                if(tmp.getStaticTp().getPos().equals(StaticTp.Transponder.Position.A)){
                    tmp.getStaticTp().setPos(StaticTp.Transponder.Position.C);
                }
                if(tmp.getStaticTp().getPos().equals(StaticTp.Transponder.Position.B)){
                    tmp.getStaticTp().setPos(StaticTp.Transponder.Position.D);
                }
            }
        }
    }

    public void notifyDataChange() {
        mUbAdapterOutput1.notifyDataSetChanged();
        if(mUbAdapterOutput2 != null){
            mUbAdapterOutput2.notifyDataSetChanged();
        }
    }

    /**
     * outNum 0 targets the first list and 1 the second; only dynamic adapters get per-item
     * updates.
     */
    public void notifyDataItemChanged(int chNum, int outNum) {
        if(mUbAdapterOutput1 instanceof UserBandDynamicAdapter && outNum == 0){
            ((UserBandDynamicAdapter)mUbAdapterOutput1).notifyDataItemChanged(chNum);
        }
        if(mUbAdapterOutput2 != null && mUbAdapterOutput2 instanceof UserBandDynamicAdapter && outNum == 1){
            ((UserBandDynamicAdapter)mUbAdapterOutput2).notifyDataItemChanged(chNum);
        }
    }

    /**
     * Null-checked because this also runs from setters that can fire before the view exists.
     */
    private void updateAdvancedOptions() {
        if(mAdvancedOptions != null){
            mAdvancedOptions.setVisibility(mUbConfiguration == null || mUserBands.length == 0 ? View.GONE : View.VISIBLE);
        }
    }

    public void updateProgress(){
        // Both spinners stay visible until a configuration and at least one band are present.
        mProgress.setVisibility(mUbConfiguration == null || mUserBands.length == 0 ? View.VISIBLE : View.GONE);
        mProgressHoriz.setVisibility(mUbConfiguration == null || mUserBands.length == 0 ? View.VISIBLE : View.GONE);
    }

    public void startCommitProgress() {
        mProgressDialog.show();
    }
    public void stopCommitProgress() {
        mProgressDialog.dismiss();
    }
    public void requestUpdateProgressHoriz(int value) {
        // Routes a value from any thread through publishProgress so updateProgressHoriz runs on
        // the UI thread.
        mTask.setProgress(value);
    }
    public void updateProgressHoriz(int value){
        // Reaching the bar's maximum hides it; lower values show it again.
        if(value >=mProgressHoriz.getMax()){
            mProgressHoriz.setVisibility(View.GONE);
        }
        else {
            mProgressHoriz.setVisibility(View.VISIBLE);
        }

        mProgressHoriz.setProgress(value);
    }

    public boolean cancelTask(){
        // True only when this call actually cancelled the task; interrupting the worker wakes its
        // polling sleep.
        return !mTask.isCancelled() && mTask.cancel(true);
    }

    public void commitConfiguration(final Long pin, final boolean doTest){
        // Without data yet, the commit is retried every 100 ms on the current thread's looper; the
        // weak reference lets a destroyed fragment be collected, and retries stop once it is gone
        // or not visible.
        if(mUbConfiguration == null){
            final WeakReference<UserBandMainConfig> weakThis = new WeakReference<>(this);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UserBandMainConfig tmp = weakThis.get();

                    if(tmp != null && tmp.isVisible()){
                        tmp.commitConfiguration(pin, doTest);
                    }
                }
            }, 100);

            return;
        }

        mCommitStarted = true;

        // Absolute outputs are restored before sending for output modes 1 and 2.
        if(mUbConfiguration.getOutput() == 2
                || mUbConfiguration.getOutput() == 1){
            evaluateOffset();
        }

        DeviceCommunicationManager.getInstance().setDeviceConfiguration(mUbConfiguration, mUserBands, pin, doTest);
    }

    public void commitConfigurationFinished()
    {
        mCommitStarted = false;
    }

    public void advancedUptionsUpdate(boolean legacyOnStartup,
                                      int stbLofFirst,
                                      int stbLofSecond,
                                      int satALofFirst,
                                      int satALofSecond)
    {
        // Values are ignored while no configuration is loaded.
        if(mUbConfiguration != null) {
            mUbConfiguration.setLegacyOnStartup(legacyOnStartup);
            mUbConfiguration.getStbLof().setValues(stbLofFirst, stbLofSecond);
            mUbConfiguration.getSatALof().setValues(satALofFirst, satALofSecond);
        }
    }

    public boolean validateModificationOnExit(){

        // Compares the edited data against the snapshot taken when loading finished.
        boolean result = mDevDbRef.isModified(mUbConfiguration, mUserBands);

        if(result) {
            final AlertDialog adb = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle).setMessage(R.string.discard_changes).
                            setPositiveButton(R.string.response_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mListener.onUbConfigurationDiscard();
                        }
                    }).
                            setNegativeButton(R.string.response_no, null).
                            create();

            // The dialog is placed at the top of the window; only the positive answer notifies the
            // host, and the result lets the caller hold off leaving.
            adb.getWindow().setGravity(Gravity.TOP);
            adb.show();
        }

        return result;
    }

    /**
     * Returns one more than the UC2 number of the last enabled non-UC1 band before band chNum in
     * that output's dynamic list, or 1 if there is none. If earlier bands carry UC2 numbers 3 and
     * 5, the result is 6.
     */
    public int getMinUbNumber(int chNum, int output){
        if(output < 0 || output > 1){
            return 1;
        }

        ArrayList<ArrayList<UserBand>> outputList = getUserBandForOutput();
        if(outputList.isEmpty()) return 1;

        ArrayList<UserBand> tmpList = outputList.get(output);
        if(tmpList == null) return 1;

        int currentMinUb = -1;

        for (int i = 0; i < tmpList.size(); i++) {
            UserBand tmpUb = tmpList.get(i);

            if(tmpUb.getChNum() == chNum){
                break;
            }

            if(tmpUb.isEnabled() && !tmpUb.getMode().equals(UserBand.Mode.UC1)){
                currentMinUb = i;
            }
        }

        // A negative index means no qualifying band was found, so the base becomes 0 and the
        // minimum 1.
        if(currentMinUb >= 0 && currentMinUb < tmpList.size()) {
            currentMinUb = tmpList.get(currentMinUb).getUbNumUc2();
        }
        else {
            currentMinUb = 0;
        }

        return currentMinUb + 1;
    }

    /**
     * For each dynamic list, shift counts disabled or UC1-only bands and chNum's index is reduced
     * by the shift seen so far; the result leaves room below 32 for the bands after it.
     */
    public int getMaxUbNumber(int chNum, int output){
        if(output < 0 || output > 1){
            return 32;
        }

        int[] currentMaxUb = {32, 32};
        int[] shift = {0, 0};
        ArrayList<ArrayList<UserBand>> outputList = getUserBandForOutput();
        if(outputList.isEmpty()) return 32;

        int currentChannelizerId = -1;

        for (int j = 0; j < outputList.size(); j++) {
            ArrayList<UserBand> tmpList = outputList.get(j);

            if(tmpList == null) continue;

            for (int i = 0; i < tmpList.size(); i++) {
                UserBand tmpUb = tmpList.get(i);

                if(!tmpUb.isEnabled() || tmpUb.getMode().equals(UserBand.Mode.UC1)){
                    shift[j]++;
                }

                if(tmpUb.getChNum() == chNum){
                    currentChannelizerId = i - shift[j];
                }
            }
        }

        for (int j = 0; j < outputList.size(); j++) {
            // With one list of ten enabled UC2 bands and chNum at index 3, this gives 3 + 1 + 0 +
            // 32 - 10 = 26, leaving numbers 27 to 32 for the six bands after it.
            currentMaxUb[j] = currentChannelizerId + 1 + shift[j] + 32 - outputList.get(j).size();
        }

        // With only one dynamic list, the second entry stays at its starting value of 32, so the
        // first list decides.
        return Math.min(currentMaxUb[0], currentMaxUb[1]);
    }

    /**
     * Allows UC1 while fewer than eight enabled UC1 or UC1UC2 bands sit at list positions below
     * chNum, the same limit of eight that updateUbsForDynamic uses.
     */
    public boolean isUc1Allowed(int chNum, int output){
        if (output < 0 || output > 1){
            return false;
        }

        ArrayList<ArrayList<UserBand>> outputList = getUserBandForOutput();
        if(outputList.isEmpty()) return false;

        ArrayList<UserBand> tmpList = outputList.get(output);
        if(tmpList == null) return false;

        int uc1Count = 0;

        for (int i = 0; i < tmpList.size() && i < chNum; i++) {
            UserBand tmpUb = tmpList.get(i);
            if(tmpUb.isEnabled() && (tmpUb.getMode().equals(UserBand.Mode.UC1) || tmpUb.getMode().equals(UserBand.Mode.UC1UC2)))
            {
                uc1Count++;
            }
        }

        if(uc1Count < 8) return true;
        else return  false;
    }

    /**
     * Only dynamic adapters contribute, so in static mode the list is empty and the three limit
     * methods above return their defaults.
     */
    private ArrayList<ArrayList<UserBand>> getUserBandForOutput() {
        ArrayList<ArrayList<UserBand>> userBandForOutPuts = new ArrayList<>();

        if(mUbAdapterOutput1 instanceof UserBandDynamicAdapter){
            userBandForOutPuts.add(((UserBandDynamicAdapter)mUbAdapterOutput1).getAssignedUbList());
        }

        if(mUbAdapterOutput2 instanceof UserBandDynamicAdapter){
            userBandForOutPuts.add(((UserBandDynamicAdapter)mUbAdapterOutput2).getAssignedUbList());
        }

        return userBandForOutPuts;
    }

    /**
     * Callbacks to the host activity; onAttach requires the activity to implement them.
     */
    public interface OnFragmentInteractionListener {
        void onUbConfigurationFinished(int resultCode);
        void onUbConfigurationGetCancelled();
        void onUbConfigurationCommit();
        void onUbConfigurationSave();
        void onUbConfigurationDiscard();
        void onUbConfigurationScreenLoaded();
        void onUbConfigurationSelected(int position, UserBand userBand, int outputIndex);
        void onUbConfigurationAdvancedOptionsSelected();
        void onUbConfigurationGetError();
    }

    private static class GetUserBandsConfigTask extends AsyncTask<Boolean, Integer, Void>{
        /**
         * Written from the UI thread through setDataMask and read by the polling loop, hence
         * volatile.
         */
        volatile int mDataMask;

        private GetUserBandsTaskCallbacks mCallbacks;

        public GetUserBandsConfigTask(GetUserBandsTaskCallbacks callbacks) {
            mCallbacks = callbacks;
        }

        @Override
        protected void onPreExecute() {
            // Cleared on the UI thread before the background work starts, so only reports arriving
            // after this count.
            mDataMask = 0;
            mCallbacks.onPreExecute();
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            boolean doQuickCache = false;

            if(params.length > 0){
                doQuickCache = params[0];
            }

            // Both requests are only started here; their results arrive elsewhere and are
            // announced through setDataMask.
            DeviceCommunicationManager.getInstance().getDeviceConfiguration(doQuickCache, false);
            DeviceCommunicationManager.getInstance().getUserBands(doQuickCache);

            try {
                // Polls every 100 ms until both bits are present or the task is cancelled; an
                // interrupt from cancel(true) ends the wait through the empty catch.
                while(!isCancelled() && mDataMask != (CONFIGURATION_RECVD | USER_BANDS_RECVD)){Thread.sleep(100);}
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mCallbacks.onProgressUpdate(values[0]);
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancellation, stopping both pending requests
            // before the host is told.
            DeviceCommunicationManager.getInstance().cancelGetDeviceConfiguration();
            DeviceCommunicationManager.getInstance().cancelGetUserBands();

            mCallbacks.onCancelled();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mCallbacks.onPostExecute();
        }

        public void setProgress(int percent){
            publishProgress(percent);
        }

        private void interrupt(){
            Thread.currentThread().interrupt();
        }

        interface GetUserBandsTaskCallbacks {
            void onPreExecute();
            void onProgressUpdate(int percent);
            void onCancelled();
            void onPostExecute();
        }
    }
}
