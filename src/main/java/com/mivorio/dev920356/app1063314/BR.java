package com.mivorio.dev920356.app1063314;

/**
 * Ids of the bound variables and bindable properties, as the binding classes number them.
 */
public final class BR {
    /** ItemViewModel's text. */
    public static final int text = 27;
    /** The ItemViewModel variable. */
    public static final int viewModel = 9;
    /** The ItemModel variable. */
    public static final int item = 49;
}
