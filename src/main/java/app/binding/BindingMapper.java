/*
 * Maps layout resource ids to the data binding class for five layouts, so the data binding library
 * can build a binding from an inflated view. getDataBinder turns the resource id into a local
 * number from 1 to 5 through layoutIds. It then checks the view's tag against the expected
 * "layout/<name>_0" string and constructs the matching binding. getLayoutId runs the other way,
 * from tag back to resource id, through LayoutTagMap. collectDependencies adds the base adapters
 * mapper so that its bindings are looked up as well.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.databinding.FragmentLogBinding;
import app.databinding.LoginFragmentBinding;
import app.databinding.CloudFragmentBinding;
import app.databinding.CourseFragmentBinding;
import app.databinding.CourseItemBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BindingMapper extends DataBinderMapper {

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> localBindables = new ArrayList<DataBinderMapper>(1);
    localBindables.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return localBindables;
  }

  /**
   * Local numbers start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 means
   * this mapper does not handle the layout.
   */
  public static final SparseIntArray layoutIds = new SparseIntArray(5);

  static {
    layoutIds.put(cn.chengzhi.chaoxinh.R.layout.cloud_fragment, 1);
    layoutIds.put(cn.chengzhi.chaoxinh.R.layout.course_fragment, 2);
    layoutIds.put(cn.chengzhi.chaoxinh.R.layout.course_item, 3);
    layoutIds.put(cn.chengzhi.chaoxinh.R.layout.fragment_log, 4);
    layoutIds.put(cn.chengzhi.chaoxinh.R.layout.login_fragment, 5);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A handled layout's root view must carry a tag; without one the call fails at once instead
      // of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case needs the exact tag, for example "layout/cloud_fragment_0" for case 1; any other
      // tag on a handled layout throws IllegalArgumentException.
      switch(localizedLayoutId) {
        case  1: {
          if ("layout/cloud_fragment_0".equals(tag)) {
            return new CloudFragmentBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for cloud_fragment is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/course_fragment_0".equals(tag)) {
            return new CourseFragmentBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for course_fragment is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/course_item_0".equals(tag)) {
            return new CourseItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for course_item is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/fragment_log_0".equals(tag)) {
            return new FragmentLogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_log is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/login_fragment_0".equals(tag)) {
            return new LoginFragmentBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for login_fragment is invalid. Received: " + tag);
        }
      }
    }
    // Resource ids missing from layoutIds yield null, meaning this mapper has no binding for them.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array gives null. For a handled layout only the first view's tag is checked,
    // and every path of this method returns null.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // The hand-written bindings set their variables directly and use no BR ids.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null or unknown tag gives 0, the value that stands for no layout; for example
    // "layout/course_item_0" gives R.layout.course_item.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = LayoutTagMap.layoutIdsByTag.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  public static class LayoutTagMap {
    /**
     * Holds the same five layouts as layoutIds but keyed by tag, so a layout added to one table
     * must be added to the other as well.
     */
    public static final HashMap<String, Integer> layoutIdsByTag = new HashMap<String, Integer>(5);

    static {
      layoutIdsByTag.put("layout/cloud_fragment_0", cn.chengzhi.chaoxinh.R.layout.cloud_fragment);
      layoutIdsByTag.put("layout/course_fragment_0", cn.chengzhi.chaoxinh.R.layout.course_fragment);
      layoutIdsByTag.put("layout/course_item_0", cn.chengzhi.chaoxinh.R.layout.course_item);
      layoutIdsByTag.put("layout/fragment_log_0", cn.chengzhi.chaoxinh.R.layout.fragment_log);
      layoutIdsByTag.put("layout/login_fragment_0", cn.chengzhi.chaoxinh.R.layout.login_fragment);
    }
  }
}
