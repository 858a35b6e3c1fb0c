/*
 * Screen for the report settings. It reads them from PrefsManager into fields in onCreate, binds
 * those fields to widgets in onCreateView, and writes every field back through saveSettings after
 * each widget change. The report logo comes from a popup menu offering the built-in logo, the
 * camera, the gallery or a file. A picked image is copied to FileHelper's logo path, then
 * downscaled and EXIF-rotated in place, then shown on the button. Permission requests use codes 1
 * (memory) and 5 (camera), and onRequestPermissionsResult resumes the action that was waiting. The
 * host activity must implement OnFragmentInteractionListener, which hears about attach and detach.
 */
package tv.lanvalix.unicableclient.ui.settings;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.FileHelper;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.helper.PermissionsManager;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.helper.ResourceHelper;

public class Reporting extends PreferenceFragment {
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. Permission results
     * come back on a separate path, so codes 1 and 5 there do not clash with these values.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_GALLERY = 2;
    private static final int REQUEST_PICKFILE = 3;

    private PrefsManager mPrefsManager;
    /**
     * Logo source now in effect. It is persisted by enum name and read back with valueOf, so
     * renaming a constant makes saved values unreadable.
     */
    private PrefsManager.ReportLogoOptions mSelectedLogoOption;

    /**
     * Mapped from the stored int in loadSettings. A stored value outside 0..2 matches no branch
     * and leaves this field unchanged.
     */
    WiFiScanningMode mWifiMode;
    String mTargetEmailString;
    EditText mTargetEmail;
    /**
     * Extra timeout typed by the user. MaxFilter keeps any edited value at or below 10000, and an
     * emptied field stores 0.
     */
    int mExtraTimeout;
    boolean mIncludePdf;
    boolean mIncludeCsv;
    boolean mIncludeTxt;
    boolean mIncludeXml;
    boolean mIncludeXlsx;
    String mSelectedLanguage;
    private boolean mShowMeasuresAsTable;
    private boolean mSortTransponders;
    /**
     * Language codes parallel to the display names shown in the spinner, so spinner position i
     * selects selectedValues[i].
     */
    private String[] selectedValues;
    Spinner mLangSpinner;
    private ArrayAdapter<String> mLangSpinnerAdapter;
    private List<String> mLangList;
    /**
     * File holding the current custom logo. It is an empty path until loadSettings or a picker
     * result sets it, and it is deleted when the default logo is chosen.
     */
    private File mReportLogo;
    /**
     * Absolute path of the temporary camera output file, set by createImageFile and deleted once
     * the capture result arrives.
     */
    private String mCurrentPhotoPath;
    /**
     * FileProvider URI handed to the camera app as its output target. The same URI is read back
     * and revoked in onActivityResult.
     */
    private Uri mPhotoUri;
    /**
     * True from a gallery or file menu choice until the memory permission result. It tells
     * onRequestPermissionsResult to open a picker rather than only redraw the thumbnail.
     */
    private boolean mSelectingLogo;
    /**
     * Which picker to open once the memory permission is granted. It only takes effect while
     * mSelectingLogo is true.
     */
    private PrefsManager.ReportLogoOptions mPickedLogoOption;

    public final static int FRAGMENT_ID = 2;

    private ResourceHelper mResourceHelper;

    ImageButton mReportLogoButton;

    private OnFragmentInteractionListener mListener;

    /**
     * Starts with an empty logo path and an empty language list, so cleanupLogoResource and
     * onCreateView do not meet null fields.
     */
    public Reporting() {
        // Required empty public constructor
        mReportLogo = new File("");
        mLangList = new ArrayList<>();
        mSelectingLogo = false;
    }

    /**
     * Each constant carries the int that is stored in the report settings. loadSettings compares
     * the stored int against getValue, and saveSettings writes it.
     */
    public enum WiFiScanningMode {
        NONE(0),
        ALL(1),
        ONE(2);

        private final int value;

        WiFiScanningMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Accepts an edit only if the whole text after the edit parses as an int no greater than
     * 10000. Returning null keeps the typed input; returning "" drops it.
     */
    private static class MaxFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // Builds the prospective text from the old text up to dstart, plus the inserted
                // slice, plus the old text after dend. For example, "100" with "0" typed at the
                // end gives 1000 and is kept, while "10000" plus "0" gives 100000 and is refused.
                // Text too long for an int also throws here and is refused.
                int input = Integer.parseInt(dest.toString().substring(0, dstart) + source.toString().substring(start, end) + dest.toString().substring(dend, dest.toString().length()));
                if (input <= 10000)
                    return null;
            } catch (NumberFormatException ignored) {
            }
            // An insertion that is not a number or is too large is replaced by nothing. A deletion
            // that empties the field also fails to parse, but its source is already empty, so the
            // deletion still goes through.
            return "";
        }
    }

    public static Reporting newInstance() {
        return new Reporting();
    }

    /**
     * Copies the stored report settings into the fields and does nothing when the fragment is not
     * attached. A ClassCastException from a mistyped stored preference is printed, and any fields
     * not yet read keep their earlier values.
     */
    private void loadSettings() {
        try {
            if (this.getActivity() != null) {
                PrefsManager.ReportSettings currSettings = mPrefsManager.getReportSettings();
                mTargetEmailString = currSettings.getTargetEmail();
                int intValue = currSettings.getWifiScanMode();
                if (intValue == WiFiScanningMode.NONE.getValue()) {
                    mWifiMode = WiFiScanningMode.NONE;
                } else if (intValue == WiFiScanningMode.ALL.getValue()) {
                    mWifiMode = WiFiScanningMode.ALL;
                } else if (intValue == WiFiScanningMode.ONE.getValue()) {
                    mWifiMode = WiFiScanningMode.ONE;
                }

                mExtraTimeout = currSettings.getExtraTimeout();

                mIncludePdf = currSettings.getIncludePdf();
                mIncludeCsv = currSettings.getIncludeCsv();
                mIncludeTxt = currSettings.getIncludeTxt();
                mIncludeXml = currSettings.getIncludeXml();
                mIncludeXlsx = currSettings.getIncludeXlsx();

                mSelectedLanguage = currSettings.getSelectedLanguage();
                // When no report language has been stored, the app's current language is used.
                if (mSelectedLanguage == null)
                    mSelectedLanguage = LocaleHelper.getLanguage(this.getActivity());

                mSelectedLogoOption = PrefsManager.ReportLogoOptions.valueOf(currSettings.getSelectedLogoOption());
                // The logo path is restored even for the default option, so onCreate can delete a
                // leftover copied file.
                mReportLogo = new File(currSettings.getLogoPath());
                mShowMeasuresAsTable = currSettings.getShowMeasuresAsTable();
                mSortTransponders = currSettings.getTranspondersSorting();
            }
        } catch (java.lang.ClassCastException castEx) {
            System.err.println(castEx.toString());
        }
    }

    /**
     * Writes every field back to the report settings at once, so each field must hold a valid
     * value, including a non-null mWifiMode and mSelectedLogoOption. It reads mTargetEmail, so it
     * may only run after onCreateView has found that view.
     */
    private void saveSettings() {
        if (this.getActivity() != null) {
            PrefsManager.ReportSettings currSettings = mPrefsManager.getReportSettings();

            // The email is taken from the edit text on each save, so a save started by any other
            // widget also stores the text currently typed.
            mTargetEmailString = mTargetEmail.getText().toString();
            currSettings.setTargetEmail(mTargetEmailString);

            currSettings.setWifiScanMode(mWifiMode.getValue());

            currSettings.setExtraTimeout(mExtraTimeout);

            currSettings.setIncludePdf(mIncludePdf);
            currSettings.setIncludeCsv(mIncludeCsv);
            currSettings.setIncludeTxt(mIncludeTxt);
            currSettings.setIncludeXml(mIncludeXml);
            currSettings.setIncludeXlsx(mIncludeXlsx);

            currSettings.setSelectedLanguage(mSelectedLanguage);

            currSettings.setSelectedLogoOption(mSelectedLogoOption.name());
            currSettings.setLogoPath(mReportLogo.getAbsolutePath());
            currSettings.setShowMeasuresAsTable(mShowMeasuresAsTable);
            currSettings.setTranspondersSorting(mSortTransponders);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, with its fields such as mPhotoUri and mCurrentPhotoPath, when the
        // activity is recreated while an external camera or picker is open.
        setRetainInstance(true);

        mResourceHelper = new ResourceHelper(this.getActivity());
        mPrefsManager = new PrefsManager(this.getActivity());

        // Must run before onCreateView, which fills every widget from these fields.
        loadSettings();

        // A stored default option means no custom logo is in use, so any copied logo file still at
        // the stored path is removed.
        if (mSelectedLogoOption == PrefsManager.ReportLogoOptions.REPORT_LOGO_DEFAULT) {
            cleanupLogoResource();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings_list_reporting_item, container, false);

        mTargetEmail = view.findViewById(R.id.email_edit_text);
        mTargetEmail.setText(mTargetEmailString);
        // Every keystroke in the email field saves all settings. saveSettings then re-reads the
        // text from this view.
        mTargetEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                saveSettings();
            }
        });

        EditText edTxt = view.findViewById(R.id.extra_timeout);
        // The text is set before the watcher and filter are added, so filling in the loaded value
        // neither saves nor passes through MaxFilter.
        edTxt.setText(String.valueOf(mExtraTimeout));
        edTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String intString = editable.toString();
                // An empty field is stored as 0. Otherwise the text is one MaxFilter has already
                // let through.
                if (!intString.isEmpty()) {
                    mExtraTimeout = Integer.parseInt(intString);
                } else {
                    mExtraTimeout = 0;
                }
                saveSettings();
            }
        });
        edTxt.setFilters(new InputFilter[]{new MaxFilter()});

        RadioButton rb = view.findViewById(R.id.radio_none);
        rb.setChecked(mWifiMode == WiFiScanningMode.NONE);
        // Unchecking a sibling button also calls its listener with false. Acting only on true
        // means only the newly selected mode is saved.
        rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    mWifiMode = WiFiScanningMode.NONE;
                    saveSettings();
                }
            }
        });

        rb = view.findViewById(R.id.radio_all);
        rb.setChecked(mWifiMode == WiFiScanningMode.ALL);
        rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    mWifiMode = WiFiScanningMode.ALL;
                    saveSettings();
                }
            }
        });

        rb = view.findViewById(R.id.radio_one);
        rb.setChecked(mWifiMode == WiFiScanningMode.ONE);
        rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    mWifiMode = WiFiScanningMode.ONE;
                    saveSettings();
                }
            }
        });

        // Each checkbox mirrors one report format flag. setChecked runs before the listener is
        // set, so the initial state does not trigger a save.
        CheckBox cb = view.findViewById(R.id.CheckBoxPdf);
        cb.setChecked(mIncludePdf);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mIncludePdf = b;
                saveSettings();
            }
        });

        cb = view.findViewById(R.id.checkBoxTxt);
        cb.setChecked(mIncludeTxt);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mIncludeTxt = b;
                saveSettings();
            }
        });

        cb = view.findViewById(R.id.checkBoxCsv);
        cb.setChecked(mIncludeCsv);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mIncludeCsv = b;
                saveSettings();
            }
        });

        cb = view.findViewById(R.id.checkBoxXml);
        cb.setChecked(mIncludeXml);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mIncludeXml = b;
                saveSettings();
            }
        });

        cb = view.findViewById(R.id.checkBoxXlsx);
        cb.setChecked(mIncludeXlsx);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mIncludeXlsx = b;
                saveSettings();
            }
        });

        // Values and display names are parallel resource arrays. The list is cleared first so a
        // recreated view does not duplicate entries in the retained list.
        selectedValues = getResources().getStringArray(R.array.language_values);
        String[] arrayLang = getResources().getStringArray(R.array.language_display);
        mLangList.clear();
        for (String lang : arrayLang) {
            mLangList.add(lang);
        }

        mLangSpinner = view.findViewById(R.id.spinnerLangSelect);
        mLangSpinnerAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.simple_sat_list_item, mLangList);
        mLangSpinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mLangSpinner.setAdapter(mLangSpinnerAdapter);

        mLangSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mSelectedLanguage = selectedValues[i];
                saveSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Runs after the listener is attached, so the spinner reporting this position writes the
        // same language back.
        mLangSpinner.setSelection(GetReportLangIndex());

        mReportLogoButton = view.findViewById(R.id.reportLogoButton);
        // Builds the logo menu on each click. Its choices either change the logo right away
        // (default) or start an external activity whose result is handled in onActivityResult.
        mReportLogoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getActivity(), mReportLogoButton);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.report_logo_menu, popup.getMenu());
                setForceShowIcon(popup);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.cm_button_camera:
                                // When permission is not yet granted, the picture is taken later
                                // from onRequestPermissionsResult once code 5 is granted.
                                if (hasCameraRights()) {
                                    takePicture();
                                }
                                break;

                            case R.id.cm_button_default:
                                // Switching to the built-in logo deletes the copied file before
                                // the button is redrawn and the option is saved.
                                mSelectedLogoOption = PrefsManager.ReportLogoOptions.REPORT_LOGO_DEFAULT;
                                cleanupLogoResource();
                                updateReportLogoImage();
                                saveSettings();
                                break;

                            case R.id.cm_button_gallery:
                                // Both flags are set before the permission check, so a later grant
                                // from code 1 still knows which picker was asked for.
                                mSelectingLogo = true;
                                mPickedLogoOption = PrefsManager.ReportLogoOptions.REPORT_LOGO_GALLERY;
                                if (hasMemoryRights()) {
                                    choosePictureFromGallery();
                                }
                                break;

                            case R.id.cm_button_filesystem:
                                mSelectingLogo = true;
                                mPickedLogoOption = PrefsManager.ReportLogoOptions.REPORT_LOGO_FILE;
                                if (hasMemoryRights()) {
                                    chooseFileFromMemory();
                                }
                                break;

                            default:
                                break;
                        }

                        // Returning true marks every menu click as handled, including unknown
                        // items.
                        return true;
                    }
                });

                popup.show();
            }
        });
        // Shows the logo restored by loadSettings, or the built-in drawable for the default
        // option.
        updateReportLogoImage();

        SwitchCompat measuresAsTable = view.findViewById(R.id.report_measures_as_table);
        // The listener is attached before setChecked, so a loaded value that differs from the
        // switch's initial state is written back through saveSettings at once.
        measuresAsTable.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mShowMeasuresAsTable = isChecked;
            saveSettings();
        });
        measuresAsTable.setChecked(mShowMeasuresAsTable);


        SwitchCompat transponderSorting = view.findViewById(R.id.report_transponder_sorting);
        transponderSorting.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSortTransponders = isChecked;
            saveSettings();
        });
        transponderSorting.setChecked(mSortTransponders);

        return view;
    }

    /**
     * On API 23 and later the framework also calls onAttach(Context), so this variant only handles
     * older versions and attachPriv runs once per attach.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachPriv(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachPriv(context);
    }

    /**
     * The host must implement OnFragmentInteractionListener. Any other host makes attaching throw.
     * Otherwise the host is stored and told this fragment exists.
     */
    private void attachPriv(Context c) {
        if (c instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) c;
            mListener.onFragmentCreated(this);
        } else {
            throw new RuntimeException(c.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Relies on mListener set in attachPriv; the reference is cleared so a detached fragment
        // keeps no hold on the activity.
        mListener.onFragmentDestroyed(this);
        mListener = null;
    }


    /**
     * Resumes the action that asked for a permission. Code 1 is the memory permission from
     * hasMemoryRights and code 5 the camera permission from hasCameraRights. A denial or empty
     * result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // memory permission request
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // mSelectingLogo is set by the gallery and file menu entries before they ask
                    // for permission. When it is true, the picker that was picked is opened.
                    // Otherwise the grant came from
                    // updateReportLogoImage(), so only the thumbnail is redrawn.
                    if (mSelectingLogo) {
                        switch (mPickedLogoOption) {
                            case REPORT_LOGO_GALLERY:
                                choosePictureFromGallery();
                                break;

                            case REPORT_LOGO_FILE:
                                chooseFileFromMemory();
                                break;

                            default:
                                break;
                        }
                        // Cleared so a later grant from updateReportLogoImage does not open the
                        // picker again.
                        mSelectingLogo = false;
                    } else {
                        updateReportLogoImage();
                    }
                }
                return;
            }

            // camera permission request
            case 5: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePicture();
                }
            }
        }
    }


    /**
     * Handles the camera and picker results. On success the image is copied to the logo path,
     * downscaled and rotated in place, shown and saved.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // Withdraws the URI grant given to the camera app in takePicture, since the
                // capture is finished.
                getActivity().revokeUriPermission(mPhotoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mSelectedLogoOption = PrefsManager.ReportLogoOptions.REPORT_LOGO_CAMERA;
                // The image is read through the FileProvider URI into the logo path. The temporary
                // file is then no longer needed.
                mReportLogo = copyLogoFile(mPhotoUri);
                rescaleImage(mReportLogo);
                updateReportLogoImage();
                saveSettings();
            }
            // Runs whether the capture succeeded or was cancelled, so the temporary file never
            // stays behind.
            File fImage = new File(mCurrentPhotoPath);
            fImage.delete();
        } else if (requestCode == REQUEST_IMAGE_GALLERY || requestCode == REQUEST_PICKFILE) {
            if (resultCode == Activity.RESULT_OK) {
                // The request code tells the gallery and file pickers apart.
                mSelectedLogoOption = (requestCode == REQUEST_IMAGE_GALLERY) ? PrefsManager.ReportLogoOptions.REPORT_LOGO_GALLERY :
                        PrefsManager.ReportLogoOptions.REPORT_LOGO_FILE;
                Uri uri = data.getData(); //The uri with the location of the file

                // Only a URI that resolves to a decodable image replaces the logo. Otherwise the
                // current logo and settings stay as they were.
                if (isFileImage(getActivity(), uri)) {
                    mReportLogo = copyLogoFile(uri);
                    rescaleImage(mReportLogo);
                    updateReportLogoImage();
                    saveSettings();
                }
            }
        }
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column. It returns null
     * when the query gives no cursor, the column is absent or there are no rows. The cursor is
     * always closed.
     */
    public static String getRealPathFromURI(final Context context, final Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index < 0 || !cursor.moveToFirst()) {
                return null;
            }
            String mString = cursor.getString(column_index);
            return mString;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Decodes only the image bounds, not the pixels. A null or unreadable path leaves the sizes
     * non-positive, so the check fails.
     */
    private static boolean isFileImage(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getRealPathFromURI(context, uri), options);
        return (options.outWidth > 0) && (options.outHeight > 0);
    }

    /**
     * Replaces the logo file with the content behind sourceUri and announces it to the media
     * scanner. The destination is returned whatever the copy's outcome, since copyFileStream only
     * prints errors.
     */
    private File copyLogoFile(Uri sourceUri) {
        File destinationFile;
        // Fragment.getContext exists only from API 23, so older versions pass the activity
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            destinationFile = FileHelper.getReportLogoPath(this.getContext());
        } else {
            destinationFile = FileHelper.getReportLogoPath(this.getActivity());
        }
        if (destinationFile.exists()) {
            destinationFile.delete();
        }

        copyFileStream(destinationFile, sourceUri, this.getActivity());

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(destinationFile.getAbsolutePath()));
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);

        return destinationFile;
    }

    /**
     * Deletes the file at the current logo path. For an empty path or a missing file nothing is
     * removed.
     */
    private void cleanupLogoResource() {
        mReportLogo.delete();
    }

    /**
     * Streams the URI content into dest, and try-with-resources closes both streams. An
     * IOException is printed, and dest may be left partly written.
     */
    private void copyFileStream(File dest, Uri uri, Context context) {

        try (InputStream is = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(dest)) {

            FileHelper.copyFile(is, os);

            os.flush();

        } catch (IOException e) {
            // Output file can't be opened
            e.printStackTrace();
        }
    }

    /**
     * Opens a generic content picker limited to image types. The result comes back with
     * REQUEST_PICKFILE.
     */
    private void chooseFileFromMemory() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivityForResult(intent, REQUEST_PICKFILE);
    }

    /**
     * Picks from the external image store, shown through a chooser. The result comes back with
     * REQUEST_IMAGE_GALLERY.
     */
    public void choosePictureFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_IMAGE_GALLERY);
    }

    /**
     * Reads the EXIF orientation tag with metadata-extractor. It returns 0 when the tag is missing
     * or reading fails, and rotate leaves 0 untouched.
     */
    private static int getRotation(String imageFile) {
        int rotation = 0;
        File image = new File(imageFile);
        try {
            Metadata imageMetadata = ImageMetadataReader.readMetadata(image);
            if (null != imageMetadata) {
                ExifIFD0Directory directory = imageMetadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                if (null != directory && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                    rotation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rotation;
    }

    /**
     * Only the 90, 180 and 270 orientations turn the pixels. Undefined, normal, vertical flip,
     * transpose and transverse return the bitmap as is. Other values go through createBitmap with
     * an identity matrix. On an exception or out of memory the input bitmap is returned.
     */
    private static Bitmap rotate(Bitmap bitmap, int rotation) {
        try {
            if (rotation == ExifInterface.ORIENTATION_UNDEFINED ||
                    rotation == ExifInterface.ORIENTATION_NORMAL ||
                    rotation == ExifInterface.ORIENTATION_FLIP_VERTICAL ||
                    rotation == ExifInterface.ORIENTATION_TRANSPOSE ||
                    rotation == ExifInterface.ORIENTATION_TRANSVERSE) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.setRotate(90);
            }
            if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.setRotate(270);
            }
            if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.setRotate(180);
            }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Shrinks the image so its longer side is near 1280 by an integer factor, applies the EXIF
     * rotation, and rewrites the same file as JPEG at quality 80. For example, 4000x3000 gives
     * scale 4000/1280 = 3, so 1333x1000, while 2000x1000 gives scale 1 and stays 2000x1000. On any
     * failure the error is printed.
     */
    private static void rescaleImage(File imageFile) {
        try {
            // check orig dimensions
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), o);

            int width = o.outWidth;
            int height = o.outHeight;
            // Read before the file is overwritten, because the re-encoded JPEG carries no
            // orientation tag. The rotation is applied to the pixels instead, so it cannot be
            // applied twice.
            int rotation = getRotation(imageFile.getAbsolutePath());
            int scale;
            if (width > height) {
                scale = width / 1280;
            } else {
                scale = height / 1280;
            }
            // Images already within 1280 give scale 0, which is raised to 1 to avoid division by
            // zero.
            if (scale < 1) scale = 1;
            width = width / scale;
            height = height / scale;
            Bitmap unscaledBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(unscaledBitmap, width, height, false);
            scaledBitmap = rotate(scaledBitmap, rotation);

            // write the scaled file
            try (FileOutputStream out = new FileOutputStream(imageFile)) {
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
            }
            unscaledBitmap.recycle();
            scaledBitmap.recycle();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Error ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Code 5 matches the camera case in onRequestPermissionsResult.
     */
    private boolean hasCameraRights() {
        // camera permission request
        return PermissionsManager.requestPermissions(this.getActivity(), 5);
    }

    /**
     * Code 1 matches the memory case in onRequestPermissionsResult.
     */
    private boolean hasMemoryRights() {
        // memory permission request
        return PermissionsManager.requestPermissions(this.getActivity(), 1);
    }

    /**
     * Launches the camera only when some app resolves the capture intent and the temporary file
     * could be created; otherwise nothing happens. That app receives read and write rights on the
     * FileProvider URI so it can store the photo there.
     */
    private void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        ComponentName cameraActivity = takePictureIntent.resolveActivity(getActivity().getPackageManager());
        String packageName = cameraActivity != null ? cameraActivity.getPackageName() : null;
        if (packageName != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                mPhotoUri = FileProvider.getUriForFile(this.getActivity(),
                        "tv.lanvalix.unicableclient.fileprovider",
                        photoFile);
                getActivity().grantUriPermission(packageName, mPhotoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Creates a uniquely named temporary JPEG in the app's external pictures directory.
     * createTempFile adds digits to the timestamp prefix. The path is recorded so onActivityResult
     * can delete the file.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp;
        File storageDir = this.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Shows the built-in drawable for the default option. Otherwise it decodes the logo file,
     * which needs memory permission. If permission is not yet granted, the grant comes back to
     * onRequestPermissionsResult with mSelectingLogo false, and that redraws the thumbnail.
     */
    private void updateReportLogoImage() {
        if (mSelectedLogoOption == PrefsManager.ReportLogoOptions.REPORT_LOGO_DEFAULT) {
            mReportLogoButton.setImageResource(R.drawable.report_logo);
        } else if (hasMemoryRights()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Bitmap imgSelectedThumb = BitmapFactory.decodeFile(mReportLogo.getAbsolutePath());
            mReportLogoButton.setImageBitmap(imgSelectedThumb);
        }
    }

    /**
     * Uses reflection to reach PopupMenu's private mPopup helper and call its
     * setForceShowIcon(true), so menu icons are drawn. Any failure is printed, and the menu then
     * shows without icons.
     */
    private static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the position of mSelectedLanguage in selectedValues, falling back to 0 when it is
     * absent. selectedValues is only filled in onCreateView, so this must run after it.
     */
    private int GetReportLangIndex() {
        int langIndex = 0;
        for (int i = 0; i < selectedValues.length; i++) {
            if (selectedValues[i].equals(mSelectedLanguage)) {
                langIndex = i;
                break;
            }
        }
        return langIndex;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called from attachPriv with this fragment each time it attaches.
         */
        void onFragmentCreated(Reporting frag);

        /**
         * Called from onDetach just before the listener reference is cleared.
         */
        void onFragmentDestroyed(Reporting frag);
    }
}
