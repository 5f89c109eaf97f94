/*
 * Draws one circle per adapter page in a row centred in the view, three radii apart, and the
 * current page gets the fill paint. setViewPager registers the view as the pager's page-change
 * listener, and onPageSelected redraws with the new page. setCurrentItem moves the pager from the
 * indicator's side. setViewPager must come before setCurrentItem, and until it is called onDraw
 * draws nothing.
 */
package com.peltevan.relax.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of a ViewPager, the current page in the fill colour and the others in the
 * page colour, each ringed in the stroke colour (0: none). It follows the pager's page changes.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private int currentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokePaint.setStyle(Paint.Style.STROKE);
		// Ring width is one dp.
		strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		// This replaces any page-change listener already set on the pager.
		viewPager.setOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		invalidate();
	}

	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	public void setFillColor(int color) {
		fillPaint.setColor(color);
		invalidate();
	}

	public void setPageColor(int color) {
		pagePaint.setColor(color);
		invalidate();
	}

	public void setStrokeColor(int color) {
		strokePaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null) {
			return;
		}
		int count = viewPager.getAdapter().getCount();
		float radius = 4 * getResources().getDisplayMetrics().density;
		float gap = 3 * radius;
		// Centres the row: with density 1, the radius is 4 and the gap is 12. For 5 pages in a 100
		// px view, left = (100 - 48) / 2 = 26, so the centres are 26, 38, 50, 62 and 74.
		float left = (getWidth() - gap * (count - 1)) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			float x = left + i * gap;
			canvas.drawCircle(x, y, radius, i == currentPage ? fillPaint : pagePaint);
			// The ring is drawn after the fill so it sits on top.
			canvas.drawCircle(x, y, radius, strokePaint);
		}
	}

	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
	}

	/**
	 * Scroll progress is ignored, so the circle switches only when a page is selected.
	 */
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	public void onPageScrollStateChanged(int state) {
	}
}
