/*
 * Lists the OEM variants the client distinguishes, plus a default.
 */
package tv.lanvalix.unicableclient.oem;

public enum OemDefs {
    OEM_DEFAULT,
    OEM_MULTICHOICE,
    OEM_POLSAT,
    OEM_SBB,
}
