/*
 * Makes a button that can be styled green or by a second colour style through a wrapped theme.
 * Only the colour constructor also gives it a minimum height and equal-weight layout parameters.
 */
package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import tv.lanvalix.unicableclient.R;

public class MeasureButton extends AppCompatButton
{
  public static final int COLOR_GREEN = 0;
  public static final int COLOR_RED = 1;

  private int mColor = COLOR_GREEN;

  public MeasureButton(Context context)
  {
    super(context);
  }

  public MeasureButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public MeasureButton(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  public MeasureButton(Context context, int color)
  {
    // Any value other than COLOR_GREEN selects the second style.
    super(new ContextThemeWrapper(context,
            color == COLOR_GREEN ? R.style.SatPalTheme_Button_Colored_Green_DarkOverlay :
                    R.style.SatPalTheme_Button_Colored_DarkOverlay));
    mColor = color;
    init();
  }

  private void init()
  {
    int minHeightDip = 36;  // minim inaltime comanda
    // Converts 36 dp to pixels for the current screen density.
    setMinHeight((int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, minHeightDip,
            getResources().getDisplayMetrics()));
    // Zero width with weight 1 lets sibling buttons with the same weight split a horizontal
    // LinearLayout evenly.
    setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
  }
}
