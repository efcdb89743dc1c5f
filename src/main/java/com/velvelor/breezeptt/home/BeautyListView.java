/*
 * Callbacks for a view that lists BeautyItem entries: refresh requests, item selection and loaded
 * batches.
 */
package com.velvelor.breezeptt.home;

import com.velvelor.breezeptt.model.BeautyItem;

import java.util.List;

public interface BeautyListView {

  void onRefresh();

  void onItemSelected(BeautyItem item);

  void onItemsLoaded(List<BeautyItem> result, boolean append);
}
