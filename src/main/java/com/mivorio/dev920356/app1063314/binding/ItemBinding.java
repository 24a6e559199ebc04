/*
 * Binds a list row: the title shows the view model's text, the icon shows its icon with the view
 * model's tint, and the container forwards clicks and long clicks to listeners held by the view
 * model. setVariable and onFieldChange set bits in mDirtyFlags and request a rebind.
 * executeBindings takes and clears the bits under the lock, then updates only the views whose
 * masks they hit. The view model is observed through local field 0, so its property changes arrive
 * in onFieldChange with the property id as the state.
 */
package com.mivorio.dev920356.app1063314.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev920356.app1063314.BR;
import com.mivorio.dev920356.app1063314.ItemModel;
import com.mivorio.dev920356.app1063314.ItemViewModel;
import com.mivorio.dev920356.app1063314.R;
import com.mivorio.dev920356.app1063314.listeners.ClickDelegate;
import com.mivorio.dev920356.app1063314.listeners.LongClickDelegate;

public final class ItemBinding extends BaseItemBinding implements com.mivorio.dev920356.app1063314.listeners.ClickDelegate.ClickHandler, com.mivorio.dev920356.app1063314.listeners.LongClickDelegate.LongClickHandler {
        
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;        
        sViewsWithIds = new SparseIntArray();
        // Only the guideline is found by id, in slot 3; slots 0 to 2 come from view tags in the
        // layout.
        sViewsWithIds.put(R.id.guideline, 3);
    }
    // bit set of bindings that still have to be executed
    private long mDirtyFlags = -1L;
    /**
     * Created once in the constructor around this binding, which implements the long-click
     * handler, and attached to itemContainer on each pass that carries bit 0x40.
     */
    private final View.OnLongClickListener mLongClickListener;
    private final View.OnClickListener mClickListener;
    // we use a custom constructor to initialize fields.
    public ItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, (Guideline) bindings[3]
            , (ImageView) bindings[1], (ConstraintLayout) bindings[0]
            , (TextView) bindings[2]
            );
        icon.setTag(null);
        itemContainer.setTag(null);
        itemTitle.setTag(null);
        setRootTag(root);
        // listeners
        mLongClickListener = new LongClickDelegate(this);
        // Both listeners are assigned before invalidateAll requests the first pass, which attaches
        // them.
        mClickListener = new ClickDelegate(this);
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
            // 0x40 is part of every mask in executeBindings() (0x71, 0x61, 0x51). The next pass
            // after this reads text and icon and attaches the listeners.
            mDirtyFlags = 0x40L;
        }
        requestRebind();
    }
    @Override
    public final boolean setVariable(int variableId, Object variable) {
    	boolean variableSet = true;
        if (BR.viewModel == variableId) {
            ItemViewModel newItemViewModel = (ItemViewModel) variable;
            ViewDataBinding.CreateWeakListener listenerCreator = ViewDataBinding.CREATE_PROPERTY_LISTENER;
            // observe the new view model in local field 0
            if (newItemViewModel == null) {
                super.unregisterFrom(0);
            } else {
                ViewDataBinding.WeakListener listener = mLocalFieldObservers[0];
                if (listener != null) {
                    if (listener.getTarget() != newItemViewModel) {
                        super.unregisterFrom(0);
                        super.registerTo(0, newItemViewModel, listenerCreator);
                    }
                } else {
                    super.registerTo(0, newItemViewModel, listenerCreator);
                }
            }
            // Bit 0x1 is in all three masks of executeBindings(), so a new view model refreshes
            // both text and icon.
            this.itemViewModel = newItemViewModel;
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            // notifyPropertyChanged tells observers of this binding that the viewModel variable
            // changed, and requestRebind schedules the pass that reads the new bits.
            notifyPropertyChanged(BR.viewModel);
            super.requestRebind();
        }
        else if (35 == variableId) {
            
            // Stored without a dirty bit; executeBindings() never reads itemParent or itemPosition.
            this.itemParent = (BaseItemBinding) variable;
        }
        else if (14 == variableId) {
            
            // Unboxing throws NullPointerException if null is passed for this id.
            this.itemPosition = (Integer) variable;
        }
        else if (BR.item == variableId) {
            
            // Bit 0x8 is in none of the masks of executeBindings(), so this updates no view.
            // handleClick reads itemModel on each click.
            this.itemModel = (ItemModel) variable;
            synchronized(this) {
                mDirtyFlags |= 0x8L;
            }
            notifyPropertyChanged(BR.item);
            super.requestRebind();
        }
        else {
            // Unknown ids are rejected with false and change nothing.
            variableSet = false;
        }
            return variableSet;
    }
    
    @Override
    public final boolean onFieldChange(int localFieldId, int state) {
        switch (localFieldId) {
            case 0 :
                return onItemFieldChanged(state);
            case 1 :
                return onItemSecondFieldChanged(state);
        }
        return false;
    }
    /**
     * Handles changes on the observed view model: state 0 (all properties) marks both views
     * through 0x1, property 2 marks only the icon through 0x10, and BR.text marks only the title
     * through 0x20; any other property returns false.
     */
    private boolean onItemFieldChanged(int state) {
        switch (state) {
            case 0 :
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            case 2 :
                synchronized(this) {
                        mDirtyFlags |= 0x10L;
                }
                return true;
            case BR.text :
                synchronized(this) {
                        mDirtyFlags |= 0x20L;
                }
                return true;
        }
        return false;
    }
    private boolean onItemSecondFieldChanged(int state) {
        switch (state) {
            case 0 :
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
        }
        return false;
    }

    @Override
    public final void handleClick(android.view.View view) {
            
        // localize variables for thread safety
        // itemViewModel
        ItemViewModel itemViewModel = this.itemViewModel;
        // itemModel
        ItemModel itemModel = this.itemModel;
        if (itemViewModel != null && itemViewModel.onItemClickListener != null) {

            itemViewModel.onItemClickListener.onItemClick(view, itemModel);
        }
    }
    @Override
    public final void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and then clearing under the lock keeps any bits set while this pass runs for
            // the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // itemViewModel.icon
        ItemViewModel.Icons.Icon itemViewModelIcon = null;
        int itemViewModelIconTint = 0;
        // itemViewModel.text
        CharSequence itemViewModelText = null;
        // itemViewModel
        ItemViewModel itemViewModel = this.itemViewModel;

        // Bits: 0x1 means the view model was set or fully changed, 0x10 its property 2 changed,
        // 0x20 its text property changed, and 0x40 a full invalidation; 0x71 is the union of the
        // text mask 0x61 and the icon mask 0x51. For example, a BR.text change sets 0x20, which
        // hits 0x61 but not 0x51, so only the title is rechecked.
        if ((dirtyFlags & 0x71L) != 0) {



                if ((dirtyFlags & 0x61L) != 0 && itemViewModel != null) {
                    // read itemViewModel.text
                    itemViewModelText = itemViewModel.getText();
                }


                if ((dirtyFlags & 0x51L) != 0) {

                        // With no view model the icon stays null and the tint stays 0, so bindIcon
                        // receives null.
                        if (itemViewModel != null) {
                            if (itemViewModel.iconField != null) {
                                itemViewModel.iconField.get();
                            }
                            // read itemViewModel.icon
                            itemViewModelIcon = itemViewModel.getIcon();
                            // read itemViewModel.iconTint
                            itemViewModelIconTint = itemViewModel.iconTint;
                        }
                        if (itemViewModelIcon != null) {
                            // The tint is written into the icon object itself before the icon is
                            // bound.
                            itemViewModelIcon.tintColor = itemViewModelIconTint;
                        }
                }
        }
        // batch finished
        if ((dirtyFlags & 0x51L) != 0) {
            ItemViewModel.bindIcon(icon, itemViewModelIcon);
        }
        if ((dirtyFlags & 0x40L) != 0) {

            itemContainer.setOnClickListener(mClickListener);
            itemContainer.setOnLongClickListener(mLongClickListener);
        }
        if ((dirtyFlags & 0x61L) != 0) {

                // only touch the title when the text really changed
                CharSequence oldText = this.itemTitle.getText();
                // The title is set only when the text differs: the same reference is skipped, a
                // null new text over an empty title is skipped, and text of equal length with
                // equal chars is skipped. For example, new "Play" over old "Play" held in another
                // object compares four chars and leaves the view alone, while null over "Play"
                // passes the first test because the title is not empty, and so calls
                // setText(null).
                if (itemViewModelText != oldText && (itemViewModelText != null || oldText.length() != 0)) {
                    boolean textChanged = true;
                    if ((itemViewModelText == null) == (oldText == null)) {
                        if (itemViewModelText == null) {
                            textChanged = false;
                        } else {
                            int length = itemViewModelText.length();
                            if (length == oldText.length()) {
                                textChanged = false;
                                for (int index = 0; index < length; index++) {
                                    if (itemViewModelText.charAt(index) != oldText.charAt(index)) {
                                        textChanged = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (textChanged) {
                        this.itemTitle.setText(itemViewModelText);
                    }
                }
        }
    }
    // Listener Stub Implementations
    @Override
    public final boolean handleLongClick() {
            
        // localize variables for thread safety
        // itemViewModel
        ItemViewModel itemViewModel = this.itemViewModel;
        boolean result = false;
        // Returns false when no view model or long-click listener is set; otherwise the listener's
        // result decides.
        if (itemViewModel != null && itemViewModel.onItemLongClickListener != null) {


            result = itemViewModel.onItemLongClickListener.onItemLongClick();
        }
        return result;
    }
    
}
