/*
 * Stand-in for the Wearable Support Library's DotsPageIndicator, which no registry serves: one dot
 * for each column of its pager, the current one white, the others grey.
 */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotsPageIndicator extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GridViewPager mPager;

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPager(GridViewPager pager) {
        mPager = pager;
        pager.mIndicator = this;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = mPager.mAdapter.getColumnCount(0);
        float radius = getHeight() / 4f;
        float left = (getWidth() - 4 * radius * (count - 1)) / 2f;
        for (int column = 0; column < count; column++) {
            mPaint.setColor(column == mPager.mColumn ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(left + 4 * radius * column, getHeight() / 2f, radius, mPaint);
        }
    }
}
