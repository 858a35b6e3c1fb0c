package tv.lanvalix.unicableclient;

/**
 * Binding ids must stay equal to the keys in DataBinderMapperImpl.InnerBrLookup, where 0 stands
 * for all properties.
 */
public class BR {
  public static final int _all = 0;

  public static final int qualityModel = 1;

  public static final int valid = 2;

  public static final int value = 3;

  public static final int viewModel = 4;
}
