package tv.lanvalix.unicableclient;

import java.util.Date;

import tv.lanvalix.unicableclient.oem.OemDefs;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "tv.lanvalix.unicableclient";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "lanvalix";

  public static final int VERSION_CODE = 295;

  public static final String VERSION_NAME = "1.12.52";

  public static final Date BUILD_TIME = new Date(1680621404289L);

  public static final OemDefs OEM_BUILD = OemDefs.OEM_DEFAULT;
}
