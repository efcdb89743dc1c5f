/*
 * One image URL belonging to a BeautyItem, with a back-reference to that item and an optional face
 * center point.
 */
package com.velvelor.breezeptt.model;

import android.graphics.PointF;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ImageItem {

  private String URL;
  private PointF faceCenterPT;
  private BeautyItem beautyItem;

  /**
   * URL and beautyItem must be non-null; faceCenterPT may be null, which is what
   * BeautyItem.addPhotoUrl passes.
   */
  public ImageItem(String URL, BeautyItem beautyItem, PointF faceCenterPT) {
    Intrinsics.checkParameterIsNotNull(URL, "URL");
    Intrinsics.checkParameterIsNotNull(beautyItem, "beautyItem");
    this.URL = URL;
    this.beautyItem = beautyItem;
    this.faceCenterPT = faceCenterPT;
  }

  public final BeautyItem getBeautyItem() {
    return beautyItem;
  }

  public final PointF getFaceCenterPT() {
    return faceCenterPT;
  }

  public final String getURL() {
    return URL;
  }

  /**
   * The setters for beautyItem and URL reject null, while setFaceCenterPT accepts it.
   */
  public final void setBeautyItem(BeautyItem beautyItem) {
    Intrinsics.checkParameterIsNotNull(beautyItem, "<set-?>");
    this.beautyItem = beautyItem;
  }

  public final void setFaceCenterPT(PointF faceCenterPT) {
    this.faceCenterPT = faceCenterPT;
  }

  public final void setURL(String URL) {
    Intrinsics.checkParameterIsNotNull(URL, "<set-?>");
    this.URL = URL;
  }

  // Applies the default URL and faceCenterPT for the arguments flagged in mask.
  public ImageItem(String URL, BeautyItem beautyItem, PointF faceCenterPT, int mask, DefaultConstructorMarker marker) {
    // Example: mask 5 sets bits 1 and 4, so URL becomes "" and faceCenterPT becomes null;
    // beautyItem is always passed through and still must be non-null.
    this((mask & 1) != 0 ? "" : URL, beautyItem, (mask & 4) != 0 ? null : faceCenterPT);
  }
}
