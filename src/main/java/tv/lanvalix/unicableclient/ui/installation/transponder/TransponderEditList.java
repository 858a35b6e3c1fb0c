/*
 * Edits the transponder list of one satellite, chosen by an index in the launching intent, and
 * shows it as a drag-reorderable list. onCreate loads that satellite from
 * SatelliteTransponderConfig and converts its presented transponders into TransponderItem objects.
 * Each item is wrapped in a Pair with a long id and stored in mAdapterList, which the adapter, the
 * add header, the restore action and the save path all share. Selecting or adding a row only
 * reports the item to the host through onTransponderSelected. Done converts the list back to
 * TpParameters and commits it, together with a new position and name when the satellite is a
 * clone. Restore reloads the stored list, delete removes a clone, and validateModificationOnExit
 * compares the current state with the stored one before offering to discard changes.
 */
package tv.lanvalix.unicableclient.ui.installation.transponder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.SatParameters;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.ui.installation.view.CustomNumberPicker;

public class TransponderEditList extends Fragment implements TransponderEditAdapter.ITransponderEditCallbacks {
    private static final String TAG = "TransponderEditList";
    private DragListView mDragListView;
    /**
     * Rows in display order, where the Long is the row id. The adapter is given this same list
     * object, so any direct add here must be followed by a notify call on the adapter.
     */
    private ArrayList<Pair<Long, TransponderItem>> mAdapterList;
    private TransponderEditAdapter mListAdapter;
    private RelativeLayout mTpHeader;
    private OnFragmentInteractionListener mListener;
    private int mSelectedPosition;
    private Button mDoneBtn;
    private TextView mEditedPos;
    private EditText mEditedName;
    private CustomNumberPicker mEditedOrbitalPos;
    /**
     * Null when the intent carried no index or the lookup found nothing. The save, compare and
     * title checks then skip their work.
     */
    private SatParameters mEditedSat;
    private boolean mEdited = false;
    /**
     * Read from the intent. When true, Done asks for confirmation and then also has the host clear
     * measurements.
     */
    private boolean mMeasuresLock;

    public ArrayList<Pair<Long, TransponderItem>> getAdapterList() {
        return mAdapterList;
    }

    /**
     * Picker value 0 maps to W and 1 to E. W positions are saved as negative numbers.
     */
    private enum OrbitalPos {W, E}

    public TransponderEditList() {
        // Required empty public constructor
    }

