/*
 * Builds a panel for choosing an LNB's LOF settings. It inflates its child layout and offers a
 * mode spinner. Depending on the mode, it shows either a spinner of preset LOF values or six
 * numeric fields: low LOF, high LOF and transition frequency for the horizontal and vertical
 * sides. Every user change is written into one held LnbLOF, and then the registered listener is
 * told. initWithLnbLof loads a value and selects its mode; the mode callback then sets visibility
 * and pushes stored values into the widgets through updateLofs. A table of the last value seen for
 * each control stops callbacks from acting when nothing changed, so programmatic updates that
 * repeat a known value cause no write or callback.
 */
package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;

public class LoSelectionLayout extends LinearLayout
{
  /**
   * Starts as the default LOF and is replaced by initWithLnbLof; every listener callback receives
   * this same instance, so a listener that keeps the reference sees later edits too.
   */
  private LnbSettings.LnbLOF mLnbLof = LnbSettings.LnbLOF.getDefaultLOF();
  /**
   * This field initializer runs after the LinearLayout constructor, so getResources() already
   * works here. Single-spinner positions index straight into this array, so the spinner's entries
   * and this array stay in the same order.
   */
  final int[] lofArray = getResources().getIntArray(R.array.lnb_lof_array);
  private Spinner mModeSpinner, mSingleSpinner;
  private EditText mLowHorizontalEdit, mHighHorizontalEdit,
          mLowVerticalEdit, mHighVerticalEdit,
          mTransitionVerticalEditText, mTransitionHorizontalEditText;
  private LinearLayout mSecLayout, mPriLayout, mSecLayoutVertical,
          mPriLayoutVertical, mBandLayoutVertical, mBandLayoutHorizontal;
  private LinearLayout mPriTitleLayout;
  private TextView mPriTitle;
  /**
   * Holds the last int seen for each control id: the selected index for the two spinners, the
   * parsed number for the edit fields.
   */
  final SparseIntArray controlState = new SparseIntArray();

  private ILoSelectionListener mListener;
  /**
   * The selection range recorded when an edit field gains or loses focus.
   */
  private int mLastSelectionStart = 0;
  private int mLastSelectionEnd = 0;

  @FunctionalInterface
  public interface ILoSelectionListener
  {
    void OnLnbLofChanged(LnbSettings.LnbLOF lnbLof);
  }

  /**
   * This constructor is for creation in code, where onFinishInflate does not run, so it loads the
   * views itself; the attribute constructors rely on onFinishInflate instead.
   */
  public LoSelectionLayout(Context context)
  {
    super(context);
    init();
    loadViews();
  }

  public LoSelectionLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public LoSelectionLayout(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    init();
  }

  public LoSelectionLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  private void init()
  {
    LayoutInflater.from(getContext()).inflate(R.layout.lo_selection_layout, this);
    // Seeding every control with 0 means a first callback that reports 0 counts as no change and
    // is skipped. Examples are a spinner's initial index 0 or an edit field that reads as 0.
    controlState.append(R.id.lof_mode, 0);
    controlState.append(R.id.primary_lof_single, 0);
    controlState.append(R.id.primary_lof, 0);
    controlState.append(R.id.secondary_lof, 0);
    controlState.append(R.id.primary_lof_vertical, 0);
    controlState.append(R.id.secondary_lof_vertical, 0);
    controlState.append(R.id.band_lof_horizontal, 0);
    controlState.append(R.id.band_lof_vertical, 0);
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    loadViews();
  }

  /**
   * Needs the views loaded first, which every constructor path ensures. Field contents are not
   * filled here; updateLofs fills them, either from the mode callback when the new index differs
   * from the recorded one, or when a caller invokes it.
   */
  public void initWithLnbLof(LnbSettings.LnbLOF lnbLof)
  {
    mLnbLof = new LnbSettings.LnbLOF(lnbLof);
    setMode();
  }

  /**
   * There is a single listener slot, so registering replaces any earlier listener.
   */
  public void registerLoSelectionListener(ILoSelectionListener listener)
  {
    mListener = listener;
  }

  public void unregisterLoSelectionListener()
  {
    mListener = null;
  }

