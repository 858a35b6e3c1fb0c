/*
 * Callbacks an IQ samples page receives when it is shown or hidden.
 */
package tv.lanvalix.unicableclient.ui.installation.transponder.iq;

public interface IIqSamplesPageListener {
    void onPageSelected();

    void onPageUnselected();
}
