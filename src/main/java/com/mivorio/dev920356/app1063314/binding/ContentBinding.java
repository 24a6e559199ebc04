/*
 * Binds the content layout, whose root LinearLayout is its only view. setVariable stores each
 * known variable in a BaseContentBinding field without marking anything dirty. onFieldChange turns
 * a full change of local field 0 to 4 into one dirty bit each, and executeBindings only clears the
 * bits, so no view is updated from the stored values. Dirty state lives in mDirtyFlags and is
 * changed only while holding the lock on this.
 */
package com.mivorio.dev920356.app1063314.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev920356.app1063314.BR;
import com.mivorio.dev920356.app1063314.ItemModel;
import com.mivorio.dev920356.app1063314.ItemViewModel;

public final class ContentBinding extends BaseContentBinding {
        
    // bit set of bindings that still have to be executed
    private long mDirtyFlags = -1L;
    // we use a custom constructor to initialize fields.
    public ContentBinding(DataBindingComponent bindingComponent, View root) {
        // With one slot and a null id map, mapBindings returns only the tagged root, at slot 0.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private ContentBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, (LinearLayout) bindings[0]
            );
        contentLayout.setTag(null);
        setRootTag(root);
        // Sets bit 0x200, which lies outside the five field bits 0x1 to 0x10, so the binding
        // reports pending work until its first pass.
        invalidateAll();
    }
    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }
    @Override
    public final void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x200L;
        }
        requestRebind();
    }
    @Override
    public final boolean setVariable(int variableId, Object variable) {
    	boolean variableSet = true;
        // Ids are tried in order and the first match wins; an unmatched id leaves every field
        // untouched and returns false, and a value of the wrong type throws ClassCastException.
        if (BR.viewModel == variableId) {
            
            // Assigned as is, with no observer registered for it, unlike ItemBinding.
            this.bindingViewModel = (ItemViewModel) variable;
        }
        else if (32 == variableId) {
            
            this.observableEnabled = (ObservableBoolean) variable;
        }
        else if (35 == variableId) {
            
            this.childBinding = (ViewDataBinding) variable;
        }
        else if (38 == variableId) {
            
            this.observableIndex = (ObservableInt) variable;
        }
        else if (4 == variableId) {
            
            this.observableCount = (ObservableInt) variable;
        }
        else if (11 == variableId) {
            
            this.titleText = (String) variable;
        }
        else if (52 == variableId) {
            
            // Unboxing a null Integer here, or for id 14, throws NullPointerException.
            this.bindingValue = (Integer) variable;
        }
        else if (14 == variableId) {
            
            this.bindingPosition = (Integer) variable;
        }
        else if (BR.item == variableId) {
            
            this.bindingItem = (ItemModel) variable;
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }
    
    @Override
    public final boolean onFieldChange(int localFieldId, int state) {
        // Field ids outside 0 to 4 return false, telling the caller that nothing changed.
        switch (localFieldId) {
            case 0 :
                return onBoundFieldZeroChanged(state);
            case 1 :
                return onBoundFieldOneChanged(state);
            case 2 :
                return onBoundFieldTwoChanged(state);
            case 3 :
                return onBoundFieldThreeChanged(state);
            case 4 :
                return onBoundFieldFourChanged(state);
        }
        return false;
    }
    /**
     * Each of these handlers sets bit 1 shifted left by its field id, and only for state 0 (all
     * properties); any single-property change returns false. For example, field 3 with state 0
     * sets 0x8.
     */
    private boolean onBoundFieldZeroChanged(int state) {
        switch (state) {
            case 0 :
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
        }
        return false;
    }
    private boolean onBoundFieldOneChanged(int state) {
        switch (state) {
            case 0 :
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
        }
        return false;
    }
    private boolean onBoundFieldTwoChanged(int state) {
        switch (state) {
            case 0 :
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
        }
        return false;
    }
    private boolean onBoundFieldThreeChanged(int state) {
        switch (state) {
            case 0 :
                synchronized(this) {
                        mDirtyFlags |= 0x8L;
                }
                return true;
        }
        return false;
    }
    private boolean onBoundFieldFourChanged(int state) {
        switch (state) {
            case 0 :
                synchronized(this) {
                        mDirtyFlags |= 0x10L;
                }
                return true;
        }
        return false;
    }

    @Override
    public final void executeBindings() {
        // Nothing reads the stored variables here; the pass only clears pending work, so
        // hasPendingBindings turns false.
        synchronized (this) {
            mDirtyFlags = 0L;
        }
    }
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;        
        sViewsWithIds = null;
    }
}
