/*
 * A ViewPager whose swipe paging stays off until setPagingEnabled(true). While off, both touch
 * hooks return false without reaching ViewPager's own handling, so touches go to the pages' views
 * and only code can change the page.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MainViewPager extends ViewPager {
    /**
     * Touch paging stays off until enabled.
     */
    private boolean pagingEnabled = false;

    public MainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
