// Stand-in: part of the data binding runtime (com.android.databinding:library), which no registry
// serves.
package android.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Makes the binding for a layout's views; null when the layout is not one of this mapper's.
 */
public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId);

    /** The mappers of the libraries this one's layouts come with; asked after this one. */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