  /**
   * Must run after init has inflated the children, since every lookup and both init calls depend
   * on them.
   */
  private void loadViews()
  {
    mModeSpinner = findViewById(R.id.lof_mode);

    mPriTitle = findViewById(R.id.primary_title);
    mSingleSpinner = findViewById(R.id.primary_lof_single);
    mLowHorizontalEdit = findViewById(R.id.primary_lof);
    mHighHorizontalEdit = findViewById(R.id.secondary_lof);
    mLowVerticalEdit = findViewById(R.id.primary_lof_vertical);
    mHighVerticalEdit = findViewById(R.id.secondary_lof_vertical);
    mTransitionVerticalEditText = findViewById(R.id.band_lof_vertical);
    mTransitionHorizontalEditText = findViewById(R.id.band_lof_horizontal);

    mSecLayout = findViewById(R.id.secondary_layout);
    mPriLayout = findViewById(R.id.primary_layout);
    mSecLayoutVertical = findViewById(R.id.secondary_layout_vertical);
    mPriLayoutVertical = findViewById(R.id.primary_layout_vertical);
    mBandLayoutVertical = findViewById(R.id.band_layout_vertical);
    mBandLayoutHorizontal = findViewById(R.id.band_layout_horizontal);
    mPriTitleLayout = findViewById(R.id.primary_title_layout);
    initModeSelector();
    initLofSelectors();
  }

