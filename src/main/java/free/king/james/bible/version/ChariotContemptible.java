/*
 * Shows the settings screen with an up arrow in the action bar, and pressing up simply finishes
 * the activity.
 */
package free.king.james.bible.version;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

/**
 * The settings screen: hosts SettingsFragment.
 */
public class ChariotContemptible extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one, and replacing it again would build a second SettingsFragment.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
