// Stand-in: part of the data binding runtime (com.android.databinding:library), which no registry
// serves.
package android.databinding;

/**
 * The binding component the binding classes and DataBinderMapper take. None of the app's layouts
 * uses binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
