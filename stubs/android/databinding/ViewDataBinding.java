// Stand-in: part of the data binding runtime (com.android.databinding:library), which no registry
// serves.
package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * The base of the generated binding classes. It finds a layout's views by tag and id, runs the
 * bindings on the main thread after a change, and observes the Observable variables a binding
 * registers, so that a property change reaches its views.
 */
public abstract class ViewDataBinding implements Observable {
    /** None of the app's layouts includes another, so it carries nothing. */
    public static class IncludedLayouts {
    }

    /** Makes the listener for a binding's local field. */
    public interface CreateWeakListener {
        WeakListener create(ViewDataBinding binding, int localFieldId);
    }

    public static final CreateWeakListener CREATE_PROPERTY_LISTENER = new CreateWeakListener() {
        @Override
        public WeakListener create(ViewDataBinding binding, int localFieldId) {
            return new WeakListener(binding, localFieldId);
        }
    };

    /**
     * Observes the Observable in one local field for its binding, without keeping the binding
     * alive.
     */
    public static class WeakListener extends Observable.OnPropertyChangedCallback {
        private final WeakReference<ViewDataBinding> binding;
        private final int localFieldId;
        private Observable target;

        WeakListener(ViewDataBinding binding, int localFieldId) {
            this.binding = new WeakReference<>(binding);
            this.localFieldId = localFieldId;
        }

        public Observable getTarget() {
            return target;
        }

        void setTarget(Observable target) {
            unregister();
            this.target = target;
            if (target != null) {
                target.addOnPropertyChangedCallback(this);
            }
        }

        boolean unregister() {
            boolean registered = target != null;
            if (registered) {
                target.removeOnPropertyChangedCallback(this);
                target = null;
            }
            return registered;
        }

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            ViewDataBinding owner = binding.get();
            if (owner == null) {
                unregister();
            } else if (sender == target && owner.onFieldChange(localFieldId, propertyId)) {
                owner.requestRebind();
            }
        }
    }

    protected final WeakListener[] mLocalFieldObservers;
    private final View root;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PropertyChangeRegistry callbacks = new PropertyChangeRegistry();
    private boolean pendingRebind;
    private final Runnable rebind = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                pendingRebind = false;
            }
            executePendingBindings();
        }
    };

    /** The component is unused: no layout of the app uses binding adapters. */
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        this.root = root;
        this.mLocalFieldObservers = new WeakListener[localFieldCount];
    }

    public View getRoot() {
        return root;
    }

    /** Marks every binding dirty and asks for a rebind. */
    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    /** False when the binding has no variable with that id. */
    public abstract boolean setVariable(int variableId, Object variable);

    /** Whether a change of the observed local field needs a rebind. */
    protected abstract boolean onFieldChange(int localFieldId, int propertyId);

    /** Writes the dirty bindings into the views. */
    protected abstract void executeBindings();

    /** Runs the pending bindings now. */
    public void executePendingBindings() {
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    /** Runs the pending bindings of a layout inflated from a stub. */
    protected static void executeBindingsOn(ViewDataBinding other) {
        other.executePendingBindings();
    }

    /** Runs the pending bindings on the main thread, once however often asked. */
    protected void requestRebind() {
        synchronized (this) {
            if (pendingRebind) {
                return;
            }
            pendingRebind = true;
        }
        handler.post(rebind);
    }

    /** The root view carries its binding from now on. */
    protected void setRootTag(View view) {
        view.setTag(this);
    }

    /** Tells the callbacks observing this binding. */
    protected void notifyPropertyChanged(int fieldId) {
        callbacks.notifyChange(this, fieldId);
    }

    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        callbacks.remove(callback);
    }

    /** Stops observing the local field. */
    protected boolean unregisterFrom(int localFieldId) {
        WeakListener listener = mLocalFieldObservers[localFieldId];
        return listener != null && listener.unregister();
    }

    /** Observes the observable in the local field. */
    protected void registerTo(int localFieldId, Observable observable, CreateWeakListener listenerCreator) {
        if (mLocalFieldObservers[localFieldId] == null) {
            mLocalFieldObservers[localFieldId] = listenerCreator.create(this, localFieldId);
        }
        mLocalFieldObservers[localFieldId].setTarget(observable);
    }

    /**
     * The views of a bound layout, at the index each one's tag gives ("layout/..._N" on the root,
     * "binding_N" below it) or else the index viewsWithIds gives its id.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        Object tag = view.getTag();
        int index = -1;
        if (isRoot && tag instanceof String && ((String) tag).startsWith("layout")) {
            String layoutTag = (String) tag;
            index = Integer.parseInt(layoutTag.substring(layoutTag.lastIndexOf('_') + 1));
        } else if (tag instanceof String && ((String) tag).startsWith("binding_")) {
            index = Integer.parseInt(((String) tag).substring("binding_".length()));
        } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }
}
