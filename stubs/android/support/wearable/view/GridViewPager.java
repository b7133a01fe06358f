/*
 * Stand-in for the Wearable Support Library's GridViewPager, which no registry serves. It shows
 * the first row of its adapter one screen-wide page at a time; a horizontal swipe moves to the
 * next or the previous column.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {
    GridPagerAdapter mAdapter;
    int mColumn;
    DotsPageIndicator mIndicator;
    private Object mPage;
    private final GestureDetector mSwipes;

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSwipes = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                // In this stub only a fling changes the page, one column at a time. The library's
                // pager also follows the finger during a drag and settles on a page when it is
                // released.
                int column = mColumn + (velocityX < 0 ? 1 : -1);
                if (Math.abs(velocityX) <= Math.abs(velocityY)
                        || column < 0 || column >= mAdapter.getColumnCount(0)) {
                    return false;
                }
                showColumn(column);
                return true;
            }
        });
    }

    public void setAdapter(GridPagerAdapter adapter) {
        mAdapter = adapter;
        showColumn(0);
    }

    private void showColumn(int column) {
        if (mPage != null) {
            mAdapter.destroyItem(this, 0, mColumn, mPage);
        }
        mColumn = column;
        mPage = mAdapter.instantiateItem(this, 0, column);
        if (mIndicator != null) {
            mIndicator.invalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean swiped = mSwipes.onTouchEvent(event);
        return super.dispatchTouchEvent(event) || swiped;
    }
}
