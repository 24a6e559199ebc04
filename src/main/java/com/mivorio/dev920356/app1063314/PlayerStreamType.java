package com.mivorio.dev920356.app1063314;

/**
 * How the player takes its audio.
 */
public enum PlayerStreamType {
    STREAM
}
