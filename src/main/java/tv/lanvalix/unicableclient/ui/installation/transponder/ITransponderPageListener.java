/*
 * Callback for a transponder page being selected, with whether it has measures, or unselected.
 */
package tv.lanvalix.unicableclient.ui.installation.transponder;

public interface ITransponderPageListener {
    void onPageSelected(boolean hasMeasures);
    void onPageUnselected();
}
