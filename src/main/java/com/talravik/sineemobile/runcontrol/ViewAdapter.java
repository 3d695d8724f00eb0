/*
 * Serves a fixed list of already built page views to a ViewPager: each page is added to the
 * container when shown and removed when dropped, and the view itself serves as the page's key.
 */
package com.talravik.sineemobile.runcontrol;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * ViewPager的adapter，页面为构造时传入的View列表
 */
public class ViewAdapter extends PagerAdapter {
    private ArrayList<View> pageview;

    public ViewAdapter(ArrayList<View> pageview) {
        this.pageview = pageview;
    }

    @Override
    public int getCount() {
        return pageview.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The identity check works because instantiateItem returns the very view it added.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pageview.get(position));
        return pageview.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pageview.get(position));
    }
}
