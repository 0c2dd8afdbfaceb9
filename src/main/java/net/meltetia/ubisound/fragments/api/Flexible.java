/*
 * Builds the settings screen: a two-page ViewPager tied to a TabLayout, under a header whose
 * upward translation holds the shared scroll offset. onFlexibleScroll writes that offset and
 * currentScrollY reads it back. A page created later in getItem, or selected later through the
 * page listener, is handed the header's current offset.
 */
package net.meltetia.ubisound.fragments.api;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;

import net.meltetia.ubisound.R;
import net.meltetia.ubisound.fragments.InformationFragment;
import net.meltetia.ubisound.fragments.SettingsFragment;
import net.meltetia.ubisound.settings.ThemeManager;

/**
 * The settings screen: a Settings page and an Information page in a ViewPager with tabs, under a
 * header that scrolls away with the page until only the tabs are left.
 */
public class Flexible extends AppCompatActivity {

    /**
     * Its translationY, between minus the title height and 0, is the only record of the shared
     * scroll offset.
     */
    private View header;
    private ViewPager pager;
    private PagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved themes 1 and 3 are dark, as on the other screens.
        int theme = new ThemeManager(this).getSavedTheme();
        // setTheme must run before super.onCreate and setContentView for the chosen theme to apply
        // when the layout is inflated.
        setTheme(theme == 1 || theme == 3 ? R.style.AppcompatDarkNoActionBar : R.style.AppcompatLightNoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flexible);

        header = findViewById(R.id.flexible_header);
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new PagerAdapter();
        pager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ObservableScrollFragment page = adapter.pages[position];
                // The slot stays null until instantiateItem has run for that position, and getView
                // is null before the page's view exists; in either case there is nothing to scroll
                // yet.
                if (page != null && page.getView() != null) {
                    page.applyScrollY(currentScrollY());
                }
            }
        });
    }

    /** Moves the header up with the page's scroll, at most by the title's height. */
    public void onFlexibleScroll(int scrollY, Scrollable scrollable) {
        float limit = getResources().getDimension(R.dimen.flexible_title_height);
        // getFloat clamps -scrollY into [-limit, 0]. With a 48 px limit, scrollY 20 gives -20 and
        // scrollY 100 gives -48, so the header stops once the title is gone.
        header.setTranslationY(ScrollUtils.getFloat(-scrollY, -limit, 0));
    }

    private int currentScrollY() {
        return (int) -header.getTranslationY();
    }

    private class PagerAdapter extends FragmentPagerAdapter {
        final ObservableScrollFragment[] pages = new ObservableScrollFragment[2];

        PagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is Settings and every other position is Information.
            ObservableScrollFragment page = position == 0 ? new SettingsFragment() : new InformationFragment();
            Bundle args = new Bundle();
            args.putInt("ARG_SCROLL_Y", currentScrollY());
            page.setArguments(args);
            return page;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Caching here rather than in getItem also records fragments the FragmentManager
            // already holds, for which getItem is not called.
            pages[position] = (ObservableScrollFragment) super.instantiateItem(container, position);
            return pages[position];
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.tab_settings : R.string.tab_information);
        }
    }
}
