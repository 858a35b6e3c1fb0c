/*
 * Shows the equipment entries of the installation report in a list, lets the user delete them, and
 * stores them as JSON in a private file. The list object comes from the InstallationReport
 * singleton and is shared with the adapter and the report, so every change is made in place on
 * that one list. onCreate refills it from the file, and onCreateView binds it to a ListView with a
 * non-selectable header. Clicks go to the hosting activity through OnFragmentInteractionListener.
 * Deletions are written to the file at once; other changes are stored only when the host calls
 * saveEquipment.
 */
package tv.lanvalix.unicableclient.ui.installation;

import android.content.Context;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.lanvalix.unicableclient.BuildConfig;
import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.JsonHelper;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.oem.OemDefs;
import tv.lanvalix.unicableclient.ui.installation.adapter.EquipmentListAdapter;
import tv.lanvalix.unicableclient.ui.installation.equipment.EquipmentItem;

public class Installation_page_equipment
        extends Fragment
        implements EquipmentListAdapter.IHandler
{
    private static final String TAG = Installation_page_equipment.class.getSimpleName();
    public static final String ARG_PAGE = "page";
    /**
     * Name of the file in the app's internal files directory. Reading and writing use the same
     * name, and a MODE_PRIVATE write replaces the whole content.
     */
    public static final String EQUIPMENT_FILENAME = "equipment_list";

    /**
     * The report's own list instance. This fragment only clears, refills or changes it and never
     * replaces it, so the report and the adapter keep seeing the current entries.
     */
    private List<EquipmentItem>   mEquipmentList = InstallationReport.getInstance().getReport().getEquipList();
    private BaseSwipeAdapter      mEquipmentListAdapter = null;
    private ListView              mEquipmentListView = null;
    private LinearLayout          mEquipHeader;

    public int                    mPageNumber;

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener
    {
        void onNewEquipmentClicked();
        void onNewEquipmentClicked(int pos);
    }


    /**
     * Same as create. Both store the page number in the arguments Bundle, which onCreate reads
     * back with a default of 0.
     */
    public static Installation_page_equipment newInstance(int pageNumber)
    {
        return create(pageNumber);
    }

    public static Installation_page_equipment create(int pageNumber)
    {
        Installation_page_equipment fragment = new Installation_page_equipment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public Installation_page_equipment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
            mPageNumber = getArguments().getInt(ARG_PAGE, 0);

        // The list is reloaded from the file on a fresh create, or when the shared list is empty
        // after recreation. Otherwise the shared list already holds the entries, and reloading
        // would drop edits that were never saved.
        if (savedInstanceState == null || mEquipmentList.isEmpty())
        {
            mEquipmentList.clear();
            mEquipmentList.addAll(readEquipmentFile(getContext()));
        }

        // The adapter wraps the shared list itself, so any change to the list shows after
        // notifyDataSetChanged. notifyDataChanged uses this adapter and so must not be called
        // before onCreate.
        mEquipmentListAdapter = new EquipmentListAdapter(getActivity(), this, R.layout.equipment_list_item, mEquipmentList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(getViewId(), container, false);

        mEquipmentListView = (ListView) rootView.findViewById(R.id.equipment_list);

        // The header is added as not selectable and takes list position 0, so each entry's
        // ListView position is its list index plus one.
        View header = inflater.inflate(R.layout.equipment_list_header, mEquipmentListView, false );
        mEquipmentListView.addHeaderView(header, null, false);

        mEquipmentListView.setAdapter(mEquipmentListAdapter);

        mEquipmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts the ListView position back to a list index. For example, tapping the
                // first entry gives position 1, which is passed on as 0.
                mListener.onNewEquipmentClicked(position-1);
            }
        });

        registerForContextMenu(mEquipmentListView);

        // Tapping the header layout asks the host for a new entry, using the overload without a
        // position.
        mEquipHeader = (LinearLayout) rootView.findViewById(R.id.equip_header_layout);
        mEquipHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onNewEquipmentClicked();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement the callback interface, or attaching fails with a
        // RuntimeException. Because of this, the click handlers call mListener without a null
        // check while the fragment is attached.
        if (context instanceof OnFragmentInteractionListener)
            mListener = (OnFragmentInteractionListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    /**
     * Move an equipment entry up in the list.
     * @param pos Item position in the list
     */
    private void moveUp(int pos)
    {
        EquipmentItem item = mEquipmentList.get(pos-1);
        mEquipmentList.remove(pos-1);
        int index = pos-2;
        if (index < 0)
            index = 0;
        mEquipmentList.add(index, item);
    }

    /**
     * Move an equipment entry down in the list.
     * @param pos Item position in the list
     */
    private void moveDown(int pos)
    {
        EquipmentItem item = mEquipmentList.get(pos-1);
        mEquipmentList.remove(pos-1);
        mEquipmentList.add(pos, item);
    }

    @Override
    public void onDeleteBtnPressed(int pos)
    {
        // Called through EquipmentListAdapter.IHandler with a position that deleteItem treats as
        // one-based.
        deleteItem(pos);
    }

    private void deleteItem(int pos)
    {
        // Removes the entry at index pos-1; for example, pos 3 removes the third entry at index 2.
        // It then rewrites the whole file and refreshes the list, so the stored and the shown
        // entries match.
        mEquipmentList.remove(pos-1);
        writeEquipmentFile(getContext(), mEquipmentList);
        mEquipmentListAdapter.notifyDataSetChanged();
    }

    /**
     * Read the list of equipment items from application private internal memory.
     * @param context Application context
     */
    private static List<EquipmentItem> readEquipmentFile(Context context)
    {
        FileInputStream inputStream = null;
        List<EquipmentItem> equipmentList = new ArrayList<>();

        try
        {
            // Each JSON object gets a fresh EquipmentItem from the factory. readObject fills the
            // field for a known key and returns true, and returns false for any other key so that
            // JsonHelper deals with it.
            JsonHelper.Reader<EquipmentItem> reader = new JsonHelper.Reader<EquipmentItem>(EquipmentItem::new)
            {
                @Override
                public boolean readObject(JsonReader reader, String name, EquipmentItem item) throws IOException
                {
                    if ("model".equals(name))
                        item.setModel(reader.nextString());
                    else if ("serial".equals(name))
                        item.setSerialNumber(reader.nextString());
                    else if ("description".equals(name))
                        item.setDescription(reader.nextString());
                    else if ("qr".equals(name))
                        item.setQRCode(reader.nextString());
                    else
                        return false;

                    return true;
                }
            };

            inputStream = context.openFileInput(EQUIPMENT_FILENAME);
            // Only objects that are EquipmentItem instances are kept. Entries are copied only
            // after the whole stream has been read, so an IOException while parsing leaves the
            // result empty.
            List<?> list = reader.readFromJsonStream(inputStream);
            for (Object obj : list)
            {
                if (obj instanceof EquipmentItem)
                    equipmentList.add((EquipmentItem)obj);
            }
        }
        catch (FileNotFoundException e)
        {
            // A missing file, as before the first save, is logged and gives an empty list instead
            // of an error.
            Log.e(TAG ,"Equipment file: " + context.getFilesDir() + "/" + EQUIPMENT_FILENAME + " not found exception");
        }
        catch (IOException e)
        {
            Log.e(TAG,"Exception reading equipment file: " + context.getFilesDir() + "/" + EQUIPMENT_FILENAME);
            e.printStackTrace();
        }

        // The stream is closed in both outcomes; a failure to close is only printed.
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return equipmentList;
    }

    /**
     *  Write the data from the provided list to the equipment file in application private internal memory.
     * @param context Application context
     * @param list List of equipment items
     */
    private static void writeEquipmentFile(Context context, List<EquipmentItem> list)
    {
        FileOutputStream outputStream = null;

        try
        {
            JsonHelper.Writer<EquipmentItem> writer = new JsonHelper.Writer<EquipmentItem>()
            {
                @Override
                public void writeObject(JsonWriter writer, EquipmentItem object) throws IOException
                {
                    // These keys must match the ones recognised in readEquipmentFile, or the
                    // values will not load back.
                    writer.name("model").value(object.getModel());
                    writer.name("serial").value(object.getSerialNumber());
                    writer.name("description").value(object.getDescription());
                    // The QR code is written only in OEM_MULTICHOICE builds. In other builds it is
                    // not kept in the file, so reading never sets it.
                    if (BuildConfig.OEM_BUILD == OemDefs.OEM_MULTICHOICE)
                        writer.name("qr").value(object.getQRCode());
                }
            };

            // MODE_PRIVATE truncates the file, so after a successful write it holds just the
            // entries of the list passed in.
            outputStream = context.openFileOutput(EQUIPMENT_FILENAME, Context.MODE_PRIVATE);
            writer.writeToJsonStream(outputStream, list, EquipmentItem.class);
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG,"equipment file: " + context.getFilesDir() + "/" + EQUIPMENT_FILENAME + " not found exception");
        }
        catch (IOException e)
        {
            Log.e(TAG,"Exception writing equipment file: " + context.getFilesDir() + "/" + EQUIPMENT_FILENAME);
            e.printStackTrace();
        }

        if (outputStream != null)
        {
            try
            {
                outputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the current shared list. Changes made to the list outside deleteItem stay only in
     * memory until this is called.
     */
    public void saveEquipment()
    {
        writeEquipmentFile(getContext(), mEquipmentList);
    }

    /**
     * Lets callers that change the shared list directly make the ListView redraw it.
     */
    public void notifyDataChanged()
    {
        mEquipmentListAdapter.notifyDataSetChanged();
    }

    /**
     * Layout inflated by onCreateView. It must contain the equipment_list ListView and the
     * equip_header_layout view that are looked up there.
     */
    public int getViewId()
    {
        return R.layout.installation_page_equipment_list;
    }
}
