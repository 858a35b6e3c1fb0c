/*
 * Shows a list of configuration file names as swipeable rows whose hidden buttons report the row's
 * file name to an ICEHandler. generateView builds a row and decides which edges can be dragged:
 * both edges for local ODU_CONFIG content, otherwise only the left edge, with a left-only
 * draggable background. fillValues then binds a row to a position by closing it, setting its name
 * and wiring the button listeners, hiding the upload buttons for non-local lists. The adapter
 * keeps the caller's list by reference, so getCount and getItem read it directly and the caller
 * must call notifyDataSetChanged after changing it.
 */
package tv.lanvalix.unicableclient.ui.odu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.ResourceHelper;

public class ConfigurationEditAdapter extends BaseSwipeAdapter {

    protected final Activity mContext;
    protected ICEHandler mHandler;
    /**
     * Adapter-wide flag; it selects the row layout and buttons, and it is passed back to the
     * handler in the file-name, delete and copy callbacks.
     */
    protected boolean mLocal;
    private ResourceHelper mResHelper;

    /**
     * Assigned, not copied, from the constructor argument, so it is the same list object the
     * caller holds.
     */
    private ArrayList<String> mFilesList = null;

    /**
     * The list-based constructor defaults this to ODU_CONFIG; the FileList constructor takes it
     * from the FileList.
     */
    private ConfigurationEditActivity.FileContentType mContentType;

    public ConfigurationEditAdapter(Activity context, ICEHandler handler, boolean local, ArrayList<String> list) {
        mContext = context;
        mHandler = handler;
        mLocal = local;
        mResHelper = new ResourceHelper(mContext);
        mFilesList = list;
        mContentType = ConfigurationEditActivity.FileContentType.ODU_CONFIG;
    }

    public ConfigurationEditAdapter(Activity context, ICEHandler handler, boolean local, ConfigurationEditActivity.FileList list) {
        mContext = context;
        mHandler = handler;
        mLocal = local;
        mResHelper = new ResourceHelper(mContext);
        mFilesList = list.mFilesList;
        mContentType = list.mContentType;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public View generateView(int i, ViewGroup view) {
        // Inflated with a null parent, so the row's root layout parameters come from the list view
        // when it is attached.
        View v = mContext.getLayoutInflater().inflate(R.layout.configuration_editor_item, null, true);

        SwipeLayout sw = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(i));
        sw.setShowMode(SwipeLayout.ShowMode.PullOut);
        sw.addDrag(SwipeLayout.DragEdge.Left, v.findViewById(R.id.swipe_left_bottom_view));
        // The right-side view is only for local ODU_CONFIG files; in every other case the right
        // edge gets no view and the row gets a background matching a left-only drag.
        if (mLocal && mContentType == ConfigurationEditActivity.FileContentType.ODU_CONFIG) {
            sw.addDrag(SwipeLayout.DragEdge.Right, v.findViewById(R.id.swipe_right_bottom_view));
        } else {
            sw.addDrag(SwipeLayout.DragEdge.Right, null);
            View rl = v.findViewById(R.id.cfg_edit_item);
            rl.setBackground(mResHelper.getDrawableForResource(R.drawable.draggable_background_left));
        }

        // Every callback is empty, so swiping has no side effects beyond showing the bottom views.
        sw.addSwipeListener(new SwipeLayout.SwipeListener() {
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
        return v;
    }

    @Override
    public void fillValues(final int i, View view) {
        final String filename;

        // Captured as a final local so each listener below reports the file of the position it was
        // bound for.
        filename = (String) getItem(i);

        SwipeLayout v = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(i));
        // Row views are reused for other positions, so a row left open would otherwise appear open
        // for a different file.
        v.close();
        TextView acc = (TextView) view.findViewById(R.id.cfg_edit_name);
        Button del_btn = (Button) view.findViewById(R.id.cfg_edit_del);
        Button up_odu_btn = (Button) view.findViewById(R.id.cfg_edit_up_odu);
        Button up_prog = (Button) view.findViewById(R.id.cfg_edit_up_prog);
        Button cp_drop = (Button) view.findViewById(R.id.cfg_edit_cp_drop);
        acc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (filename != null) {
                    mHandler.onFileNamePressed(mLocal, filename);
                }
            }
        });

        // For non-local lists the upload buttons are hidden and get no listeners; the copy button
        // keeps its listener but shows the ce_cp_from_drop text.
        if (!mLocal) {
            up_odu_btn.setVisibility(View.GONE);
            up_prog.setVisibility(View.GONE);
            cp_drop.setText(R.string.ce_cp_from_drop);
        } else {
            up_odu_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (filename != null) {
                        mHandler.onUpload2ODUBtnPressed(filename);
                    }
                }
            });
            up_prog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (filename != null) {
                        mHandler.onUpload2ProgrammerBtnPressed(filename);
                    }
                }
            });
        }
        del_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filename != null) {
                    mHandler.onDeleteBtnPressed(mLocal, filename);
                }
            }
        });
        cp_drop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filename != null) {
                    mHandler.onCopyDropboxBtnPressed(mLocal, filename);
                }
            }
        });
        // Same value as filename, read again from the list.
        acc.setText(mFilesList.get(i));
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFilesList.size();
    }

    @Override
    public Object getItem(int i) {
        return mFilesList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so ids move when items are inserted or removed.
        return i;
    }

    public interface ICEHandler {
        void onFileNamePressed(boolean local, String fileName);

        void onUpload2ODUBtnPressed(String fileName);

        void onUpload2ProgrammerBtnPressed(String fileName);

        void onDeleteBtnPressed(boolean local, String fileName);

        void onCopyDropboxBtnPressed(boolean local, String fileName);
    }
}
