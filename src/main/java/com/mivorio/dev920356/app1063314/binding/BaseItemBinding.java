/*
 * Holds the four row views and the variables that ItemBinding.setVariable assigns; its click
 * handlers and binding pass read itemViewModel and itemModel.
 */
package com.mivorio.dev920356.app1063314.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev920356.app1063314.ItemModel;
import com.mivorio.dev920356.app1063314.ItemViewModel;

public abstract class BaseItemBinding extends ViewDataBinding {
    
    protected ItemViewModel itemViewModel;
    protected BaseItemBinding itemParent;
    protected int itemPosition;
    protected ItemModel itemModel;
    /**
     * Filled from the slot found by id, while the other three views come from layout tags.
     */
    public final Guideline guideline;
    public final ImageView icon;
    public final ConstraintLayout itemContainer;
    public final TextView itemTitle;
    protected BaseItemBinding(DataBindingComponent bindingComponent, View root, 
        Guideline guideline, ImageView icon, ConstraintLayout itemContainer
        , TextView itemTitle
    ) {
        // Two local observer slots: ItemBinding observes the view model in slot 0 and handles
        // changes for slots 0 and 1.
        super(bindingComponent, root, 2);
        this.guideline = guideline;
        this.icon = icon;
        this.itemContainer = itemContainer;
        this.itemTitle = itemTitle;
    }
}
