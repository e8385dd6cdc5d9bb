/*
 * Decides at launch whether to show the permission slides or go straight to IsaacBullocks.
 * onCreate marks the app running and stores any "ExtraData" extra in the preferences. It skips the
 * pager when that extra or either finish flag is set. Otherwise a six-page pager is shown:
 * reaching the last page sets "introDone", and a drag on the last page that ends without a page
 * change leaves. A preference listener also leaves once "neverPermissions" becomes true, and
 * openHome's leaving flag keeps these paths from starting the home screen twice.
 */
package free.king.james.bible.version;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The launcher. Until the permission slides are finished (the last slide was reached:
 * "introDone") or "never" is chosen ("neverPermissions"), it shows them; then, and on every later
 * start, it opens IsaacBullocks with "Ref" = "IntroActivity". An "ExtraData" extra (toolbar
 * notification, shortcut) is handed on through the preferences and skips the slides.
 */
public class IntroActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final int SLIDES = 6;
    private SharedPreferences prefs;
    private ViewPager pager;
    private boolean pastEnd;
    private boolean leaving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.INSTANCE.setAppRunning(getApplicationContext(), true);
        prefs = AppHelper.INSTANCE.getPreferences(this);

        String extraData = getIntent().getStringExtra("ExtraData");
        if (extraData != null)
            prefs.edit().putString("ExtraData", extraData).apply();

        // Example: a first launch with no extra and neither flag set falls through to the slides,
        // while a launch after introDone was written goes straight home.
        if (extraData != null || prefs.getBoolean("neverPermissions", false) || prefs.getBoolean("introDone", false)) {
            openHome();
            return;
        }

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        setContentView(R.layout.activity_intro);
        pager = findViewById(R.id.introPager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                return PermissionPageFragment.newInstance(position, SLIDES);
            }

            @Override
            public int getCount() {
                return SLIDES;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With SLIDES = 6 this is position 5. The flag is set on arrival, so the next
                // launch skips the slides even if the user never swipes past the end.
                if (position == SLIDES - 1)
                    prefs.edit().putBoolean("introDone", true).apply();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A scroll reporting a position before the last slide means the drag is moving to
                // another page, so it does not count as a swipe past the end.
                if (position < SLIDES - 1)
                    pastEnd = false;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A drag on the last slide that moves no page is a swipe past the end: go home.
                if (state == ViewPager.SCROLL_STATE_DRAGGING)
                    pastEnd = pager.getCurrentItem() == SLIDES - 1;
                else if (state == ViewPager.SCROLL_STATE_IDLE && pastEnd)
                    openHome();
            }
        });
        // Registered only on the pager path, because the early return above skips this line.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a change of neverPermissions to true leaves. Other keys and a false value are
        // ignored.
        if ("neverPermissions".equals(key) && sharedPreferences.getBoolean(key, false))
            openHome();
    }

    /**
     * Back skips the remaining slides and opens the home screen without setting introDone.
     */
    @Override
    public void onBackPressed() {
        openHome();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    private void openHome() {
        // Several triggers (swipe past the end, back, neverPermissions) can fire, and this flag
        // lets only the first one start the home screen.
        if (leaving)
            return;
        leaving = true;
        startActivity(new Intent(this, IsaacBullocks.class).putExtra("Ref", "IntroActivity"));
        finish();
    }
}
