/*
 * Static bind hook that takes a PushCallback; its body performs no action.
 */
package com.velvelor.breezeptt.articleView.items;

public final class PushBinder {

  public static void bind(PushInput.PushCallback callback) {
  }
}
