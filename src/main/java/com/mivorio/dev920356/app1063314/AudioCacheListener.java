package com.mivorio.dev920356.app1063314;

/**
 * Marks the audio cache's service. The screens hold one while they are bound to it.
 */
public interface AudioCacheListener {
}
