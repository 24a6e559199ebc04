/*
 * Builds the start screen: for each class name in the start_screens array it inflates a row under
 * the dashboard layout and gives the row a view model with the screen's title and an ItemModel
 * with the class name. A tap reaches onItemClick, which starts that class. The content ad is asked
 * for in onCreate and again when the base class runs the delayed ad load.
 */
package com.mivorio.dev920356.app1063314;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev920356.app1063314.binding.ItemBinding;
import com.mivorio.dev920356.app1063314.binding.MainBinding;

/**
 * The start screen: one row per screen of the array start_screens, titled by the screen's
 * <screen>_activity_title string. A tap opens the row's screen.
 */
public class MainActivity extends MivorioActivity implements ItemViewModel.OnItemClickListener {
    private MainBinding binding;

    @Override
    protected void setContentView() {
        binding = DataBindingUtil.setContentView(this, R.layout.material_dashboard_vertical_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // binding is already set here, because the base onCreate calls setContentView() before it
        // returns.
        LinearLayout rows = (LinearLayout) binding.coordinatorLayout.findViewById(R.id.dashboard);
        for (String screen : getResources().getStringArray(R.array.start_screens)) {
            ItemBinding row = DataBindingUtil.inflate(getLayoutInflater(), R.layout.list_4x3_title_01, rows, true);
            ItemViewModel viewModel = new ItemViewModel(R.drawable.ic_playlist, this);
            // Takes the simple class name: "a.b.RadioActivity" gives "RadioActivity" and the
            // string RadioActivity_activity_title; a name with no dot is used whole, since -1 + 1
            // is 0.
            String name = screen.substring(screen.lastIndexOf('.') + 1);
            viewModel.setText(getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName())));
            row.setVariable(BR.viewModel, viewModel);
            row.setVariable(BR.item, new ItemModel(screen));
        }
        AdSettings.loadContentAd(this, binding.contentAdLayout);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The base call loads the interstitials first; the content ad is then asked for once more.
        AdSettings.loadContentAd(this, binding.contentAdLayout);
    }

    @Override
    public void onItemClick(View view, ItemModel item) {
        // The class name is resolved in this app's own package.
        startActivity(new Intent().setClassName(this, item.screenClassName));
    }
}
