/*
 * Holds the views and variables used by ContentBinding: setVariable fills the protected fields by
 * id, and the count of 5 passed to super sizes the local observer slots that
 * ContentBinding.onFieldChange handles as ids 0 to 4.
 */
package com.mivorio.dev920356.app1063314.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev920356.app1063314.ItemModel;
import com.mivorio.dev920356.app1063314.ItemViewModel;

public abstract class BaseContentBinding extends ViewDataBinding {
    
    protected ItemViewModel bindingViewModel;
    protected ObservableBoolean observableEnabled;
    protected ViewDataBinding childBinding;
    protected ObservableInt observableCount;
    protected ObservableInt observableIndex;
    protected String titleText;
    /**
     * Set from boxed Integer values in ContentBinding.setVariable.
     */
    protected int bindingValue;
    protected int bindingPosition;
    protected ItemModel bindingItem;
    public final LinearLayout contentLayout;
    protected BaseContentBinding(DataBindingComponent bindingComponent, View root, 
        LinearLayout contentLayout
    ) {
        super(bindingComponent, root, 5);
        this.contentLayout = contentLayout;
    }
}
