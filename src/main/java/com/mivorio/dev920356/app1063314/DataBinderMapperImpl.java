/*
 * Gives the data-binding runtime the binding class for each of four app layouts, keyed by layout
 * resource ID. A static table maps each layout ID to a small index from 1 to 4, and a switch on
 * that index builds the matching binding, but only if the root view's tag equals the exact string
 * expected for that layout. Layouts not in the table yield null, so the runtime can try the
 * mappers from collectDependencies.
 */
package com.mivorio.dev920356.app1063314;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.mivorio.dev920356.app1063314.binding.ActivityMainBinding;
import com.mivorio.dev920356.app1063314.binding.ContentBinding;
import com.mivorio.dev920356.app1063314.binding.ItemBinding;
import com.mivorio.dev920356.app1063314.binding.MainBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Layout resource ID to internal index; 0 is left free to mean "not mapped".
   */
  private static final SparseIntArray LAYOUT_IDS = new SparseIntArray(4);

  static {
    LAYOUT_IDS.put(R.layout.audio_main, 1);
    LAYOUT_IDS.put(R.layout.data_dummy, 2);
    LAYOUT_IDS.put(R.layout.list_4x3_title_01, 3);
    LAYOUT_IDS.put(R.layout.material_dashboard_vertical_main, 4);
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // SparseIntArray.get returns 0 for a missing key, so the check below sends layouts from
    // elsewhere straight to the null return.
    int localizedLayoutId = LAYOUT_IDS.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A view without a tag is an error here, not a miss; a tag that differs from the expected
      // one throws IllegalArgumentException in its case below.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          if ("layout/audio_main_0".equals(tag)) {
            return new ActivityMainBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for audio_main is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/data_dummy_0".equals(tag)) {
            return new ContentBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for data_dummy is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/list_4x3_title_01_0".equals(tag)) {
            return new ItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for list_4x3_title_01 is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/material_dashboard_vertical_main_0".equals(tag)) {
            return new MainBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for material_dashboard_vertical_main is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = LAYOUT_IDS.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public final List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Adds the library's own mapper so layouts it knows can also be resolved.
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
