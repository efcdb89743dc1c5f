/*
 * Gallery entry for one article: title, author, push count, date, the article identifier and its
 * photos. Photos are kept twice: imageItems in insertion order, and displayIndexSequence, a
 * shuffled list of indexes into imageItems that sets the viewing order and is walked by
 * displayIndex. addPhotoUrl keeps the two lists in step and removeAllPhotos resets both, so the
 * lists should change only through these methods.
 */
package com.velvelor.breezeptt.model;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Random;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BeautyItem {

  private final String title;
  private final String author;
  private final String pushCount;
  private final String date;
  private ArticleIdentifier articleIdentifier;

  private final ArrayList<ImageItem> imageItems;
  /**
   * Holds one index into imageItems per photo, in display order; addPhotoUrl and removeAllPhotos
   * keep it a permutation of 0..size-1.
   */
  private final ArrayList<Integer> displayIndexSequence;
  /**
   * Position in displayIndexSequence, not in imageItems.
   */
  private int displayIndex;

  /**
   * fetched and fetching are only stored and returned here; callers set and read them.
   */
  private boolean fetched;
  private boolean fetching;
  private PointF faceCenterPT;

  /**
   * Initialize with title, author and pushCount.
   */
  public BeautyItem(String title, String author, String pushCount, String date, ArticleIdentifier articleIdentifier) {
    Intrinsics.checkParameterIsNotNull(title, "title");
    Intrinsics.checkParameterIsNotNull(author, "author");
    Intrinsics.checkParameterIsNotNull(pushCount, "pushCount");
    Intrinsics.checkParameterIsNotNull(date, "date");
    this.title = title;
    this.author = author;
    this.pushCount = pushCount;
    this.date = date;
    this.articleIdentifier = articleIdentifier;
    imageItems = new ArrayList<>();
    displayIndexSequence = new ArrayList<>();
  }

  public final void addPhotoUrl(String photoUrl) {
    Intrinsics.checkParameterIsNotNull(photoUrl, "url");
    // Insert the new image at a random position of the display order.
    int insertIndex = new Random(System.currentTimeMillis()).nextInt(imageItems.size() + 1);
    ImageItem imageItem = new ImageItem(photoUrl, this, null);
    imageItems.add(imageItem);
    int itemIndex = imageItems.size() - 1;
    displayIndexSequence.add(insertIndex, itemIndex);
  }

  public final ArticleIdentifier getArticleIdentifier() {
    return articleIdentifier;
  }

  public final String getAuthor() {
    return author;
  }

  /**
   * Needs at least one photo; with an empty sequence get throws IndexOutOfBoundsException.
   */
  public final int getCurrentPhotoIndex() {
    Object sequenceValue = displayIndexSequence.get(displayIndex);
    Intrinsics.checkExpressionValueIsNotNull(sequenceValue, "displayIndexSequence.get(displayIndex)");
    int photoIndex = ((Number) sequenceValue).intValue();
    return photoIndex;
  }

  public final String getCurrentPhotoUrl() {
    Object sequenceValue = displayIndexSequence.get(displayIndex);
    Intrinsics.checkExpressionValueIsNotNull(sequenceValue, "displayIndexSequence.get(displayIndex)");
    int photoIndex = ((Number) sequenceValue).intValue();
    String url = imageItems.get(photoIndex).getURL();
    return url;
  }

  public final String getDate() {
    return date;
  }

  public final PointF getFaceCenterPT() {
    return faceCenterPT;
  }

  public final boolean getFetched() {
    return fetched;
  }

  public final boolean getFetching() {
    return fetching;
  }

  public final ArrayList<ImageItem> getImageItems() {
    return imageItems;
  }

  /**
   * ImageItem does not override equals, so this matches the same instance only, and returns -1 for
   * an item not in this list.
   */
  public final int getIndexByImage(ImageItem ImageItem) {
    Intrinsics.checkParameterIsNotNull(ImageItem, "imageItem");
    return imageItems.indexOf(ImageItem);
  }

  /**
   * Returns the URL at the current position, then advances with wraparound. Example: sequence [2,
   * 0, 1] with displayIndex 2 returns photo 1's URL and sets displayIndex to 0. With no photos get
   * throws before the modulo, so a size of 0 never reaches the division.
   */
  public final String getNextRandomUrl() {
    Object sequenceValue = displayIndexSequence.get(displayIndex);
    Intrinsics.checkExpressionValueIsNotNull(sequenceValue, "displayIndexSequence.get(displayIndex)");
    int photoIndex = ((Number) sequenceValue).intValue();
    displayIndex = (displayIndex + 1) % displayIndexSequence.size();
    String url = imageItems.get(photoIndex).getURL();
    return url;
  }

  public final String getPushCount() {
    return pushCount;
  }

  public final String getTitle() {
    return title;
  }

  /**
   * Clears both lists together and resets displayIndex to the start.
   */
  public final void removeAllPhotos() {
    imageItems.clear();
    displayIndexSequence.clear();
    displayIndex = 0;
  }

  public final void setArticleIdentifier(ArticleIdentifier articleIdentifier) {
    this.articleIdentifier = articleIdentifier;
  }

  public final void setFaceCenterPT(PointF faceCenterPT) {
    this.faceCenterPT = faceCenterPT;
  }

  public final void setFetched(boolean fetched) {
    this.fetched = fetched;
  }

  public final void setFetching(boolean fetching) {
    this.fetching = fetching;
  }

  @Override
  public String toString() {
    return title + ":" + author;
  }

  // Applies the default pushCount and articleIdentifier for the arguments flagged in mask.
  public BeautyItem(String title, String author, String pushCount, String date, ArticleIdentifier articleIdentifier, int mask, DefaultConstructorMarker marker) {
    // Example: mask 0x14 replaces pushCount with "" and articleIdentifier with null; other bits
    // leave their arguments as passed.
    this(title, author, (mask & 4) != 0 ? "" : pushCount, date, (mask & 0x10) != 0 ? null : articleIdentifier);
  }
}