    public static TransponderEditList newInstance() {
        return new TransponderEditList();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Delete applies only to cloned satellites and restore only to non-cloned ones. With no
        // satellite, both stay hidden.
        boolean clonedSatSelected = mEditedSat != null && mEditedSat.isCloned();
        boolean restorePossible = mEditedSat != null && !mEditedSat.isCloned();
        menu.findItem(R.id.tp_restore).setVisible(restorePossible);
        menu.findItem(R.id.tp_delete).setVisible(clonedSatSelected);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.tp_delete:
                if (mEditedSat != null && mEditedSat.isCloned()) {
                    String msg = getString(R.string.tp_list_delete_warning) + " " + mEditedSat.getClonedName();
                    AlertDialog ad = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle).setMessage(msg)
                            .setPositiveButton(R.string.response_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removes the clone from the configuration, then lets the host
                                    // react to the deletion.
                                    SatelliteTransponderConfig.getInstance().uncloneSat(getContext(), mEditedSat);
                                    mListener.onDeleted();
                                }
                            })
                            .setNegativeButton(R.string.response_no, null).create();
                    ad.getWindow().setGravity(48);
                    ad.show();
                }
                break;
            case R.id.tp_restore:
                AlertDialog ad = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
                        .setTitle(R.string.tp_edit_restore_satellite)
                        .setMessage(R.string.sure_continue)
                        .setPositiveButton(getString(R.string.response_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int ii) {
                                // Rebuilds the rows from getTpList, the stored list, rather than
                                // the getPresentedTpList used in onCreate, and replaces the
                                // adapter. The change stays in memory until Done saves it.
                                List<TransponderItem> restoredList = new ArrayList<>();
                                mEdited = false;
                                for (TpParameters tp : mEditedSat.getTpList()) {
                                    restoredList.add(SatelliteTransponderConfig.convertPromaxToKos(tp));
                                }
                                mAdapterList = new ArrayList<>();
                                for (TransponderItem item : restoredList) {
                                    // Ids are reassigned from 0 in the restored order.
                                    mAdapterList.add(new Pair<>((long) mAdapterList.size(), item));
                                }
                                mListAdapter = new TransponderEditAdapter(mAdapterList, R.layout.transponder_custom_list_item, R.id.tp_reorder, false, TransponderEditList.this);
                                mDragListView.setAdapter(mListAdapter, true);
                            }
                        })
                        .setNegativeButton(getString(R.string.response_no), null).create();
                ad.getWindow().setGravity(Gravity.TOP);
                ad.show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps mAdapterList, the adapter and the selected position across
        // configuration changes, so onCreate does not run again and discard unsaved edits.
        setRetainInstance(true);

        mSelectedPosition = 0;
        List<TransponderItem> transponderList = new ArrayList<>();
        Intent i = getActivity().getIntent();
        // -1 is the absent-extra default. It leaves the list empty and the satellite null.
        int editedSatIdx = i.getIntExtra("tv.lanvalix.unicableclient.ui.installation.transponder.SATELLITE_ID", -1);
        if(editedSatIdx != -1) {
            mEditedSat = SatelliteTransponderConfig.getInstance().getSatForIndex(editedSatIdx);
            if (mEditedSat != null) {
                mEdited = mEditedSat.isEdited();
                for(TpParameters item: mEditedSat.getPresentedTpList()){
                    transponderList.add(SatelliteTransponderConfig.convertPromaxToKos(item));
                }
            }
        }

        mMeasuresLock = i.getBooleanExtra("tv.lanvalix.unicableclient.ui.installation.transponder.MEASURES_LOCK", false);

        mAdapterList = new ArrayList<>();
        for (TransponderItem item : transponderList) {
            // Each row's id is its index at load time, so the ids start as 0 to count-1.
            mAdapterList.add(new Pair<>((long) mAdapterList.size(), item));
        }

        // The adapter is built here rather than in onCreateView, so a retained instance reuses it
        // when its view is recreated.
        mListAdapter = new TransponderEditAdapter(mAdapterList, R.layout.transponder_custom_list_item, R.id.tp_reorder, false, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View viewToReturn = inflater.inflate(R.layout.fragment_transponder_edit_list, container, false);

        mDragListView = viewToReturn.findViewById(R.id.tp_drag_list);
        mDragListView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {

            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {

            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
            }
        });
        mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mDragListView.setAdapter(mListAdapter, true);
        // Rows can only be dragged vertically.
        mDragListView.setCanDragHorizontally(false);

        //add transponder header
        mTpHeader = viewToReturn.findViewById(R.id.tp_header_layout);
        mTpHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank transponder goes at the end. Its id is the current item count, which
                // does not clash with the ids 0 to count-1 assigned at load.
                int insertIndex = mAdapterList.size();
                mAdapterList.add(new Pair<Long, TransponderItem>(Long.valueOf(mListAdapter.getItemCount()),
                        new TransponderItem()));
                mListAdapter.notifyItemInserted(insertIndex);
                mDragListView.getRecyclerView().scrollToPosition(mDragListView.getAdapter().getItemCount() - 1);
                // Selecting it right away reports the new item to the host as the selected row.
                onItemSelected(insertIndex);
            }
        });

        mEditedOrbitalPos = viewToReturn.findViewById(R.id.tp_edited_orbital_pos);
        // A maximum of 1 gives the picker two values, shown as W and E through the displayed
        // names.
        mEditedOrbitalPos.setMaxValue(1);
        mEditedOrbitalPos.setWrapSelectorWheel(false);
        mEditedOrbitalPos.setDisplayedValues(new String[]{OrbitalPos.W.name(), OrbitalPos.E.name()});

        mDoneBtn = viewToReturn.findViewById(R.id.tp_list_done);
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects the items in their current order, which may differ from load order
                // after dragging.
                ArrayList<TransponderItem> tpList = new ArrayList<>();
                for(Pair<Long, TransponderItem> item: mAdapterList) {
                    tpList.add(item.second);
                }
                // A clone's new title must not match another satellite's name.
                if (isTitleTaken()) {
                    // Shows the existing-title warning; nothing is saved and editing continues
                    handleSaveChanges(tpList);
                    return;
                }
                // With measurements locked, saving also clears them, so the user confirms first.
                // Answering no leaves everything unsaved and the screen open.
                if (mEditedSat != null && mMeasuresLock) {
                    AlertDialog ad = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
                            .setMessage(R.string.warn_measures_clear)
                            .setPositiveButton(R.string.response_yes, (dialog, id) -> {
                                // Save the transponder list and clear the measurements
                                handleSaveChanges(tpList);
                                mListener.onClearMeasurementsClicked();
                                mListener.onEditionFinished();
                            })
                            .setNegativeButton(R.string.response_no, null).create();
                    ad.getWindow().setGravity(Gravity.TOP);
                    ad.show();
                } else {
                    // Measurements not locked, save directly
                    handleSaveChanges(tpList);
                    // With no satellite, handleSaveChanges saves nothing, but editing still
                    // finishes.
                    mListener.onEditionFinished();
                }
            }
        });

        mEditedPos = viewToReturn.findViewById(R.id.tp_edited_pos);
        mEditedName = viewToReturn.findViewById(R.id.tp_edited_name);
        LinearLayout editingLayout = viewToReturn.findViewById(R.id.tp_editing_layout);
        if (mEditedSat != null) {
            // The position is shown unsigned and its sign goes to the W/E picker: a negative
            // position shows its absolute value with W, a zero or positive one shows with E.
            mEditedPos.setText(String.valueOf(Math.abs(mEditedSat.getPosition())));
            mEditedOrbitalPos.setValue(mEditedSat.getPosition() < 0 ? 0 : 1);
            mEditedName.setText(mEditedSat.getNonPositionString().trim());
            // Only clones may change position and name. For any other satellite these fields are
            // read-only.
            boolean isCloned = mEditedSat.isCloned();
            mEditedPos.setEnabled(isCloned);
            mEditedName.setEnabled(isCloned);
            mEditedOrbitalPos.setEnabled(isCloned);
            if (isCloned) {
                // Accept only input that yields a number up to 180
                InputFilter filter = (source, start, end, dest, dstart, dend) -> {
                    // Parses the text as it would read after this edit: the part before the
                    // change, the new input, then the rest. Example: "17" plus "5" gives 175 and
                    // is kept, while "18" plus "5" gives 185 and is rejected by returning an empty
                    // replacement. Text that does not parse is rejected too.
                    try {
                        float input = Float.parseFloat(dest.subSequence(0, dstart).toString()
                                + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
                        if (input <= 180) {
                            return null;
                        }
                    } catch (NumberFormatException nfe) { }
                    return "";
                };
                mEditedPos.setFilters(new InputFilter[]{ filter });
            } else {
                editingLayout.setFocusableInTouchMode(true);
            }
        }

        return viewToReturn;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A saved position past the end of a list that has since changed moves to the last row.
        // Example: 3 rows with position 5 becomes 2. An empty list gives -1, which the next check
        // skips.
        if (mListAdapter.getItemCount() < mSelectedPosition) {
            mSelectedPosition = mListAdapter.getItemCount() - 1;
        }
        if (mListAdapter.getItemCount() > 0 && mSelectedPosition >= 0) {
            mDragListView.getRecyclerView().scrollToPosition(mSelectedPosition);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails at once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.tp_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemSelected(int position) {
        // Reports the selection first, then remembers the position so onViewCreated can scroll
        // back to it.
        mListener.onTransponderSelected(position, mAdapterList.get(position).second);
        mSelectedPosition = position;
    }

    public void notifyDataChanged() {
        // Rebinds every row from the current items.
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Converts the current rows back to TpParameters and compares them with the satellite's stored
     * list using List.equals, which is order-sensitive, so a reorder alone counts as a change. For
     * a clone it also compares the composed title with the cloned name. If anything differs it
     * asks whether to discard, and only a yes finishes editing. The return value tells the caller
     * whether that dialog was shown.
     */
    public boolean validateModificationOnExit() { //return true if changed
        List<TransponderItem> updatedList = new ArrayList<>();

        for (Pair<Long, TransponderItem> l : mAdapterList) {
            TransponderItem item = l.second;
            updatedList.add(item);
        }

        boolean changed = false;

        if (mEditedSat != null) {
            List<TpParameters> params = new ArrayList<>();
            for (TransponderItem item : updatedList) {
                params.add(SatelliteTransponderConfig.convertKosToPromax(item));
            }
            OrbitalPos orbitalPos = mEditedOrbitalPos.getValue() == 0 ? OrbitalPos.W : OrbitalPos.E;

            // The title is the position, a degree sign, W or E, a space, then the name. Example:
            // "19.2", E and "Sat" give "19.2°E Sat".
            String title = mEditedPos.getText() + "°" + orbitalPos.name() + " " + mEditedName.getText();
            if ((mEditedSat.isCloned() && !mEditedSat.getClonedName().equals(title)) ||
                    !mEditedSat.getTpList().equals(params)) { // Check if name changed or params changed
                changed = true;
            }
        }
        if (changed) {
            AlertDialog ad = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
                    .setMessage(R.string.discard_changes)
                    .setPositiveButton(R.string.response_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mListener.onEditionFinished();
                        }
                    })
                    .setNegativeButton(R.string.response_no, null).create();
            ad.getWindow().setGravity(Gravity.TOP);
            ad.show();
        }
        return changed;
    }

    /**
     * True only for a clone whose edited title differs from its current name and already belongs
     * to another satellite in the configuration. Keeping the old title never counts as a clash.
     */
    private boolean isTitleTaken() {
        if (mEditedSat == null || !mEditedSat.isCloned()) {
            return false;
        }
        OrbitalPos orbitalPos = mEditedOrbitalPos.getValue() == 0 ? OrbitalPos.W : OrbitalPos.E;
        String title = mEditedPos.getText() + "°" + orbitalPos.name() + " " + mEditedName.getText();
        return !mEditedSat.getClonedName().equals(title)
                && SatelliteTransponderConfig.getInstance().getSatForName(title) != null;
    }

    private void handleSaveChanges(ArrayList<TransponderItem> updatedList) {
        // Nothing to save without a satellite.
        if (mEditedSat == null) {
            return;
        }
        ArrayList<TpParameters> params = new ArrayList<>();
        for (TransponderItem item : updatedList) {
            params.add(SatelliteTransponderConfig.convertKosToPromax(item));
        }
        if (mEditedSat.isCloned()) {
            OrbitalPos orbitalPos = mEditedOrbitalPos.getValue() == 0 ? OrbitalPos.W : OrbitalPos.E;
            String title = mEditedPos.getText() + "°" + orbitalPos.name() + " " + mEditedName.getText();
            // Parses the typed number and negates it for W: "19.2" with W gives -19.2. Text that
            // does not parse leaves the position at 0.
            float position = 0;
            try {
                position = Float.parseFloat(mEditedPos.getText().toString());
                if (orbitalPos.equals(OrbitalPos.W)) {
                    position = -position;
                }
            } catch (NumberFormatException nfe) { }
            // Checked again here, so this method also refuses a title owned by another satellite:
            // the warning shows and nothing is stored.
            if (isTitleTaken()) {
                AlertDialog ad = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
                        .setMessage(R.string.satellite_already_exists)
                        .setPositiveButton("OK", null).create();
                ad.getWindow().setGravity(Gravity.TOP);
                ad.show();
                return;
            } else {
                // Commits the transponders together with the new position and title.
                SatelliteTransponderConfig.getInstance().commitEditedTpListForSat(getContext(), mEditedSat, position, title, params);
                return;
            }
        }
        // Non-cloned satellites keep their position and name
        SatelliteTransponderConfig.getInstance().commitEditedTpListForSat(getContext(), mEditedSat, params);
    }

    /**
     * Implemented by the host activity, as onAttach enforces.
     */
    public interface OnFragmentInteractionListener {
        void onTransponderSelected(int position, TransponderItem item);
        void onDeleted();
        void onEditionFinished();
        void onClearMeasurementsClicked();
    }
}
