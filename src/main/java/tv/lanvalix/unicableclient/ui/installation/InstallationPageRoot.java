/*
 * Hosts one of three sat-meter pages in the R.id.root_container of its child fragment manager, and
 * swaps between them or to a signal settings page with slide animations that follow the layout
 * direction. The page to show comes from a view number stored in preferences, which is adjusted by
 * the transposing preference and the configured LNB type. A page already in the child manager
 * under the same tag is reused rather than recreated. A headless delegate fragment tagged
 * "SignalLevelDelegate" is kept in the child manager in either a plain or an AM form, chosen by
 * view number. The attached context must implement OnFragmentInteractionListener; it is asked to
 * load the delegate and to refresh options whenever the shown page changes.
 */
package tv.lanvalix.unicableclient.ui.installation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.ui.installation.delegate.AMSignalLevelDelegate;
import tv.lanvalix.unicableclient.ui.installation.delegate.SignalLevelDelegate;
import tv.lanvalix.unicableclient.ui.installation.transposing.InstallationPageSignalTransposed;
import tv.lanvalix.unicableclient.ui.satmeter.AdvancedSatMeterFragment;

/**
 * Represents first installation page where actual signal parameters are being obtained and displayed.
 * <p/>
 * Use the {@link InstallationPageRoot#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InstallationPageRoot extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so calls through it are only valid while attached;
     * onCreateView and onStart rely on that lifecycle order.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Typed references to the last page of each kind created here. They are not updated when a
     * page is reclaimed by tag, so updateOptionsMenuState reaches only pages this instance
     * created.
     */
    private Installation_page_signal mPageSignal;
    private AdvancedSatMeterFragment mAdvPageSignal;
    private InstallationPageSignalTransposed mTransposedPageSignal;
    /**
     * The current sat-meter page, set by the three sat-meter create methods and by onCreateView
     * from the result of loadSatMeterFragment.
     */
    private Fragment mFragment;
    private boolean lastIsVisibleToUser = false;
    /**
     * Created in onCreateView; createSignalSettingsFragment and loadSatMeterFragment dereference
     * it, so they need the view to have been created first.
     */
    private PrefsManager mPrefsManager;

    // this factory method should be used to create an instance of this fragment
    public static InstallationPageRoot newInstance() {
        return new InstallationPageRoot();
    }

    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.fragment_installation_page_root, container, false);
        Fragment delegate;

        // This lookup uses the parent fragment manager. When no delegate is tagged there, the
        // listener is asked to load one and receives this root.
        delegate = getFragmentManager().findFragmentByTag("SignalLevelDelegate");
        if (delegate == null) {
            mListener.loadDelegate(this);
        }
        mPrefsManager = new PrefsManager(getContext());
        // Loads the page for the view number stored in preferences, reusing one the child manager
        // already holds, such as one restored with this fragment's state.
        mFragment = loadSatMeterFragment(mPrefsManager.getLastSatMeterFragment());

        return result;
    }

    /**
     * Throws a RuntimeException when the context doesn't implement the listener, so later calls
     * through mListener need no null check while attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lets the listener refresh its options each time this root starts.
        mListener.invalidatePageRootOptions();
    }

    //Use this method to switch fragments
    public void replaceWithSignalSettingsFragment(SignalSettingsFragment fragment) {
        // Custom animations take enter, exit, popEnter and popExit. In left-to-right layouts the
        // new page slides in from the right and the old one leaves to the left, and Back reverses
        // this; right-to-left layouts mirror it.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (LocaleHelper.isLTR(getActivity().getApplicationContext())) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        } else {
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
        }
        transaction.replace(R.id.root_container, fragment, "SignalSettingsFragment");
        // Going on the back stack lets Back pop the settings page and return to the page it
        // replaced. replaceWithSatMeterFragment skips this, so a sat-meter swap can't be undone
        // with Back.
        transaction.addToBackStack("SignalSettingsFragment");
        transaction.commit();
        mListener.invalidatePageRootOptions();
    }

    public void replaceWithSatMeterFragment(Fragment fragment, String fragmentName) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (LocaleHelper.isLTR(getActivity().getApplicationContext())) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        } else {
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
        }
        // reclaimFragment later looks pages up by this tag, so reuse only works when it matches
        // the tags used in loadSatMeterFragment ("SatMeter", "TpList", "TransposedSatMeter").
        transaction.replace(R.id.root_container, fragment, fragmentName);
        transaction.commit();
        mListener.invalidatePageRootOptions();
    }

    /**
     * Each create method records the new page in its typed field and in mFragment but doesn't
     * attach it; a replace method or loadSatMeterFragment has to commit it.
     */
    public AdvancedSatMeterFragment createAdvancedSatMeterFragment() {
        mAdvPageSignal = AdvancedSatMeterFragment.newInstance();
        mFragment = mAdvPageSignal;
        return mAdvPageSignal;
    }

    public Installation_page_signal createSignalPageFragment(boolean bShowScanButton) {
        mPageSignal = Installation_page_signal.newInstance(0, bShowScanButton);
        mFragment = mPageSignal;
        return mPageSignal;
    }

    /**
     * The first flag is the inverse of the transposing-version-1 preference. The second is true
     * once the installation report holds at least one measurement.
     */
    public SignalSettingsFragment createSignalSettingsFragment() {
        return SignalSettingsFragment.newInstance(!mPrefsManager.getUbTransposingVersion1(),
                InstallationReport.getInstance().getMeasurementsCount() > 0);
    }

    public InstallationPageSignalTransposed createTransposedSignalPageFragment(boolean bShowScanButton) {
        mTransposedPageSignal = InstallationPageSignalTransposed.newInstance(0, bShowScanButton);
        mFragment = mTransposedPageSignal;
        return mTransposedPageSignal;
    }

    /**
     * Pages never created here are skipped, but a typed field still set after its page was
     * replaced receives the call too.
     */
    public void updateOptionsMenuState(boolean isVisible) {
        if (mPageSignal != null) {
            mPageSignal.setHasOptionsMenu(isVisible);
        }

        if (mAdvPageSignal != null) {
            mAdvPageSignal.setHasOptionsMenu(isVisible);
        }

        if (mTransposedPageSignal != null) {
            mTransposedPageSignal.setHasOptionsMenu(isVisible);
        }
    }

    /**
     * loadDelegate is used from onCreateView when no delegate is found; invalidatePageRootOptions
     * is used on start and after each page swap.
     */
    public interface OnFragmentInteractionListener {
        Fragment loadDelegate(InstallationPageRoot page_root);

        void invalidatePageRootOptions();
    }

    /**
     * Requests ODU status info from the report singleton only when showInfo is true; otherwise it
     * does nothing.
     */
    public void validatePageUnselected(boolean showInfo) {
        if (showInfo) {
            InstallationReport.getInstance().getOduStatusInfo();
        }
    }

    /**
     * Cancels the ODU status info request only when measurements are in progress.
     */
    public void validatePageSelected(boolean measurementsInProgress) {
        if (measurementsInProgress) {
            InstallationReport.getInstance().cancelGetOduStatusInfo();
        }
    }

    /**
     * Loads the signal level delegate used by the signal page. An AM delegate found under the
     * same tag is replaced by a plain signal level delegate.
     *
     * @param reCreateDelegate - If flag is TRUE, previous delegate will be deleted and new delegate will be created instead.
     * @return Delegate fragment
     */
    public Fragment loadSatMeterDelegate(boolean reCreateDelegate) {
        SignalLevelDelegate delegate;

        // The plain and AM delegates share this tag, and each load method removes the other kind
        // before adding its own.
        delegate = (SignalLevelDelegate) getChildFragmentManager().findFragmentByTag("SignalLevelDelegate");

        // the AM delegate is not used by the signal page, so it gets replaced
        if (delegate != null && (delegate instanceof AMSignalLevelDelegate || reCreateDelegate)) {
            // The remove is committed before the add below, so the two run in that order. Both
            // commits are asynchronous, so a tag lookup made before they execute still sees the
            // old delegate.
            getChildFragmentManager().beginTransaction().remove(delegate).commit();
            delegate = null;
        }
        if (delegate == null) {
            // With reCreateDelegate false and a plain delegate already present, the existing one
            // is returned unchanged.
            delegate = SignalLevelDelegate.newInstance(true);

            // delegate is added to the child fragment manager
            getChildFragmentManager().beginTransaction().add(delegate, "SignalLevelDelegate").commit();
        }

        return delegate;
    }

    public Fragment loadAdvancedSatMeterDelegate() {
        SignalLevelDelegate delegate;

        delegate = (SignalLevelDelegate) getChildFragmentManager().findFragmentByTag("SignalLevelDelegate");

        // any delegate other than the AM one gets replaced
        if (delegate != null && !(delegate instanceof AMSignalLevelDelegate)) {
            // An AM delegate already present is returned as it is, so this variant has no
            // re-create flag.
            getChildFragmentManager().beginTransaction().remove(delegate).commit();
            delegate = null;
        }
        if (delegate == null) {
            delegate = AMSignalLevelDelegate.newInstance(true);
            // delegate is added to the child fragment manager
            getChildFragmentManager().beginTransaction().add(delegate, "SignalLevelDelegate").commit();
        }

        return delegate;
    }

    /**
     * View number 1 is the advanced page (case 1 of loadSatMeterFragment) and takes the AM
     * delegate, ignoring reCreateDelegate; 0, 2 and any other value take the plain delegate.
     */
    public Fragment loadSatMeterDelegate(int viewNum, boolean reCreateDelegate) {
        if (viewNum == 1) {
            return loadAdvancedSatMeterDelegate();
        } else {
            return loadSatMeterDelegate(reCreateDelegate);
        }
    }

    /**
     * Returns null both when no delegate exists and when the AM delegate is installed, so callers
     * only ever get a plain one.
     */
    public SignalLevelDelegate getSignalLevelDelegate() {
        SignalLevelDelegate delegate;

        delegate = (SignalLevelDelegate) getChildFragmentManager().findFragmentByTag("SignalLevelDelegate");

        // the AM delegate is not a plain signal level delegate
        if (delegate instanceof AMSignalLevelDelegate || delegate == null) {
            return null;
        }

        return delegate;
    }

    /**
     * Looks only in the child manager and returns null when nothing was added under the tag.
     */
    public Fragment reclaimFragment(String tag) {
        return getChildFragmentManager().findFragmentByTag(tag);
    }

    public Fragment loadSatMeterFragment(int viewNum) {
        //init view num, default to analog SatMeter view
        // with static DCSS enabled the transposed signal page is used instead of the default one,
        // without it the transposed signal page falls back to the default one
        boolean bUbTransposingVersion1 = mPrefsManager.getUbTransposingVersion1();

        // True only when the transposing-version-1 preference is off and the configured LNB type
        // is static DCSS.
        boolean staticVargadyssFound = !bUbTransposingVersion1 && InstallationSettings.getInstance().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC);
        // Example: stored view 0 with the flag true becomes 2, and stored view 2 with the flag
        // false becomes 0; view 1 passes through both lines unchanged.
        viewNum = staticVargadyssFound && viewNum == 0 ? 2 : viewNum;
        viewNum = viewNum == 2 && !staticVargadyssFound ? 0 : viewNum;

        String fragmentTag = "SatMeter";

        Fragment result;

        // Any value other than 1 or 2, such as 3, falls through to the default signal page.
        switch (viewNum) {
            case 1: {
                fragmentTag = "TpList";
                // Find previously created page and reclaim it
                Fragment reclaimedFragment = reclaimFragment(fragmentTag);
                // A reclaimed page is returned without a transaction and without setting mFragment
                // or its typed field here.
                if (reclaimedFragment != null) {
                    return reclaimedFragment;
                }

                AdvancedSatMeterFragment adv = createAdvancedSatMeterFragment();

                result = adv;
                mAdvPageSignal = adv;
                break;
            }

            case 2: {
                fragmentTag = "TransposedSatMeter";

                // Find previously created page and reclaim it
                Fragment reclaimedFragment = reclaimFragment(fragmentTag);
                if (reclaimedFragment != null) {
                    return reclaimedFragment;
                }

                InstallationPageSignalTransposed signal = createTransposedSignalPageFragment(true);

                result = signal;
                mTransposedPageSignal = signal;
                break;
            }

            default: {
                fragmentTag = "SatMeter";

                // Find previously created page and reclaim it
                Fragment reclaimedFragment = reclaimFragment(fragmentTag);
                if (reclaimedFragment != null) {
                    return reclaimedFragment;
                }

                Installation_page_signal signal = createSignalPageFragment(true);

                result = signal;
                mPageSignal = signal;
                break;
            }
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // replace removes any page currently in root_container before adding this one under its
        // tag.
        transaction.replace(R.id.root_container, result, fragmentTag);
        // Allows the commit even after state has been saved, accepting that this change can be
        // lost if the fragment's state is later restored.
        transaction.commitAllowingStateLoss();

        return result;
    }
}
