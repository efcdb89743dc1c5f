/*
 * Keeps every holder it creates in one list and gives ViewPager the holder itself as the page
 * object. instantiateItem reuses the first holder whose attached flag is clear, or creates one;
 * destroyItem removes its view and clears the flag. The list therefore grows only to the largest
 * number of pages attached at the same time.
 */
package com.velvelor.breezeptt.frescoimageviewer.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * PagerAdapter that works with view holders: pages leaving the pager are kept and bound again to
 * the next page that needs one.
 */
public abstract class BaseViewerAdapter<VH extends BaseViewHolder> extends PagerAdapter {

    private final List<VH> holders = new ArrayList<>();

    public abstract int getItemCount();

    public abstract VH onCreateViewHolder(ViewGroup container, int position);

    public abstract void onBindViewHolder(VH holder, int position);

    @Override
    public int getCount() {
        return getItemCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        VH holder = null;
        // The first free holder wins, whatever page it showed before, so onBindViewHolder has to
        // reset every piece of page state.
        for (VH candidate : holders) {
            if (!candidate.attached) {
                holder = candidate;
                break;
            }
        }
        if (holder == null) {
            holder = onCreateViewHolder(container, position);
            holders.add(holder);
        }
        holder.attached = true;
        container.addView(holder.itemView);
        onBindViewHolder(holder, position);
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void destroyItem(ViewGroup container, int position, Object object) {
        VH holder = (VH) object;
        container.removeView(holder.itemView);
        holder.attached = false;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches because instantiateItem returns the holder, not its view.
        return ((BaseViewHolder) object).itemView == view;
    }
}
