// Stand-in: part of the data binding runtime (com.android.databinding:library), which no registry
// serves.
package android.databinding;

/**
 * A bindable variable type of ContentBinding; nothing reads or writes its value.
 */
public class ObservableBoolean {
}
