// Stand-in: part of the data binding runtime (com.android.databinding:library), which no registry
// serves.
package android.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Inflates layouts and binds them through the app's DataBinderMapperImpl, then through the
 * mappers it depends on. (A real build generates the class that hands the app's mapper to the
 * runtime; this stand-in names the mapper itself.)
 */
public class DataBindingUtil {
    private static List<DataBinderMapper> mappers;

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        return bind(content.getChildAt(content.getChildCount() - 1), layoutId);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, false);
        T binding = bind(root, layoutId);
        if (attachToParent) {
            parent.addView(root);
        }
        return binding;
    }

    /** The binding of a layout's root view, or null when no mapper knows the layout. */
    @SuppressWarnings("unchecked")
    static synchronized <T extends ViewDataBinding> T bind(View root, int layoutId) {
        if (mappers == null) {
            mappers = new ArrayList<>();
            add(new com.mivorio.dev920356.app1063314.DataBinderMapperImpl());
        }
        for (DataBinderMapper mapper : mappers) {
            ViewDataBinding binding = mapper.getDataBinder(null, root, layoutId);
            if (binding != null) {
                return (T) binding;
            }
        }
        return null;
    }

    private static void add(DataBinderMapper mapper) {
        mappers.add(mapper);
        for (DataBinderMapper dependency : mapper.collectDependencies()) {
            add(dependency);
        }
    }
}
