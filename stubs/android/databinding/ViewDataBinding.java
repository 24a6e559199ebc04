// Stand-in: part of the data binding runtime (com.android.databinding:library), which no registry
// serves. The binding classes call its members by obfuscated names; each is named below.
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
    /** IncludedLayouts: none of the app's layouts includes another, so it carries nothing. */
    public static class b {
    }

    /** CreateWeakListener: makes the listener for a binding's local field. */
    public interface a {
        f a(ViewDataBinding binding, int localFieldId);
    }

    public static final a CREATE_PROPERTY_LISTENER = new a() {
        @Override
        public f a(ViewDataBinding binding, int localFieldId) {
            return new f(binding, localFieldId);
        }
    };

    /**
     * WeakListener: observes the Observable in one local field (c) for its binding, without
     * keeping the binding alive.
     */
    public static class f extends Observable.OnPropertyChangedCallback {
        private final WeakReference<ViewDataBinding> binding;
        private final int localFieldId;
        public Observable c;

        f(ViewDataBinding binding, int localFieldId) {
            this.binding = new WeakReference<>(binding);
            this.localFieldId = localFieldId;
        }

        void setTarget(Observable target) {
            unregister();
            c = target;
            if (target != null) {
                target.addOnPropertyChangedCallback(this);
            }
        }

        boolean unregister() {
            boolean registered = c != null;
            if (registered) {
                c.removeOnPropertyChangedCallback(this);
                c = null;
            }
            return registered;
        }

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            ViewDataBinding owner = binding.get();
            if (owner == null) {
                unregister();
            } else if (sender == c && owner.a(localFieldId, propertyId)) {
                owner.h();
            }
        }
    }

    protected final f[] mLocalFieldObservers;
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
    protected ViewDataBinding(e bindingComponent, View root, int localFieldCount) {
        this.root = root;
        this.mLocalFieldObservers = new f[localFieldCount];
    }

    public View getRoot() {
        return root;
    }

    /** invalidateAll: marks every binding dirty and asks for a rebind. */
    public abstract void e();

    /** hasPendingBindings */
    public abstract boolean f();

    /** setVariable: false when the binding has no variable with that id. */
    public abstract boolean a(int variableId, Object variable);

    /** onFieldChange: whether a change of the observed local field needs a rebind. */
    protected abstract boolean a(int localFieldId, int propertyId);

    /** executeBindings: writes the dirty bindings into the views. */
    protected abstract void d();

    /** Runs the pending bindings now. */
    public void executePendingBindings() {
        if (f()) {
            d();
        }
    }

    /** executeBindingsOn: runs the pending bindings of a layout inflated from a stub. */
    protected static void a(ViewDataBinding other) {
        other.executePendingBindings();
    }

    /** requestRebind: runs the pending bindings on the main thread, once however often asked. */
    protected void h() {
        synchronized (this) {
            if (pendingRebind) {
                return;
            }
            pendingRebind = true;
        }
        handler.post(rebind);
    }

    /** setRootTag: the root view carries its binding from now on. */
    protected void a(View view) {
        view.setTag(this);
    }

    /** notifyPropertyChanged: tells the callbacks observing this binding. */
    protected void a(int fieldId) {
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

    /** unregisterFrom(0): stops observing local field 0. */
    protected boolean g() {
        f listener = mLocalFieldObservers[0];
        return listener != null && listener.unregister();
    }

    /** registerTo(0, observable, creator): observes the observable in local field 0. */
    protected void a(Observable observable, a creator) {
        if (mLocalFieldObservers[0] == null) {
            mLocalFieldObservers[0] = creator.a(this, 0);
        }
        mLocalFieldObservers[0].setTarget(observable);
    }

    /**
     * mapBindings: the views of a bound layout, at the index each one's tag gives ("layout/..._N"
     * on the root, "binding_N" below it) or else the index viewsWithIds gives its id.
     */
    protected static Object[] a(e bindingComponent, View root, int numBindings, b includes,
            SparseIntArray viewsWithIds) {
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
