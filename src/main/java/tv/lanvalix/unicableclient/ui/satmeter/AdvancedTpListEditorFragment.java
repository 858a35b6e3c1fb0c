/*
 * Builds a new transponder list or edits an existing one by picking a satellite, its LNB settings
 * and transponders, then writing the result back into the global TpListsConfig list. All edits go
 * into the working copy mSourceTpList, and nothing is stored until Save succeeds.
 * SourceTpListModel holds the picker indices that are already added or that don't fit the LNB
 * band. Every change rebuilds these markers in a fixed order: resetMarkers, markSingleUsage,
 * markBandNotMatching, then initTpNames. Navigation, LNB editing and transponder editing go to the
 * host activity through OnFragmentInteractionListener, and its results come back through
 * setLnbSettings and updateTpItem.
 */
package tv.lanvalix.unicableclient.ui.satmeter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.db.SettingsDb;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.helper.FileHelper;
import tv.lanvalix.unicableclient.helper.ResourceHelper;
import tv.lanvalix.unicableclient.installation.SatParameters;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.settings.BaseLnbSettings;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.tp.TpList;
import tv.lanvalix.unicableclient.tp.TpListsConfig;
import tv.lanvalix.unicableclient.ui.dialogs.DiscardChangesDialogFragment;
import tv.lanvalix.unicableclient.ui.installation.transponder.TransponderItem;
import tv.lanvalix.unicableclient.ui.satmeter.adapter.ResultTpListAdapter;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AdvancedTpListEditorFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AdvancedTpListEditorFragment extends Fragment implements ResultTpListAdapter.IRemoveActionCallback {
    private static final String TAG = "AdvancedTpListEditorFragment";
    /**
     * Passed to onSaveClicked so the host can tell whether a new list was appended (ADD_SAVED) or
     * an existing one was overwritten (EDIT_SAVED).
     */
    public static final int ADD_SAVED = 1;
    public static final int EDIT_SAVED = 2;
    /**
     * Index of the edited list in TpListsConfig, read from the intent; -1 means a new list is
     * being created.
     */
    private int mPosition = -1;
    /**
     * Index into mTpList of the transponder selected in the picker; set back to 0 whenever the
     * satellite changes.
     */
    private int mTpPosition;
    private Spinner mSatellitesSpinner;
    private TextView mLnbSettingsSummary;
    private ResourceHelper mResourceHelper;
    private ArrayAdapter<SatParameters> mSatelliteAdapter;
    /**
     * Starts from the global LNB config when the fragment is constructed; it is replaced on a
     * satellite change or through setLnbSettings.
     */
    private LnbSettings mLnbSettings = new LnbSettings(InstallationSettings.getInstance().getLnbConfig());
    /**
     * Presented transponders of the current satellite; every index in SourceTpListModel and in the
     * picker refers to a position in this list.
     */
    private ArrayList<TpParameters> mTpList;
    private NumberPicker mTranspondersPicker;
    private NumberPicker mUbsPicker;
    private ListView mResultTpList;
    private ResultTpListAdapter mResultAdapter;
    private Button mAddTpBtn;
    private Button mAddAllTpBtn;
    /**
     * Working list shown in the result ListView; stored lists are changed only by the Save
     * handler.
     */
    private TpList mSourceTpList;
    private EditText mListNameEdit;
    private SettingsDb mSettings;
    private SourceTpListModel mSourceTpModel;

    private OnFragmentInteractionListener mListener;

    public AdvancedTpListEditorFragment() {
        // Required empty public constructor
    }

    public BaseLnbSettings getLnbSettings() {
        return mLnbSettings;
    }

    /**
     * The UB index is reset to 0 only when the type switches to DCSS static from another type, so
     * the static UB picker starts at the first entry instead of an index left by the previous
     * settings.
     */
    public void setLnbSettings(LnbSettings settings) {
        boolean reverseChanged = false;
        if (!settings.getLnbType().equals(mLnbSettings.getLnbType())) {
            if (settings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {
                reverseChanged = true;
            }
        }
        // The global installation config is updated before the field, so both always describe the
        // same LNB.
        InstallationSettings.getInstance().setLnbConfig(settings.getLnbConfig());
        mLnbSettings = settings;
        if (reverseChanged) {
            mLnbSettings.setUbIndex(0);
        }
        // This returns early before onCreateView has created mUbsPicker, so it is safe to call at
        // any point in the lifecycle.
        updateUbPicker();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AdvancedTpListEditorFragment.
     */
    public static AdvancedTpListEditorFragment newInstance() {
        AdvancedTpListEditorFragment fragment = new AdvancedTpListEditorFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps mSourceTpList and all unsaved edits across a configuration
        // change, because onCreate is not run again.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        mSettings = new SettingsDb(getActivity());

        if (getActivity().getIntent() != null) {
            mPosition = getActivity().getIntent().getIntExtra("tv.lanvalix.unicableclient.ui.installation.equipment.TP_LIST_POSITION", mPosition);
            // A valid index gives a copy with the same name and predefined flag. addAll copies
            // only the references, so the stored list keeps its own container while sharing
            // Transponder objects.
            if (mPosition >= 0 && mPosition < TpListsConfig.getInstance().getTpList().size()) {
                TpList tpList = TpListsConfig.getInstance().getTpList().get(mPosition);
                mSourceTpList = new TpList(tpList.getName(), tpList.isPredefined());
                mSourceTpList.getTransponders().addAll(TpListsConfig.getInstance().getTpList().get(mPosition).getTransponders());
            } else {
                // Any other index, including the default -1, starts an empty unnamed list.
                mSourceTpList = new TpList();
            }
        }
        // For a DCSS static LNB, the UB index starts at 0 so updateUbPicker can index the static
        // UB frequency array.
        if (mLnbSettings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {
            mLnbSettings.setUbIndex(0);
        }
        mTpPosition = 0;
        mSourceTpModel = new SourceTpListModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.tp_list_editor));
        mResourceHelper = new ResourceHelper(getContext());
        View view = inflater.inflate(R.layout.fragment_advanced_tp_list_editor, container, false);

        mListNameEdit = view.findViewById(R.id.advanced_tp_list_name);
        // The name of an existing list cannot be edited, so the Save handler checks for duplicate
        // names only for new lists.
        if (mPosition != -1) {
            mListNameEdit.setText(TpListsConfig.getInstance().getTpList().get(mPosition).getName());
            mListNameEdit.setEnabled(false);
        }
        LinearLayout lnbSettingsBtn = view.findViewById(R.id.advanced_tp_edit_lnb_config);
        lnbSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLnbSettingsClicked();
            }
        });
        mLnbSettingsSummary = view.findViewById(R.id.advanced_tp_edit_summary);
        mLnbSettingsSummary.setText(mLnbSettings.toString());

        mSatellitesSpinner = view.findViewById(R.id.advanced_satellites);
        initSatList();
        mSatellitesSpinner.setAdapter(mSatelliteAdapter);

        // The spinner adapter wraps the same list that indexOf searches, so a list index is also a
        // spinner position.
        int satIndex = SatelliteTransponderConfig.getSatList().indexOf(InstallationSettings.getInstance().getSatellite());
        mSatellitesSpinner.setSelection(satIndex);
        mSatellitesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also fires for its initial selection. Comparing with the current
                // global satellite turns that call, and any re-selection, into a no-op, so the
                // editor state is not reset.
                int currentPosition = SatelliteTransponderConfig.getSatList().indexOf(InstallationSettings.getInstance().getSatellite());

                if (position != currentPosition) {
                    SatParameters sat = mSatelliteAdapter.getItem(position);
                    InstallationSettings.getInstance().setSatellite(sat);
                    // A new satellite brings its own LNB config. The UB picker is refreshed first,
                    // then the transponder list and markers, and the button states last because
                    // they read those markers.
                    mLnbSettings = new LnbSettings(sat.getLnbConfig());
                    if (mLnbSettings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {
                        mLnbSettings.setUbIndex(0);
                    }
                    mTpPosition = 0;
                    updateUbPicker();
                    updateTpList();
                    mLnbSettingsSummary.setText(mLnbSettings.toString());
                    mAddTpBtn.setEnabled(checkAddButtonState());
                    updateAddAllBtn();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        mTranspondersPicker = view.findViewById(R.id.advanced_transponders);
        mUbsPicker = view.findViewById(R.id.advanced_transponders_ub);

        // The UB picker is set up before updateTpList, because updateTpList needs
        // mTranspondersPicker to be assigned and the static UB settings to be in place.
        updateUbPicker();
        updateTpList();
        mResultTpList = view.findViewById(R.id.advanced_tp_list);
        // The adapter wraps the working transponder list itself, so every change to that list must
        // be followed by notifyDataSetChanged. This fragment receives the removal callback.
        mResultAdapter = new ResultTpListAdapter(getContext(), R.layout.result_tp_list_item, mSourceTpList.getTransponders(), this);
        mResultTpList.setAdapter(mResultAdapter);
        mResultTpList.setOnItemClickListener((parent, view1, position, id) -> {
            // The stored parameters are converted to a TransponderItem for the host. The edited
            // result is expected back through updateTpItem with the same position.
            TransponderItem item = SatelliteTransponderConfig.convertPromaxToKos(mSourceTpList.getTransponders().get(position).getTpParams());
            mListener.onTransponderSelected(position, item);
        });
        mAddTpBtn = view.findViewById(R.id.advanced_tp_add);
        mAddTpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This guards against an empty mTpList, for which the picker shows only a dash at
                // index 0.
                if (mTpPosition >= 0 && mTpPosition < mTpList.size()) {
                    // Each entry records the satellite name, a copy of the current LNB config and
                    // a TransponderData id equal to the current list size. For example, the fourth
                    // entry gets id 3. Save renumbers all ids later.
                    mSourceTpList.getTransponders().add(new TpList.Transponder(new TpList.Satellite(InstallationSettings.getInstance().getSatellite().getName(), new LnbSettings(mLnbSettings.getLnbConfig())),
                            mTpList.get(mTpPosition), new TransponderData(mSourceTpList.getTransponders().size())));
                    // The markers are rebuilt so the new entry gets a check mark in the picker and
                    // its index counts as already added.
                    mSourceTpModel.resetMarkers();
                    mSourceTpModel.alreadyAdded = markSingleUsage();
                    mSourceTpModel.notAllowed = markBandNotMatching();
                    mSourceTpModel.initTpNames(mTpList);
                    mTranspondersPicker.setDisplayedValues(mSourceTpModel.tpNames);
                    mTranspondersPicker.invalidate();
                    // The selected transponder has just been added, so the button stays disabled
                    // until the picker moves or the entry is removed.
                    v.setEnabled(false);

                    mResultAdapter.notifyDataSetChanged();
                    // Scrolls to the entry that was just appended at the end.
                    mResultTpList.setSelection(mResultAdapter.getCount() - 1);
                }
            }
        });
        mAddTpBtn.setEnabled(checkAddButtonState());
        mTranspondersPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The picker minimum is 0, so newVal is an index into mTpList.
                mTpPosition = newVal;
                mAddTpBtn.setEnabled(checkAddButtonState());
            }
        });

        mAddAllTpBtn = view.findViewById(R.id.advanced_tp_add_all);
        mAddAllTpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation goes to the host activity's AddAllWarningDialogFragment listener,
                // not to this fragment directly.
                new AddAllWarningDialogFragment().show(getChildFragmentManager(), null);
            }
        });
        updateAddAllBtn();

        Button cancelBtn = view.findViewById(R.id.advanced_tp_list_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCancelClicked();
            }
        });

        Button saveBtn = view.findViewById(R.id.advanced_tp_list_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: empty name, duplicate name (new lists only), then
                // illegal file-name characters. The first failure shows a warning and aborts the
                // save.
                String newName = mListNameEdit.getText().toString();
                AlertDialog d;
                if (newName.isEmpty()) {
                    d = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
                            .setPositiveButton("OK", null)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.empty_list_name_warn)
                            .create();
                    d.getWindow().setGravity(Gravity.TOP);
                    d.show();
                    return;
                }

                if (mPosition == -1) {
                    for (TpList list : TpListsConfig.getInstance().getTpList()) {
                        if (newName.equals(list.getName())) {
                            d = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
                                    .setPositiveButton("OK", null)
                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(R.string.list_with_name_exists)
                                    .create();
                            d.getWindow().setGravity(Gravity.TOP);
                            d.show();
                            return;
                        }
                    }
                }
                if (!FileHelper.validateFileName(newName)) {
                    d = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
                            .setPositiveButton("OK", null)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.warn_illegal_characters)
                            .create();
                    d.getWindow().setGravity(Gravity.TOP);
                    d.show();
                    return;
                }
                // The ids are renumbered to 0..n-1 in list order, which closes gaps left by
                // removed or reordered entries.
                for (int i = 0; i < mSourceTpList.getTransponders().size(); i++) {
                    TpList.Transponder t = mSourceTpList.getTransponders().get(i);
                    t.getSignalData().setId(i);
                }
                // A new list stores the working list object itself under the entered name. An
                // existing list keeps its stored object and name, and only its transponders are
                // replaced with the working entries.
                if (mPosition == -1) {
                    mSourceTpList.setName(newName);
                    TpListsConfig.getInstance().getTpList().add(mSourceTpList);
                    mListener.onSaveClicked(ADD_SAVED);
                } else {
                    TpListsConfig.getInstance().getTpList().get(mPosition).getTransponders().clear();
                    TpListsConfig.getInstance().getTpList().get(mPosition).getTransponders().addAll(mSourceTpList.getTransponders());
                    mListener.onSaveClicked(EDIT_SAVED);
                }
            }
        });

        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context fails as soon as the
        // fragment is attached.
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.advanced_tp_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Restore is offered only when editing an existing predefined list.
        if (mPosition != -1) {
            menu.findItem(R.id.tp_restore).setVisible(mSourceTpList.isPredefined());
        } else {
            menu.findItem(R.id.tp_restore).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.tp_restore:
                AlertDialog d = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
                        .setTitle(R.string.restore_tp_list)
                        .setMessage(R.string.sure_continue)
                        .setPositiveButton(getString(R.string.response_yes), (dialog, which) -> {
                            // Reverts the working copy, not the stored list. The markers then
                            // start from a fresh model and the picker and result list are
                            // refreshed.
                            TpListsConfig.getInstance().revert(getContext(), mSourceTpList);
                            mSourceTpModel = new SourceTpListModel();
                            updateTpList();
                            mResultAdapter.notifyDataSetChanged();
                        })
                        .setNegativeButton(getString(R.string.response_no), null)
                        .create();
                d.getWindow().setGravity(Gravity.TOP);
                d.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRemove(int position) {
        // Called after an entry has been removed from the working list, so the markers are rebuilt
        // from the remaining entries. Add-all is enabled here without checking the markers.
        mSourceTpModel.resetMarkers();
        mSourceTpModel.alreadyAdded = markSingleUsage();
        mSourceTpModel.notAllowed = markBandNotMatching();
        mSourceTpModel.initTpNames(mTpList);
        mTranspondersPicker.setDisplayedValues(mSourceTpModel.tpNames);
        mTranspondersPicker.invalidate();
        mAddTpBtn.setEnabled(checkAddButtonState());
        mAddAllTpBtn.setEnabled(true);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onLnbSettingsClicked();

        void onCancelClicked();

        void onSaveClicked(int mode);

        void onTransponderSelected(int pos, TransponderItem txItem);
    }

    private boolean checkAddButtonState() {
        return checkTpAddedState(mTpPosition);
    }

    private boolean checkTpAddedState(int position) {
        // An index can be added only if the presented list is not empty, the index is not already
        // in the working list under the current LNB config, and its band fits the LNB. For
        // example, with alreadyAdded {2} and notAllowed {5}, positions 2 and 5 return false.
        return !mTpList.isEmpty() && !mSourceTpModel.alreadyAdded.contains(position) && !mSourceTpModel.notAllowed.contains(position);
    }

    /**
     * A new list counts as modified as soon as it has any entry. An existing list is compared with
     * the stored list element by element through List.equals. On a change, the discard dialog is
     * shown and true is returned so the caller can hold back the exit.
     */
    public boolean validateModificationOnExit() {
        boolean modified;
        if (mPosition == -1) {
            modified = !mSourceTpList.getTransponders().isEmpty();
        } else {
            modified = !mSourceTpList.getTransponders().equals(TpListsConfig.getInstance().getTpList().get(mPosition).getTransponders());
        }
        if (modified) {
            DiscardChangesDialogFragment.newInstance(false).show(getChildFragmentManager(), null);
        }
        return modified;
    }

    public void continueAddAll() {
        // Adding all transponders is refused for DCSS static LNBs, and only an information dialog
        // is shown.
        if (mLnbSettings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {
            new AddAllNotAvailableDialogFragment().show(getChildFragmentManager(), null);
            return;
        }
        mSourceTpModel.resetMarkers();
        mSourceTpModel.alreadyAdded = markSingleUsage();
        mSourceTpModel.notAllowed = markBandNotMatching();
        // Each eligible index is appended in picker order. Its index goes into alreadyAdded right
        // away, so initTpNames marks it and the set matches the working list.
        int i = 0;
        for (TpParameters tp : mTpList) {
            if (checkTpAddedState(i)) {
                mSourceTpList.getTransponders().add(new TpList.Transponder(new TpList.Satellite(InstallationSettings.getInstance().getSatellite().getName(),
                        new LnbSettings(mLnbSettings.getLnbConfig())),
                        tp, new TransponderData(mSourceTpList.getTransponders().size())));
                mSourceTpModel.alreadyAdded.add(i);
            }
            i++;
        }
        mSourceTpModel.initTpNames(mTpList);
        mTranspondersPicker.setDisplayedValues(mSourceTpModel.tpNames);
        mTranspondersPicker.invalidate();
        // After the loop every eligible index has been added, so both add buttons are disabled
        // without a further check.
        mAddTpBtn.setEnabled(false);
        mAddAllTpBtn.setEnabled(false);

        mResultAdapter.notifyDataSetChanged();
        mResultTpList.setSelection(mResultAdapter.getCount() - 1);
    }

    public void updateTpItem(int pos, TransponderItem txItem) {
        TpList.Transponder t = mSourceTpList.getTransponders().get(pos);
        // Polarization 0 maps to horizontal and any other value to vertical. System 0 maps to
        // DVB-S and any other value to DVB-S2.
        TpParameters newTp = new TpParameters(txItem.getFreq(), txItem.getSymbolRate(),
                txItem.getPolarization() == 0 ? StaticTp.Transponder.Polarization.HORIZONTAL : StaticTp.Transponder.Polarization.VERTICAL,
                txItem.getSystem() == 0 ? TpParameters.DvbSystem.DVB_S : TpParameters.DvbSystem.DVB_S2,
                txItem.getName());
        // A new Transponder replaces the old one at the same position, keeping its satellite and
        // signal data, so the id and LNB stay unchanged.
        t = new TpList.Transponder(t.getSat(), newTp, t.getSignalData());
        mSourceTpList.getTransponders().set(pos, t);
        mResultAdapter.notifyDataSetChanged();
    }

    /**
     * Adds to the model's own alreadyAdded set and returns that same instance. The caller's
     * assignment therefore does not replace the set, and resetMarkers must run first or stale
     * indices remain.
     */
    private Set<Integer> markSingleUsage() {
        Set<Integer> usedTp = mSourceTpModel.alreadyAdded;
        for (TpList.Transponder t : mSourceTpList.getTransponders()) {
            // Only entries saved with exactly the current LNB config count. The same transponder
            // added under another LNB config is not marked here.
            if (t.getSat().getLnbSettings().getLnbConfig().equals(mLnbSettings.getLnbConfig())) {
                // indexOf relies on TpParameters.equals and finds the first match. Entries whose
                // parameters are not in the presented list are skipped.
                int index = mTpList.indexOf(t.getTpParams());
                if (index != -1) {
                    usedTp.add(index);
                }
            }
        }
        return usedTp;
    }

    /**
     * Excludes a transponder only when both bands are known and differ. If either band is
     * FREQUENCY_BAND_UNKNOWN, the transponder stays allowed. Like markSingleUsage, it fills and
     * returns the model's own set.
     */
    private Set<Integer> markBandNotMatching() {
        Set<Integer> excludedTp = mSourceTpModel.notAllowed;
        int counter = 0;
        for (TpParameters tp : mTpList) {
            TpParameters.FrequencyBand lnbBand = mLnbSettings.getFrequencyBand();
            TpParameters.FrequencyBand tpBand = tp.getFrequencyBand();
            if (!lnbBand.equals(TpParameters.FrequencyBand.FREQUENCY_BAND_UNKNOWN) &&
                    !tpBand.equals(TpParameters.FrequencyBand.FREQUENCY_BAND_UNKNOWN) &&
                    !lnbBand.equals(tpBand)) {
                mSourceTpModel.notAllowed.add(counter);
            }
            counter++;
        }
        return excludedTp;
    }

    /**
     * Reloads the presented list of the current global satellite and rebuilds all markers and
     * picker labels.
     */
    private void updateTpList() {
        mTpList = InstallationSettings.getInstance().getSatellite().getPresentedTpList();
        mSourceTpModel.resetMarkers();
        mSourceTpModel.alreadyAdded = markSingleUsage();
        mSourceTpModel.notAllowed = markBandNotMatching();
        mSourceTpModel.initTpNames(mTpList);
        mTranspondersPicker.setMinValue(0);
        // NumberPicker needs at least as many displayed values as max-min+1. When the list grows,
        // the values are set before raising max. When it shrinks, max is lowered first. For
        // example, from range 0..9 to 15 names, values are set first and then max becomes 14. From
        // 0..9 to 4 names, max becomes 3 first.
        int numbersCount = mTranspondersPicker.getMaxValue() - mTranspondersPicker.getMinValue() + 1;
        if (mSourceTpModel.tpNames.length > 0) {
            if (mSourceTpModel.tpNames.length > numbersCount) {
                mTranspondersPicker.setDisplayedValues(mSourceTpModel.tpNames);
                mTranspondersPicker.setMaxValue(mTranspondersPicker.getMinValue() + mSourceTpModel.tpNames.length - 1);
            } else {
                mTranspondersPicker.setMaxValue(mTranspondersPicker.getMinValue() + mSourceTpModel.tpNames.length - 1);
                mTranspondersPicker.setDisplayedValues(mSourceTpModel.tpNames);
            }
        } else {
            // With no transponders, a single dash fills the one-slot range 0..0, and
            // checkTpAddedState keeps the add button disabled.
            mTranspondersPicker.setMaxValue(0);
            mTranspondersPicker.setDisplayedValues(new String[]{getString(R.string.dash)});
        }
        // With wrapping off, setValue clamps an mTpPosition that falls outside the new range to
        // the nearest end.
        mTranspondersPicker.setWrapSelectorWheel(false);
        mTranspondersPicker.setValue(mTpPosition);
    }

    private void initSatList() {
        // Spinner positions match indices in SatelliteTransponderConfig.getSatList(), which the
        // selection listener depends on.
        mSatelliteAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_sat_list_item, SatelliteTransponderConfig.getSatList());
        mSatelliteAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    }

    /**
     * The picker is visible only for a DCSS static LNB, and only then is it filled. Labels come
     * from the stored static UB frequencies, with index 0 shown as UB1.
     */
    private void updateUbPicker() {
        if (mUbsPicker == null) {
            return;
        }
        mUbsPicker.setVisibility(mLnbSettings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC) ? View.VISIBLE : View.GONE);
        if (mLnbSettings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {
            Integer[] ubFreqs = mSettings.getStaticUbsArray();
            String[] ubNames = new String[ubFreqs.length];
            for (int i = 0; i < ubFreqs.length; i++) {
                ubNames[i] = String.format("UB%d %dMHz", i + 1, ubFreqs[i]);
            }
            mUbsPicker.setMinValue(0);
            mUbsPicker.setDisplayedValues(ubNames);
            mUbsPicker.setMaxValue(mTranspondersPicker.getMinValue() + ubNames.length - 1);
            // Choosing a UB switches the LNB to static mode with that UB's frequency, then
            // rebuilds the transponder markers and the add button state.
            mUbsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    mLnbSettings.setUbMode(UserBand.Mode.STATIC);
                    mLnbSettings.setUbIndex(newVal);
                    mLnbSettings.setUbFreq(ubFreqs[newVal]);
                    updateTpList();
                    mAddTpBtn.setEnabled(checkAddButtonState());
                }
            });
            mUbsPicker.setWrapSelectorWheel(false);
            // The current UB index must be inside the frequency array. The mode and frequency are
            // applied here even without user input, so mLnbSettings always matches the picker.
            mUbsPicker.setValue(mLnbSettings.getUbIndex());
            mLnbSettings.setUbMode(UserBand.Mode.STATIC);
            mLnbSettings.setUbFreq(ubFreqs[mLnbSettings.getUbIndex()]);
        }
    }

    /**
     * Starts from all indices of mTpList and removes the added and disallowed ones. For example, 5
     * transponders with added {0,2} and notAllowed {4} leave {1,3}, so the button is enabled.
     */
    private void updateAddAllBtn() {
        Set<Integer> tpset = new TreeSet<>();
        for (int i = 0; i < mTpList.size(); i++) {
            tpset.add(i);
        }
        tpset.removeAll(mSourceTpModel.alreadyAdded);
        tpset.removeAll(mSourceTpModel.notAllowed);
        mAddAllTpBtn.setEnabled(!tpset.isEmpty());
    }

    /**
     * Confirmation dialog for adding all transponders. Its listener is the hosting activity taken
     * from onAttach, not the parent fragment.
     */
    public static class AddAllWarningDialogFragment extends DialogFragment {
        private OnFragmentInteractionListener mListener;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog d = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.sure_continue)
                    .setPositiveButton("OK", (dialog, which) -> mListener.onAddAllConfirmed())
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            d.getWindow().setGravity(Gravity.TOP);
            d.show();
            return d;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof AddAllWarningDialogFragment.OnFragmentInteractionListener) {
                mListener = (AddAllWarningDialogFragment.OnFragmentInteractionListener) context;
            } else {
                throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mListener = null;
        }

        public interface OnFragmentInteractionListener {
            void onAddAllConfirmed();
        }
    }

    /**
     * Information-only dialog with no listener, shown when adding all is refused for a DCSS static
     * LNB.
     */
    public static class AddAllNotAvailableDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog d = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.warn_add_all_not_available)
                    .setPositiveButton("OK", null)
                    .create();
            d.getWindow().setGravity(Gravity.TOP);
            d.show();
            return d;
        }
    }

    /**
     * Marker sets hold indices into mTpList. TreeSet keeps them sorted in ascending order, which
     * initTpNames depends on.
     */
    private static class SourceTpListModel {
        Set<Integer> alreadyAdded = new TreeSet<>();
        Set<Integer> notAllowed = new TreeSet<>();
        String[] tpNames;
        /**
         * Moves through the sorted alreadyAdded indices alongside i and appends a check mark where
         * they meet. For example, alreadyAdded {1,3} over four transponders marks labels 1 and 3.
         * An empty set leaves markedIndex at -1, so no label is marked.
         */
        void initTpNames(ArrayList<TpParameters> freqItems) {
            tpNames = new String[freqItems.size()];
            Iterator<Integer> it = alreadyAdded.iterator();
            Integer markedIndex = -1;
            if (it.hasNext()) {
                markedIndex = it.next();
            }
            for (int i = 0; i < freqItems.size(); i++) {
                tpNames[i] = freqItems.get(i).toString();
                if (markedIndex == i) {
                    tpNames[i] = tpNames[i].concat(" \u2713");
                    if (it.hasNext()) {
                        markedIndex = it.next();
                    }
                }
            }
        }

        /**
         * Clears both sets in place. markSingleUsage and markBandNotMatching fill these same
         * instances, so this call must come first.
         */
        void resetMarkers() {
            alreadyAdded.clear();
            notAllowed.clear();
        }
    }
}
