/*
 * Made when HomeFragment.onCreateView calls ButterKnife.bind. findRequiredViewAsType fails if the
 * inflated layout has no cardRecyclerView view of type RecyclerView.
 */
package com.velvelor.breezeptt.home;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvelor.breezeptt.R;

/**
 * Copies the cardRecyclerView view into the fragment field. unbind clears the field again.
 */
public class HomeFragment_ViewBinding implements Unbinder {
   private HomeFragment target;

   public HomeFragment_ViewBinding(HomeFragment fragment, View view) {
      this.target = fragment;
      fragment.cardRecyclerView = Utils.findRequiredViewAsType(view, R.id.cardRecyclerView, "field 'cardRecyclerView'", RecyclerView.class);
   }

   @Override
   public void unbind() {
      HomeFragment target = this.target;
      // target is cleared before the field, so a second unbind call returns at this check.
      if (target == null) return;
      this.target = null;
      target.cardRecyclerView = null;
   }
}
