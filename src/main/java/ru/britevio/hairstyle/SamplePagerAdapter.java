/*
 * Serves a fixed list of page views to a ViewPager. Each position maps to the same list entry.
 * instantiateItem attaches that view and destroyItem detaches it. Titles are read from Sec.CONTENT
 * by the same index, so that array must be at least as long as the list and in the same order.
 */
package ru.britevio.hairstyle;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

/**
 * Pages over the given views; page titles come from Sec.CONTENT in the same order.
 */
public class SamplePagerAdapter extends PagerAdapter {
	private List<View> pages;

	public SamplePagerAdapter(List<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		View page = pages.get(position);
		((ViewPager) container).addView(page, 0);
		return page;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page view itself is the key returned by instantiateItem, so identity is the whole
		// match.
		return view == object;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return Sec.CONTENT[position];
	}
}
