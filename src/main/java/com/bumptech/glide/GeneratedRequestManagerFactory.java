/*
 * Supplies Glide's RequestManagerRetriever with request managers: build wraps the Glide instance,
 * lifecycle, tree node and context it receives in a new AppGlideRequests, so each manager the
 * retriever creates through this factory is of that type.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.velvelor.breezeptt.AppGlideRequests;

/**
 * Makes the app's request manager, AppGlideRequests, for every Glide.with(...) call.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
  @Override
  public RequestManager build(Glide glide, Lifecycle lifecycle,
      RequestManagerTreeNode treeNode, Context context) {
    return new AppGlideRequests(glide, lifecycle, treeNode, context);
  }
}
