// Stand-in: part of the data binding runtime (com.android.databinding:library), which no registry
// serves.
package android.databinding;

/**
 * The binding component under the name DataBinderMapper uses; the binding classes take it as e.
 */
public interface DataBindingComponent extends e {
}
