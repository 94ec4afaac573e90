/*
 * Hosts the signed-in screens as pages of a ViewPager tied to a TabLayout. onCreate numbers the
 * pages in order: checkout list, curbside pickup (only for branches that offer it), item detail, a
 * web page (only when a library URL is set), then settings. The pager adapter and the tab setup
 * both read those indices, with -1 meaning a page is left out. The current page is tracked so that
 * polling pauses on the page being left and resumes on the page entered, and likewise with the
 * activity's own pause and resume. Scans start here, and their results go to the checkout list
 * fragment, which may chain further scans. Tab badges show the item count, an owing flag and a
 * pickup status.
 */
package ca.caltedor.meescan;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import androidx.legacy.app.FragmentPagerAdapter;
import app.resources.PollListener;
import ui.SettingsFragment;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements ViewPager.OnPageChangeListener, CheckoutListFragment.CountListener {
    /**
     * Page positions set by onCreate; -1 marks a page that is not shown. The checkout list is
     * always 0.
     */
    private int checkoutPageIndex = -1;
    private int curbsidePageIndex = -1;
    private int itemDetailPageIndex = -1;
    private int webPageIndex = -1;
    private int settingsPageIndex = -1;
    private final int defaultPageIndex = 1;

    private MainPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Custom tab views, inflated in onCreate and attached to tabs by index. The badge updates look
     * inside them and do nothing while they are null.
     */
    private View badgeTabView;
    private View loginTabView;
    private View scanTabView;
    private View historyTabView;
    private View settingsTabView;

    /**
     * SRC_IN replaces the icon's colour but keeps its shape: black for the selected tab and the
     * tab text colour otherwise.
     */
    private PorterDuffColorFilter selectedTint;
    private PorterDuffColorFilter unselectedTint;

    /**
     * Set when the scanner starts, so the next onRestart knows it is a return from scanning and
     * skips the empty-session check.
     */
    private boolean scanLaunched = false;
    /**
     * Time and barcode of the last scan result, sent to the scanner on its next launch. The time
     * comes from SystemClock.elapsedRealtime, in milliseconds since boot.
     */
    private long lastScanTime = 0;
    private String lastScanBarcode = null;
    // Don't start with a specific page until we've set up the appropriate indices above:
    private int currentPage = -1;

    /**
     * The tag matches the one the legacy FragmentPagerAdapter gives each page: view id plus item
     * id. Since getItemId is not overridden, the item id is the position. The result is null until
     * that page has been created.
     */
    private Fragment findPageFragment(int index) {
        String tag = "android:switcher:" + viewPager.getId() + ":" + index;
        FragmentManager fragmentManager = getFragmentManager();
        return fragmentManager.findFragmentByTag(tag);
    }
    /**
     * Stop or start periodic updates on the current page, if it implements PollListener.
     *
     * @param paused true to stop polling for updates, false to resume
     */
    private void setPagePaused(boolean paused) {
        // Before the first page is selected currentPage is -1 and nothing happens. Pages whose
        // fragment is missing or does not implement PollListener are skipped too.
        if(currentPage >= 0) {
            Fragment fragment = findPageFragment(currentPage);

            if(fragment instanceof PollListener) {
                PollListener poll = (PollListener)fragment;
                if(paused) {
                    poll.pausePolling();
                } else {
                    poll.resumePolling();
                }
            }
        }
    }

    /**
     * Builds a scanner request from the item-code settings. isMultiScan tells the scanner whether
     * this launch continues a multi-scan run. The previous barcode and time are sent only once a
     * scan has come back.
     */
    private void startMultiScan(Boolean isMultiScan) {
        Intent scanner = new Intent(this, ScannerActivity.class);
        scanner.putExtra("ca.caltedor.meescan.scanner.pattern", AppSession.getInstance().getItemCodePattern());
        scanner.putExtra("ca.caltedor.meescan.scanner.template", AppSession.getInstance().getItemCodeTemplate());
        scanner.putExtra("ca.caltedor.meescan.scanner.config", AppSession.getInstance().getItemCodeScannerConfig());
        scanner.putExtra("ca.caltedor.meescan.scanner.scan_only", AppSession.getInstance().isItemCodeScanOnly());

        scanner.putExtra("ca.caltedor.meescan.scanner.multi_scan_enabled", true);
        scanner.putExtra("ca.caltedor.meescan.scanner.multi_scan", isMultiScan);
        if(lastScanBarcode != null) {
            scanner.putExtra("ca.caltedor.meescan.scanner.last_scan_barcode", lastScanBarcode);
            scanner.putExtra("ca.caltedor.meescan.scanner.last_scan_time", lastScanTime);
        }
        scanLaunched = true;
        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(scanner, 1);
    }
    /**
     * Set the current page, stopping pollers on the old page (if any) and starting
     * pollers on the new page (if any).
     *
     * @param page The page index to switch to.
     */
    private void selectPage(int page) {
        // Pauses before the index changes and resumes after, since setPagePaused acts on
        // currentPage. Selecting the page that is already current does nothing.
        if(currentPage != page) {
            setPagePaused(true);
            currentPage = page;
            setPagePaused(false);
        }
    }

    /**
     * Pages are created on demand from the indices set in onCreate.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {

        @Override
        public int getCount() {
            // Counts only pages that have an index, so with both optional pages present the count
            // is 5, and without them 3.
            int pages = 0;
            if(checkoutPageIndex >= 0) {
                ++pages;
            }
            if(curbsidePageIndex >= 0) {
                ++pages;
            }
            if(itemDetailPageIndex >= 0) {
                ++pages;
            }
            if(webPageIndex >= 0) {
                ++pages;
            }
            if(settingsPageIndex >= 0) {
                ++pages;
            }
            return pages;
        }

        @Override
        public Fragment getItem(int i) {
            // Checked in order; an index that matches no page gives null.
            if(i == checkoutPageIndex) {
                return new CheckoutListFragment();
            } else if(i == curbsidePageIndex) {
                return new CurbsidePickupFragment();
            } else if(i == itemDetailPageIndex) {
                return new ItemDetailFragment();
            } else if(i == webPageIndex) {
                return new WebPageFragment();
            } else if(i == settingsPageIndex) {
                return new SettingsFragment();
            }
            return null;
        }
        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }
    }

    /**
     * Opens the rating screen with the given email as an extra.
     */
    public void openRatingScreen(String profileEmail) {
        Intent intent = new Intent(this, RatingActivity.class);
        intent.putExtra("ca.caltedor.meescan.rating.email", profileEmail);
        startActivity(intent);
    }

    /**
     * When the page changes, moving the pager calls onPageSelected through the listener added in
     * onCreate.
     */
    public void setCurrentPage(int index) {
        viewPager.setCurrentItem(index);
    }

    /**
     * The badge on the item detail tab shows only when payment is available and the session's
     * amount owing is not exactly 0.0.
     */
    public void updateOwingBadge() {
        if(scanTabView != null) {
            TextView badge = (TextView) scanTabView.findViewById(R.id.badgeCountText);

            if (!EcommerceLauncher.isEcommerceAvailable() ||
                    AppSession.getInstance().amountOwing == 0.0
            ) {
                badge.setVisibility(View.GONE);
            } else {
                badge.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Badge on the curbside tab: visible for pickup status 0, 1 or 2, and invisible, still taking
     * space, for any other value.
     */
    public void updateStatusBadge() {
        if(loginTabView != null) {
            TextView badge = (TextView) loginTabView.findViewById(R.id.badgeCountText);

            switch(AppSession.getInstance().pickupStatus) {
                case 0:
                case 1:
                case 2:
                    badge.setVisibility(View.VISIBLE);
                    break;
                default:
                    badge.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }
    /**
     * Pass screen touches to the list fragment while its tab is selected.
     *
     * @param event The detected motion event.
     * @return true if the event was consumed, false to continue passing it to views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // We only need touch events when the list is on screen
        if(tabLayout.getSelectedTabPosition() == 0) {
            // Assumes tab 0 is the checkout list. checkoutPageIndex is always 0, so this holds.
            CheckoutListFragment list = (CheckoutListFragment)findPageFragment(0);
            // The fragment is null until the pager has created page 0. The touch goes on to the
            // views whatever the list does with it.
            if(list != null) {
                list.handleTouch(event);
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {}
    /**
     * Set the current page to the selected tab, and update the tab colour filters
     * to indicate which one is selected.
     *
     * @param position The index of the selected tab.
     */
    @Override
    public void onPageSelected(int position) {
            // Selecting a page moves polling to it. Then every tab is recoloured: the one at
            // position in black, the rest in the tab text colour.
            selectPage(position);
            for (int i = 0; i < tabLayout.getTabCount(); ++i) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);

                if(tab != null) {
                    View tabView = tab.getCustomView();

                    if (tabView != null) {
                        ImageView icon = (ImageView) tabView.findViewById(R.id.tabIcon);
                        TextView textView = (TextView) tabView.findViewById(R.id.tabText);
                        icon.getDrawable().setColorFilter((i == position) ? selectedTint : unselectedTint);
                        textView.setTextColor(androidx.core.content.ContextCompat.getColor(this,
                                (i == position) ? R.color.system_black : R.color.tabText
                        ));
                    }
                }
            }
    }

    /**
     * Badge on the checkout tab: hidden for zero or negative counts, the number for 1 to 99, and
     * "+" above that. So 7 shows "7" and 150 shows "+". The checkout list then redraws its views.
     */
    @Override
    public void onCountChanged(int count) {
        if(badgeTabView != null) {
            TextView badge = (TextView) badgeTabView.findViewById(R.id.badgeCountText);

            if (count <= 0) {
                badge.setVisibility(View.GONE);
            } else {
                badge.setVisibility(View.VISIBLE);
                if (count > 99) {
                    badge.setText("+");
                } else {
                    badge.setText(String.valueOf(count));
                }
            }
        }
        CheckoutListFragment list = (CheckoutListFragment)findPageFragment(checkoutPageIndex);
        if(list != null) {
            list.updateViews();
        }
    }

    /**
     * Only scanner results under request code 1 with RESULT_OK are handled. The barcode and the
     * current time are kept for the next launch before the item is returned. After a successful
     * return with multi-scan on, the scanner opens again in multi-scan mode. Scanning repeats
     * until a scan comes back without multi-scan or a return fails.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first page is just a list fragment, so manually pass the result to it:
        if(requestCode == 1 && resultCode == RESULT_OK) {
            String barcode = data.getStringExtra("ca.caltedor.meescan.barcode");
            boolean multiScan = data.getBooleanExtra("ca.caltedor.meescan.multi_scan", false);
            CheckoutListFragment list = (CheckoutListFragment)findPageFragment(0);
            lastScanTime = SystemClock.elapsedRealtime();
            lastScanBarcode = barcode;

            if(list != null) {
                // If the list page has not been created, the barcode is kept but not returned.
                list.returnItem(barcode, new FlagCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if(success && multiScan) {
                            startMultiScan(true);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With the library web page showing, Back steps through the web view's history and never
        // leaves the page. Elsewhere it goes to the opening screen, clearing activities above it,
        // only when the session holds no items; otherwise it does nothing.
        if(AppSession.getInstance().getMyLibraryUrl() != null &&
                viewPager.getCurrentItem() == webPageIndex
        ) {
            WebView webPage = (WebView)findViewById(R.id.mywebview);

            if(webPage != null) {
                if(webPage.canGoBack()) {
                    webPage.goBack();
                }
                return;
            }
        }

        if (AppSession.getInstance().sessionItems.count() == 0) {
            Intent intent = new Intent(this, OpeningActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ca.caltedor.meescan.opening.no_animation", true);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);

        // Pages are numbered in display order, skipping the optional ones. A branch with curbside
        // pickup and a library URL gives checkout 0, curbside 1, item detail 2, web 3, settings 4.
        // With neither, the order is checkout 0, item detail 1, settings 2.
        int indexTally = 0;

        checkoutPageIndex = indexTally++;

        ItemInfo branch = AppSession.getInstance().findSelectedBranch();
        if(branch != null && branch.curbsidePickup) {
            curbsidePageIndex = indexTally++;
        } else {
            curbsidePageIndex = -1;
        }

        itemDetailPageIndex = indexTally++;

        if(AppSession.getInstance().getMyLibraryUrl() != null) {
            webPageIndex = indexTally++;
        } else {
            webPageIndex = -1;
        }

        settingsPageIndex = indexTally++;

        // The adapter reads the indices, so they must be set before it is created.
        pagerAdapter = new MainPagerAdapter(getFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.pager);

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        tabLayout = (TabLayout) findViewById(R.id.tabBar);
        // setupWithViewPager builds one tab per page, which the getTabAt calls below depend on.
        tabLayout.setupWithViewPager(viewPager);

        selectedTint = new PorterDuffColorFilter(androidx.core.content.ContextCompat.getColor(this,
                R.color.system_black
        ), PorterDuff.Mode.SRC_IN);
        unselectedTint = new PorterDuffColorFilter(androidx.core.content.ContextCompat.getColor(this,
                R.color.tabText
        ), PorterDuff.Mode.SRC_IN);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        badgeTabView = inflater.inflate(R.layout.tab_item_badge, tabLayout, false);
        loginTabView = inflater.inflate(R.layout.tab_item_login, tabLayout, false);
        scanTabView = inflater.inflate(R.layout.tab_item_scan, tabLayout, false);
        settingsTabView = inflater.inflate(R.layout.tab_item_settings, tabLayout, false);
        historyTabView = inflater.inflate(R.layout.tab_item_history, tabLayout, false);

        // The web page tab icon is looked up by name: a library icon of "star" selects drawable
        // my_library_star. getIdentifier gives 0 when no such drawable exists, and the default
        // icon stays.
        String libraryIcon = AppSession.getInstance().getLibraryIconName();
        if(libraryIcon != null) {
            ImageView iconView = (ImageView) historyTabView.findViewById(R.id.tabIcon);
            int iconId = 0;
            Context context = MeescanApplication.getInstance();

            // Look up the icon drawable by name:
            iconId = context.getResources().getIdentifier(
                    "my_library_" + libraryIcon,
                    "drawable",
                    context.getPackageName()
            );

            if(iconId != 0) {
                iconView.setImageResource(iconId);
            }
        }

        // With item returns on, the checkout tab gets the return label.
        if(AppSession.getInstance().itemReturn) {
            TextView tabLabel = (TextView)badgeTabView.findViewById(R.id.tabText);
            tabLabel.setText(R.string.tab_return);
        }

        // A site label for the web page tab is shown upper-cased in the default locale.
        String libraryLabel = AppSession.getInstance().getText("my_library_label");
        if(libraryLabel != null) {
            TextView tabLabel = (TextView)historyTabView.findViewById(R.id.tabText);
            tabLabel.setText(libraryLabel.toUpperCase());
        }

        // Each tab gets its custom view only when its page exists; getTabAt can still give null,
        // which is skipped.
        if(checkoutPageIndex >= 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(checkoutPageIndex);

            if (tab != null) {
                tab.setCustomView(badgeTabView);
            }
        }

        if(curbsidePageIndex >= 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(curbsidePageIndex);

            if (tab != null) {
                tab.setCustomView(loginTabView);
            }
        }

        if(itemDetailPageIndex >= 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(itemDetailPageIndex);

            if (tab != null) {
                tab.setCustomView(scanTabView);
            }
        }

        if(webPageIndex >= 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(webPageIndex);

            if (tab != null) {
                tab.setCustomView(historyTabView);
            }
        }

        if(settingsPageIndex >= 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(settingsPageIndex);

            if (tab != null) {
                tab.setCustomView(settingsTabView);
            }
        }

        // Apply filter to the current tab
        onPageSelected(tabLayout.getSelectedTabPosition());

        // Lay out the content behind the status bar with stable insets.
        int uiOptions =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    public void onFabClick(View view) {
        // Only the code button starts a scan, as a single scan rather than a continued multi-scan
        // run.
        if(view.getId() == R.id.codeFab) {
            startMultiScan(false);
        }
    }

    public void onFinishClick(View view) {
        // Nothing happens if the list page has not been created.
        CheckoutListFragment list = (CheckoutListFragment)findPageFragment(0);
        if(list != null) {
            list.promptReceipts();
        }
    }

    /**
     * Returns to the opening screen, clearing activities above it, with a slide-back animation.
     */
    public void onOffsiteRetryLocation(View view) {
        Intent intent = new Intent(this, OpeningActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops while the activity is not in front and restarts in onResume.
        setPagePaused(true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        updateOwingBadge();
        updateOwingBadge();
        // When this is not a return from the scanner and the session holds no items, the user goes
        // to the opening screen with no transition. A return from the scanner only resets the
        // flag.
        if (!scanLaunched) {
            if (AppSession.getInstance().sessionItems.count() == 0) {
                Intent intent = new Intent(this, OpeningActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("ca.caltedor.meescan.opening.no_animation", true);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        } else {
            // Returning from the scanner: clear the flag.
            scanLaunched = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setPagePaused(false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Badges are refreshed from the session each time the activity becomes visible.
        onCountChanged(AppSession.getInstance().sessionItems.count());
        updateOwingBadge();
        updateStatusBadge();
    }

}
