/*
 * Adapts Android's long-click callback to a LongClickHandler, calling the handler without the
 * pressed view.
 */
package com.mivorio.dev920356.app1063314.listeners;

import android.view.View;

public final class LongClickDelegate implements View.OnLongClickListener {
    final LongClickHandler handler;
    final int sourceId;

    public LongClickDelegate(LongClickHandler handler) {
        super();

        this.handler = handler;
        this.sourceId = 2;
    }

    @Override
    public final boolean onLongClick(View v) {
        // The handler's result goes back to Android: true marks the long click as consumed, and
        // false lets the view handle it as if no listener acted.
        return this.handler.handleLongClick();
    }

    public interface LongClickHandler {
        boolean handleLongClick();
    }
}
