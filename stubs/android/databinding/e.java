// Stand-in: part of the data binding runtime (com.android.databinding:library), which no registry
// serves. The binding classes name the binding component by this obfuscated name.
package android.databinding;

/**
 * The binding component the binding classes take. None of the app's layouts uses binding
 * adapters, so it has no members.
 */
public interface e {
}
