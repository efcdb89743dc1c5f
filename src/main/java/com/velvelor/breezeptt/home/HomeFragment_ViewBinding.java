package com.velvelor.breezeptt.home;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvelor.breezeptt.R;

/**
 * Copies the cardRecyclerView view into the fragment field. unbind does nothing, so the field
 * still refers to the view afterwards.
 */
public class HomeFragment_ViewBinding implements Unbinder {
   public HomeFragment_ViewBinding(HomeFragment fragment, View view) {
      fragment.cardRecycclerView = Utils.findRequiredViewAsType(view, R.id.cardRecyclerView, "field 'cardRecycclerView'", RecyclerView.class);
   }

   @Override
   public void unbind() {
   }
}
