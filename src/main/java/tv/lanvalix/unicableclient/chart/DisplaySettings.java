/*
 * Serializable holder for chart display options. It ties optional checkboxes to its flags and
 * applies fill, circles, values and line width to a LineDataSet. The marker-view and grid-line
 * flags are not applied there; callers read them through the getters.
 */
package tv.lanvalix.unicableclient.chart;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.github.mikephil.charting.data.LineDataSet;

import java.io.Serializable;

public class DisplaySettings implements Serializable
{
	public boolean drawFilled   = false;
	public boolean drawCircles  = false;
	public boolean drawValues   = false;
	public boolean drawMarkerView = false;
	public boolean showGridLines  = false;

	/**
	 * Has no checkbox and is applied as set.
	 */
	public float   lineWidth    = 2.0f;

	public DisplaySettings() { }

	public void setChartCallbacks(
		CheckBox drawFilledCB, CheckBox drawCirclesCB,
		CheckBox drawValuesCB, CheckBox drawMarkerViewCB,
		CheckBox drawGridLinesCB )
	{
		if ( drawFilledCB != null ) {

			// Checked before the listener is attached, so the initial sync does not run the
			// listener; every block below follows the same order, and a null checkbox is simply
			// skipped.
			drawFilledCB.setChecked( drawFilled );
			drawFilledCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {

					// Each listener writes back only its own flag, so changes take effect on the
					// next setOptions call or getter read.
					drawFilled = isChecked;
				}
			});
		}

		if ( drawCirclesCB != null ) {

			drawCirclesCB.setChecked( drawCircles );
			drawCirclesCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {

					drawCircles = isChecked;
				}
			});
		}

		if ( drawValuesCB != null ) {

			drawValuesCB.setChecked( drawValues );
			drawValuesCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {

					drawValues = isChecked;
				}
			});
		}

		if ( drawMarkerViewCB != null ) {

			drawMarkerViewCB.setChecked( drawMarkerView );
			drawMarkerViewCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {

					drawMarkerView = isChecked;
				}
			});
		}

		if ( drawGridLinesCB != null ) {

			drawGridLinesCB.setChecked( showGridLines );
			drawGridLinesCB.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {

					showGridLines = isChecked;
				}
			});
		}
	}

	public void setOptions( LineDataSet set, boolean forceFilled )
	{
		// forceFilled always turns fill on, whatever drawFilled says; with forceFilled false the
		// stored flag decides.
		if (forceFilled) {
			set.setDrawFilled( true );
		} else {
			set.setDrawFilled( drawFilled );
		}

		set.setDrawCircles( drawCircles );
		set.setDrawValues( drawValues );
		set.setLineWidth( lineWidth );
	}

	public boolean showMarkerView() {
		return drawMarkerView;
	}

	public boolean showGridLines() {
		return showGridLines;
	}
}
