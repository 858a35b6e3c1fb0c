/*
 * Resolves data-binding classes for this module's two layouts. A layout resource id is first
 * turned into a local constant through INTERNAL_LAYOUT_ID_LOOKUP, then the view's tag is checked
 * against the expected layout tag before the matching binding class is created. getLayoutId goes
 * the other way, from tag to resource id, and convertBrIdToString maps variable ids to their
 * names. collectDependencies adds the base-adapters mapper so bindings from that library are
 * resolved as well.
 */
package tv.lanvalix.unicableclient;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.lanvalix.unicableclient.databinding.FragmentInstallationPageMcMudSudDetailsBindingImpl;
import tv.lanvalix.unicableclient.databinding.QualityBootstrapGroupBindingBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_FRAGMENTINSTALLATIONPAGEMCMUDSUDDETAILS = 1;

  private static final int LAYOUT_QUALITYBOOTSTRAPGROUPBINDING = 2;

  /**
   * Keys are R.layout ids and values are the local constants; SparseIntArray.get returns 0 for an
   * absent key, which is why the constants start at 1.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_installation_page_mc_mud_sud_details, LAYOUT_FRAGMENTINSTALLATIONPAGEMCMUDSUDDETAILS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.quality_bootstrap_group_binding, LAYOUT_QUALITYBOOTSTRAPGROUPBINDING);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // A result of 0 means the layout is not handled here, so the method falls through to return
    // null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Example: for R.layout.quality_bootstrap_group_binding the lookup gives 2, and the view's
      // tag must equal "layout/quality_bootstrap_group_binding_0"; any other tag throws instead of
      // returning null.
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTINSTALLATIONPAGEMCMUDSUDDETAILS: {
          if ("layout/fragment_installation_page_mc_mud_sud_details_0".equals(tag)) {
            return new FragmentInstallationPageMcMudSudDetailsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_installation_page_mc_mud_sud_details is invalid. Received: " + tag);
        }
        case  LAYOUT_QUALITYBOOTSTRAPGROUPBINDING: {
          if ("layout/quality_bootstrap_group_binding_0".equals(tag)) {
            return new QualityBootstrapGroupBindingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for quality_bootstrap_group_binding is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before views[0] is read.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // An unknown tag maps to 0, the same value returned for a null tag.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for an id with no entry in InnerBrLookup.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * Holds the same id-to-name pairs as BR, built once when this nested class is first used.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(5);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "qualityModel");
      sKeys.put(2, "valid");
      sKeys.put(3, "value");
      sKeys.put(4, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/fragment_installation_page_mc_mud_sud_details_0", R.layout.fragment_installation_page_mc_mud_sud_details);
      sKeys.put("layout/quality_bootstrap_group_binding_0", R.layout.quality_bootstrap_group_binding);
    }
  }
}
