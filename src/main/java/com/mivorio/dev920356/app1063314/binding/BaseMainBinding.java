/*
 * Declares the ten view references shared by MainBinding and ActivityMainBinding, which build them
 * from identical slot mappings; this constructor assigns each one once. Subclasses work with the
 * stubs through the two ViewStubProxy fields, whose bound layouts they run in executeBindings.
 */
package com.mivorio.dev920356.app1063314.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.Space;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Ten views, two of them stubs wrapped in ViewStubProxy. The 0 passed to super matches MainBinding, whose
 * field change handler always returns false.
 */
public abstract class BaseMainBinding extends ViewDataBinding {
    
    public final ImageView backgroundImage;
    public final FrameLayout appBarFrame;
    public final Space bannerDividerSpace;
    public final View bannerScrimView;
    public final View bannerScrimStartView;
    public final LinearLayout contentAdLayout;
    public final android.support.v4.widget.DrawerLayout drawerLayout;
    public final CoordinatorLayout coordinatorLayout;
    /**
     * Proxy around the ViewStub found under id app_bar; its getBinding() may be null, which both
     * subclasses check before using it.
     */
    public final ViewStubProxy bannerStub;
    /**
     * Wraps the ViewStub found under id music_controls.
     */
    public final ViewStubProxy contentAdStub;
    /**
     * Parameter order differs from field order: the two stubs come first and last, and subclasses
     * must pass the slots in exactly this order.
     */
    protected BaseMainBinding(DataBindingComponent bindingComponent, View root, 
        ViewStubProxy bannerStub, ImageView backgroundImage, FrameLayout appBarFrame
        , View bannerScrimStartView, View bannerScrimView, Space bannerDividerSpace
        , LinearLayout contentAdLayout, android.support.v4.widget.DrawerLayout drawerLayout, CoordinatorLayout coordinatorLayout
        , ViewStubProxy contentAdStub
    ) {
        super(bindingComponent, root, 0);
        this.bannerStub = bannerStub;
        this.backgroundImage = backgroundImage;
        this.appBarFrame = appBarFrame;
        this.bannerScrimStartView = bannerScrimStartView;
        this.bannerScrimView = bannerScrimView;
        this.bannerDividerSpace = bannerDividerSpace;
        this.contentAdLayout = contentAdLayout;
        this.drawerLayout = drawerLayout;
        this.coordinatorLayout = coordinatorLayout;
        this.contentAdStub = contentAdStub;
    }
}
