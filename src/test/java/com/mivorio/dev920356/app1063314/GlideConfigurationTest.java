/*
 * Checks under Robolectric that parsing the app's manifest yields exactly one Glide module and
 * that it is a GlideConfiguration, so an extra or a different module entry makes the test fail.
 */
package com.mivorio.dev920356.app1063314;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void manifestRegistersTheModuleGlideApplies() {
        Context context = RuntimeEnvironment.getApplication();
        // Glide builds itself from the modules that this parser finds in the app's manifest.
        List<GlideModule> modules = new ManifestParser(context).parse();
        // Exactly one, so any additional module entry fails the count before the type check runs.
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
