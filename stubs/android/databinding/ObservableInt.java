// Stand-in: part of the data binding runtime (com.android.databinding:library), which no registry
// serves.
package android.databinding;

/**
 * An int that a binding reads. Only the members the app calls.
 */
public class ObservableInt {
    private final int value;

    public ObservableInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
