/*
 * Binds the main screen with the same ten-slot mapping, stub wiring and dirty handling as
 * ActivityMainBinding. The constructor wraps slots 3 and 4 in ViewStubProxy objects and makes this
 * binding their container, so the bindings of layouts later inflated from them run through this
 * one. With no variables or observed fields, each pass clears mDirtyFlags and runs the stub
 * bindings.
 */
package com.mivorio.dev920356.app1063314.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivorio.dev920356.app1063314.R;

public final class MainBinding extends BaseMainBinding {
        
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;        
        sViewsWithIds = new SparseIntArray();
        // These ids map to slots 2 to 9; slots 0 and 1, drawerLayout and coordinatorLayout, are
        // found by view tags instead.
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }
    // bit set of bindings that still have to be executed
    private long mDirtyFlags = -1L;
    // we use a custom constructor to initialize fields.
    public MainBinding(DataBindingComponent bindingComponent, View root) {
        // The 10 must cover every slot index used below, up to 9.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private MainBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow BaseMainBinding's parameter order; for example, slot 8 (id
        // bannerAdStaticContainer) lands in appBarFrame and slot 5 (id bannerScrimStart) lands in
        // bannerDividerSpace.
        super(bindingComponent, root, new ViewStubProxy((ViewStub) bindings[3]), (ImageView) bindings[2]
            , (FrameLayout) bindings[8], (View) bindings[7]
            , (View) bindings[6], (Space) bindings[5]
            , (LinearLayout) bindings[9], (android.support.v4.widget.DrawerLayout) bindings[0]
            , (CoordinatorLayout) bindings[1], new ViewStubProxy((ViewStub) bindings[4])
            );
        
        
        // the stubs report to this binding once inflated
        this.bannerStub.setContainingBinding(this);
        // Clears the layout tags that these two views carried for mapBindings.
        drawerLayout.setTag(null);
        coordinatorLayout.setTag(null);
        this.contentAdStub.setContainingBinding(this);
        setRootTag(root);
        // Sets the single bit 0x1 and requests the first pass.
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
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }
    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // Any id is accepted and ignored.
        return true;
    }
    
    @Override
    public final boolean onFieldChange(int localFieldId, int state) {
        // Nothing is observed, so no change marks the binding dirty.
        return false;
    }

    
    @Override
    public final void executeBindings() {
        synchronized (this) {
            // Cleared under the lock, then stubs with no binding yet are skipped.
            mDirtyFlags = 0L;
        }
        // run the bindings of the layouts inflated from the stubs
        if (bannerStub.getBinding() != null) {
            executeBindingsOn(bannerStub.getBinding());
        }
        if (contentAdStub.getBinding() != null) {
            executeBindingsOn(contentAdStub.getBinding());
        }
    }

}
