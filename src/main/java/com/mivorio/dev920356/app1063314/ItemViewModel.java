/*
 * Holds what one list row shows and what a tap on it calls. setText stores the text and notifies
 * every callback added through addOnPropertyChangedCallback, so a binding that listens redraws the
 * row's text. The icon goes from iconField through getIcon to bindIcon, which puts it on an
 * ImageView.
 */
package com.mivorio.dev920356.app1063314;

import android.databinding.Observable;
import android.databinding.ObservableInt;
import android.databinding.PropertyChangeRegistry;
import android.view.View;
import android.widget.ImageView;

/**
 * What a list row shows (text, icon) and what its clicks call. Observable: a binding that shows
 * it is told when its text changes.
 */
public class ItemViewModel implements Observable {
    public interface OnItemClickListener {
        void onItemClick(View view, ItemModel item);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick();
    }

    public static final class Icons {
        /** A drawable with the tint the binding gives it (0 for none). */
        public static final class Icon {
            final int drawableResId;
            public int tintColor;

            Icon(int drawableResId) {
                this.drawableResId = drawableResId;
            }
        }
    }

    public OnItemClickListener onItemClickListener;
    public OnItemLongClickListener onItemLongClickListener;
    /** The icon's drawable resource. */
    public final ObservableInt iconField;
    public int iconTint;
    private CharSequence text;
    private final PropertyChangeRegistry callbacks = new PropertyChangeRegistry();

    public ItemViewModel(int iconResId, OnItemClickListener onItemClickListener) {
        this.iconField = new ObservableInt(iconResId);
        this.onItemClickListener = onItemClickListener;
    }

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text;
        // Notifies under the generated BR.text id, so listeners hear only that the text changed;
        // setting the same text again still notifies.
        callbacks.notifyChange(this, BR.text);
    }

    public Icons.Icon getIcon() {
        // A new Icon on each call, built from iconField's current value with tintColor left at 0,
        // so bindIcon clears any colour filter for it.
        return new Icons.Icon(iconField.get());
    }

    public static void bindIcon(ImageView view, Icons.Icon icon) {
        // A null icon empties the view instead of leaving the image from an earlier bind.
        if (icon == null) {
            view.setImageDrawable(null);
            return;
        }
        view.setImageResource(icon.drawableResId);
        // A tint of 0 means none, and clearing removes a filter that an earlier bind of the same
        // view set.
        if (icon.tintColor != 0) {
            view.setColorFilter(icon.tintColor);
        } else {
            view.clearColorFilter();
        }
    }

    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        callbacks.remove(callback);
    }
}