  private void initModeSelector()
  {
    mModeSpinner.setOnItemSelectedListener
            (new AdapterView.OnItemSelectedListener()
            {
              @Override
              public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
              {
                // Drops events whose index equals the recorded one, such as the spinner reporting
                // index 0 after its adapter is set while the table still holds 0.
                if (!validateControlStateChanged(mModeSpinner, i))
                    return;

                // Spinner positions are matched against each mode's value, so the lo_modes entries
                // must follow LofMode value order. An index that matches no mode leaves the mode
                // as it was, but the visibility, field and listener steps below still run.
                if (i == LnbSettings.LnbLOF.LofMode.UNIVERSAL.getValue())
                  mLnbLof.setMode(LnbSettings.LnbLOF.LofMode.UNIVERSAL);
                else if (i == LnbSettings.LnbLOF.LofMode.SINGLE.getValue())
                  mLnbLof.setMode(LnbSettings.LnbLOF.LofMode.SINGLE);
                else if (i == LnbSettings.LnbLOF.LofMode.CASS.getValue())
                  mLnbLof.setMode(LnbSettings.LnbLOF.LofMode.CASS);
                else if (i == LnbSettings.LnbLOF.LofMode.THREE_LO.getValue())
                  mLnbLof.setMode(LnbSettings.LnbLOF.LofMode.THREE_LO);
                else if (i == LnbSettings.LnbLOF.LofMode.PROGRAMMABLE.getValue())
                  mLnbLof.setMode(LnbSettings.LnbLOF.LofMode.PROGRAMMABLE);

                // Visibility is set before the fields are refilled. The setText calls inside
                // updateLofs fire the text watchers, which can notify the listener before the
                // notification below.
                setModeVisibility(mLnbLof.getMode());
                updateLofs();
                if (mListener != null)
                  mListener.OnLnbLofChanged(mLnbLof);
              }

              @Override
              public void onNothingSelected(AdapterView<?> adapterView)
              {

              }
            });
    // The listener is attached before the adapter, so the selection event that the adapter causes
    // goes through validateControlStateChanged.
    ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(getContext(),
            R.layout.simple_sat_list_item_dark, getResources().getStringArray(R.array.lo_modes));
    modeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_dark);
    mModeSpinner.setAdapter(modeAdapter);
  }

  private void initLofSelectors()
  {
    List<String> lofs = new ArrayList<>();
    for (int lof:lofArray)
    {
      lofs.add(String.valueOf(lof));
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
            R.layout.simple_sat_list_item, lofs);
    adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    mSingleSpinner.setAdapter(adapter);
    mSingleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
      {
        // The index is recorded even when the mode is not SINGLE. The stored LOF changes only in
        // SINGLE mode, but the listener is still notified in any mode.
        if (!validateControlStateChanged(mSingleSpinner, i))
          return;

        if (mLnbLof.getMode().equals(LnbSettings.LnbLOF.LofMode.SINGLE))
          mLnbLof.setSingleLof(lofArray[i]);

        if (mListener != null)
          mListener.OnLnbLofChanged(mLnbLof);
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView)
      {

      }
    });

    // Returning null accepts the edit and returning "" rejects it. The candidate is the current
    // text with the new characters put in place of the replaced range at the cursor. For example,
    // "6553" plus "5" gives 65535 and is accepted, while plus "6" gives 65536 and is rejected.
    // Non-digit input fails to parse and is rejected.
    InputFilter inputFilter = (source, start, end, dest, dstart, dend) ->
    {
      try
      {
        int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
        if (input <= 65535)
          return null;
      }
      catch (NumberFormatException ignored) { }
      // For a deletion the source is empty, so returning "" still lets it through. Clearing the
      // last digit of "5" makes an empty candidate that fails to parse, yet the field ends up
      // empty and the watcher reads it as 0.
      return "";
    };

    View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        // All six fields share this one listener, and both the field losing focus and the field
        // gaining it call it. The recorded range therefore belongs to whichever of them reported
        // last.
        if(v instanceof EditText)
        {
          mLastSelectionStart = ((EditText) v).getSelectionStart();
          mLastSelectionEnd = ((EditText) v).getSelectionEnd();
        }
      }
    };

    mLowHorizontalEdit.setFilters(new InputFilter[] { inputFilter });
    mLowHorizontalEdit.setOnFocusChangeListener(onFocusChangeListener);
    mLowHorizontalEdit.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {

      }

      @Override
      public void afterTextChanged(Editable s)
      {
        String valString = s.toString();
        try
        {
          // An empty field counts as 0, so clearing a field stores 0 once its last recorded value
          // was something else.
          int val = valString.isEmpty() ? 0 : Integer.parseInt(valString);

          // If the field last recorded 9750 and updateLofs sets "9750" again, this returns false,
          // and nothing is written or reported.
          if (!validateControlStateChanged(mLowHorizontalEdit, val))
              return;

          mLnbLof.getLo().getH().setLof1(val);
          if (mListener != null)
            mListener.OnLnbLofChanged(mLnbLof);
        }
        catch (NumberFormatException ignored)
        {
        }
      }
    });

    // The high horizontal field follows the same filter, focus and watcher flow as the low one,
    // but writes the H side's second LOF.
    mHighHorizontalEdit.setFilters(new InputFilter[] { inputFilter });
    mHighHorizontalEdit.setOnFocusChangeListener(onFocusChangeListener);
    mHighHorizontalEdit.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {

      }

      @Override
      public void afterTextChanged(Editable s)
      {
        String valString = s.toString();
        try
        {
          int val = valString.isEmpty() ? 0 : Integer.parseInt(valString);

          if (!validateControlStateChanged(mHighHorizontalEdit, val))
            return;

          mLnbLof.getLo().getH().setLof2(val);
          if (mListener != null)
            mListener.OnLnbLofChanged(mLnbLof);
        }
        catch (NumberFormatException ignored)
        {
        }
      }
    });
    // The low vertical field uses the same flow and writes the V side's first LOF.
    mLowVerticalEdit.setFilters(new InputFilter[] { inputFilter });
    mLowVerticalEdit.setOnFocusChangeListener(onFocusChangeListener);

    mLowVerticalEdit.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {

      }

      @Override
      public void afterTextChanged(Editable s)
      {
        String valString = s.toString();
        try
        {
          int val = valString.isEmpty() ? 0 : Integer.parseInt(valString);

          if (!validateControlStateChanged(mLowVerticalEdit, val))
            return;

          mLnbLof.getLo().getV().setLof1(val);
          if (mListener != null)
            mListener.OnLnbLofChanged(mLnbLof);
        }
        catch (NumberFormatException ignored)
        {
        }
      }
    });
    // The high vertical field uses the same flow and writes the V side's second LOF.
    mHighVerticalEdit.setFilters(new InputFilter[] { inputFilter });
    mHighVerticalEdit.setOnFocusChangeListener(onFocusChangeListener);
    mHighVerticalEdit.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {

      }

      @Override
      public void afterTextChanged(Editable s)
      {
        String valString = s.toString();
        try
        {
          int val = valString.isEmpty() ? 0 : Integer.parseInt(valString);
          if (!validateControlStateChanged(mHighVerticalEdit, val))
            return;

          mLnbLof.getLo().getV().setLof2(val);
          if (mListener != null)
            mListener.OnLnbLofChanged(mLnbLof);
        }
        catch (NumberFormatException ignored)
        {
        }
      }
    });
    // The vertical transition field writes the V side's transition frequency.
    mTransitionVerticalEditText.setFilters(new InputFilter[] { inputFilter });
    mTransitionVerticalEditText.setOnFocusChangeListener(onFocusChangeListener);
    mTransitionVerticalEditText.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {

      }

      @Override
      public void afterTextChanged(Editable s)
      {
        String valString = s.toString();
        try
        {
          int val = valString.isEmpty() ? 0 : Integer.parseInt(valString);

          if (!validateControlStateChanged(mTransitionVerticalEditText, val))
            return;

          mLnbLof.getLo().getV().setTransFreq(val);
          if (mListener != null)
            mListener.OnLnbLofChanged(mLnbLof);
        }
        catch (NumberFormatException ignored)
        {
        }
      }
    });
    // The horizontal transition field writes the H side's transition frequency.
    mTransitionHorizontalEditText.setFilters(new InputFilter[] { inputFilter });
    mTransitionHorizontalEditText.setOnFocusChangeListener(onFocusChangeListener);
    mTransitionHorizontalEditText.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {

      }

      @Override
      public void afterTextChanged(Editable s)
      {
        String valString = s.toString();
        try
        {
          int val = valString.isEmpty() ? 0 : Integer.parseInt(valString);
          if (!validateControlStateChanged(mTransitionHorizontalEditText, val))
            return;

          mLnbLof.getLo().getH().setTransFreq(val);
          if (mListener != null)
            mListener.OnLnbLofChanged(mLnbLof);
        }
        catch (NumberFormatException ignored)
        {
        }
      }
    });
  }

  /**
   * Modes whose value is not below DUAL's leave both the spinner and the visibility untouched.
   * Visibility is applied directly because selecting the index already recorded produces no
   * change, so the callback would not set it.
   */
  private void setMode()
  {
    if (mLnbLof.getMode().getValue() < LnbSettings.LnbLOF.LofMode.DUAL.getValue())
    {
      mModeSpinner.setSelection(mLnbLof.getMode().getValue());
      setModeVisibility(mLnbLof.getMode());
    }
  }

  /**
   * UNIVERSAL, THREE_LO and CASS hide every group. SINGLE shows the primary row with the preset
   * spinner in place of the low horizontal field. PROGRAMMABLE shows all rows with the field in
   * place of the spinner. Any other mode changes nothing.
   */
  private void setModeVisibility(LnbSettings.LnbLOF.LofMode mode)
  {
    if (mode == LnbSettings.LnbLOF.LofMode.UNIVERSAL)
    {
      mPriLayout.setVisibility(GONE);
      mSecLayout.setVisibility(GONE);
      mSecLayoutVertical.setVisibility(GONE);
      mPriLayoutVertical.setVisibility(GONE);
      mBandLayoutVertical.setVisibility(GONE);
      mBandLayoutHorizontal.setVisibility(GONE);
      mPriTitle.setVisibility(GONE);
      mPriTitleLayout.setVisibility(GONE);
    }
    else if (mode == LnbSettings.LnbLOF.LofMode.SINGLE)
    {
      mPriLayout.setVisibility(VISIBLE);
      mSecLayout.setVisibility(GONE);
      mSingleSpinner.setVisibility(VISIBLE);
      mLowHorizontalEdit.setVisibility(GONE);
      mSecLayoutVertical.setVisibility(GONE);
      mPriLayoutVertical.setVisibility(GONE);
      mBandLayoutVertical.setVisibility(GONE);
      mBandLayoutHorizontal.setVisibility(GONE);
      mPriTitleLayout.setVisibility(GONE);
    }
    else if (mode == LnbSettings.LnbLOF.LofMode.THREE_LO)
    {
      mPriLayout.setVisibility(GONE);
      mSecLayout.setVisibility(GONE);
      mSecLayoutVertical.setVisibility(GONE);
      mPriLayoutVertical.setVisibility(GONE);
      mBandLayoutVertical.setVisibility(GONE);
      mBandLayoutHorizontal.setVisibility(GONE);
      mPriTitle.setVisibility(GONE);
      mPriTitleLayout.setVisibility(GONE);
    }
    else if (mode == LnbSettings.LnbLOF.LofMode.CASS)
    {
      mPriLayout.setVisibility(GONE);
      mSecLayout.setVisibility(GONE);
      mPriTitleLayout.setVisibility(GONE);
      mSecLayoutVertical.setVisibility(GONE);
      mPriLayoutVertical.setVisibility(GONE);
      mBandLayoutVertical.setVisibility(GONE);
      mBandLayoutHorizontal.setVisibility(GONE);
      mPriTitle.setVisibility(GONE);
    }
    else if (mode == LnbSettings.LnbLOF.LofMode.PROGRAMMABLE)
    {
      mPriLayout.setVisibility(VISIBLE);
      mSecLayout.setVisibility(VISIBLE);
      mSingleSpinner.setVisibility(GONE);
      mLowHorizontalEdit.setVisibility(VISIBLE);
      mSecLayoutVertical.setVisibility(VISIBLE);
      mPriLayoutVertical.setVisibility(VISIBLE);
      mBandLayoutVertical.setVisibility(VISIBLE);
      mBandLayoutHorizontal.setVisibility(VISIBLE);
      mPriTitle.setVisibility(VISIBLE);
      mPriTitleLayout.setVisibility(VISIBLE);
    }
  }

  /**
   * Acts only for SINGLE and PROGRAMMABLE; other modes leave the widgets as they are.
   */
  public void updateLofs()
  {
      switch (mLnbLof.getMode())
      {
          case SINGLE:
          {
              updateLofs(mLnbLof.getSingleLof());
              break;
          }
          case PROGRAMMABLE:
          {
              updateLofs(mLnbLof.getLo().getH().getLof1(), mLnbLof.getLo().getV().getLof1(),
                      mLnbLof.getLo().getH().getLof2(), mLnbLof.getLo().getV().getLof2(),
                      mLnbLof.getLo().getH().getTransFreq(), mLnbLof.getLo().getV().getTransFreq());
              break;
          }
      }
  }

  /**
   * Uses a linear search over the presets. With 10600 stored at position 3, the spinner moves to
   * position 3. A value of 0, or one not in the array, leaves the selection alone, and with
   * duplicates the last match wins.
   */
  private void updateLofs(int lof)
  {
    for (int i = 0; i < lofArray.length; ++i)
    {
      if (lof != 0 && lofArray[i] == lof)
      {
        mSingleSpinner.setSelection(i);
      }
    }
  }

  /**
   * A value of -1 leaves that field as it is. setText passes the whole text through the input
   * filter, so "70000" is rejected and the field becomes empty. Its watcher then reads 0 and
   * stores it.
   */
  private void updateLofs(int horiz_lof_low,
                          int vert_lof_low,
                          int horiz_lof_high,
                          int vert_lof_high,
                          int horiz_trans,
                          int vert_trans)
  {
    if (horiz_lof_low != -1)
      mLowHorizontalEdit.setText(String.valueOf(horiz_lof_low));
    if (horiz_lof_high != -1)
      mHighHorizontalEdit.setText(String.valueOf(horiz_lof_high));
    if (vert_lof_low != -1)
      mLowVerticalEdit.setText(String.valueOf(vert_lof_low));
    if (vert_lof_high != -1)
      mHighVerticalEdit.setText(String.valueOf(vert_lof_high));
    if (horiz_trans != -1)
      mTransitionHorizontalEditText.setText(String.valueOf(horiz_trans));
    if (vert_trans != -1)
      mTransitionVerticalEditText.setText(String.valueOf(vert_trans));
  }

  //This method checks for changes in layout controls and returns true if anything changed, otherwise false.
  private boolean validateControlStateChanged(View view, int value)
  {
    if (value != controlState.get(view.getId()))
    {
      controlState.put(view.getId(), value);
      return true;
    }
    return false;
  }
}
