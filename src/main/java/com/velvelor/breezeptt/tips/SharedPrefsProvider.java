/*
 * A no-argument Kotlin function object that returns the app's "Tips" SharedPreferences in mode 0.
 * TipsManager hands its single INSTANCE to LazyKt.lazy, so the preferences are fetched on first
 * use.
 */
package com.velvelor.breezeptt.tips;

import android.content.SharedPreferences;

import com.velvelor.breezeptt.PTTApplication;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SharedPrefsProvider extends Lambda<SharedPreferences> implements Function0<SharedPreferences> {
   public static final SharedPrefsProvider INSTANCE = new SharedPrefsProvider();

   SharedPrefsProvider() {
      super(0);
   }

   @Override
   public final SharedPreferences invoke() {
      return PTTApplication.getInstance().getSharedPreferences("Tips", 0);
   }
}
