/*
 * Single-method callback that asks its implementer to switch fullscreen state.
 */
package tv.lanvalix.unicableclient.helper;

public interface ToggleFullscreenEventListener
{
    void toggleFullscreen();
}
