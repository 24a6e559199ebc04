/*
 * Tests the data binding layer. DataBinderMapperImpl gives null for a layout it does not bind,
 * throws when the root tag names another layout, and builds an ItemBinding when the tag is
 * "layout/list_4x3_title_01_0". ItemBinding applies view model text only once the main looper
 * idles, and it stops following a model that has been replaced.
 */
package com.mivorio.dev920356.app1063314;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.mivorio.dev920356.app1063314.binding.ItemBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindingTest {
    /**
     * JUnit creates a test instance per test, so each test inflates from a new activity.
     */
    private final LayoutInflater inflater = Robolectric.buildActivity(Activity.class).setup().get().getLayoutInflater();

    @Test
    public void mapperBindsALayoutOnlyUnderItsOwnRootTag() {
        DataBinderMapperImpl mapper = new DataBinderMapperImpl();
        View row = inflater.inflate(R.layout.list_4x3_title_01, null);
        assertNull(mapper.getDataBinder(null, row, R.layout.toolbar));
        // The tag names another layout, so the mapper must reject it, and its message names the
        // expected layout.
        row.setTag("layout/data_dummy_0");
        try {
            mapper.getDataBinder(null, row, R.layout.list_4x3_title_01);
            fail("a wrong tag binds");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("list_4x3_title_01"));
        }
        row.setTag("layout/list_4x3_title_01_0");
        assertTrue(mapper.getDataBinder(null, row, R.layout.list_4x3_title_01) instanceof ItemBinding);
    }

    @Test
    public void textChangeOfTheObservedViewModelReachesTheRow() {
        ItemBinding row = DataBindingUtil.inflate(inflater, R.layout.list_4x3_title_01, null, false);
        ItemViewModel first = new ItemViewModel(R.drawable.ic_playlist, null);
        first.setText("One");
        row.setVariable(BR.viewModel, first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("One", row.itemTitle.getText().toString());
        assertEquals(R.drawable.ic_playlist, shadowOf(row.icon.getDrawable()).getCreatedFromResId());

        first.setText("Two");
        // The change is pending until the looper runs the rebinding.
        assertEquals("One", row.itemTitle.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Two", row.itemTitle.getText().toString());

        ItemViewModel second = new ItemViewModel(R.drawable.ic_playlist, null);
        second.setText("Three");
        row.setVariable(BR.viewModel, second);
        // After the replacement, changes to the old model no longer reach the row.
        first.setText("Four");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Three", row.itemTitle.getText().toString());
    }
}
