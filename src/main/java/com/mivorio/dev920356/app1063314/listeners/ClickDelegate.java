/*
 * Adapts Android's click callback to a ClickHandler, passing each click on the view it is set on,
 * with that view, straight to the handler given at construction.
 */
package com.mivorio.dev920356.app1063314.listeners;

import android.view.View;

public final class ClickDelegate implements View.OnClickListener {
    final ClickHandler handler;
    final int sourceId;

    public ClickDelegate(ClickHandler handler) {
        super();
        this.handler = handler;
        this.sourceId = 1;
    }

    @Override
    public final void onClick(View view) {
        this.handler.handleClick(view);
    }

    public interface ClickHandler {
        void handleClick(View view);
    }
}
