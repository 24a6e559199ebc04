package com.mivorio.dev920356.app1063314;

/**
 * What a start screen row stands for: the screen it opens, by class name, so that a screen not in
 * the build leaves the other rows working.
 */
public final class ItemModel {
    final String screenClassName;

    ItemModel(String screenClassName) {
        this.screenClassName = screenClassName;
    }
}
