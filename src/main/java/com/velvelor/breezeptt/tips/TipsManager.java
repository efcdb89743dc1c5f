/*
 * A singleton that records when the image-zoom tips were first shown and keeps that time in the
 * "Tips" SharedPreferences. The static block builds the Kotlin property metadata, the instance and
 * a lazy delegate backed by SharedPrefsProvider. getSharedPref resolves the delegate on first
 * access. isWithinTipWindow stores the first-show time on its first call, then reports whether
 * less than a day has passed since.
 */
package com.velvelor.breezeptt.tips;

import android.content.SharedPreferences;

import java.util.Date;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class TipsManager {
   static final KProperty[] propertyDelegates;
   public static final TipsManager INSTANCE;
   private static final Lazy sharedPrefDelegate;

   static {
      PropertyReference1Impl sharedPrefProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(TipsManager.class), "sharedPref", "getSharedPref()Landroid/content/SharedPreferences;");
      Reflection.property1(sharedPrefProperty);
      propertyDelegates = new KProperty[]{sharedPrefProperty};
      TipsManager instance = new TipsManager();
      INSTANCE = instance;
      sharedPrefDelegate = LazyKt.lazy(SharedPrefsProvider.INSTANCE);
   }

   private TipsManager() {
   }

   /**
    * Returns true within one day after the image zoom tips were first shown.
    */
   public final boolean isWithinTipWindow() {
      // 0 means no time is recorded yet. In that case the current time is both used and stored, so
      // the first call returns true because 0 is less than 86400000.
      long firstShowTime = this.getSharedPref().getLong("showImageZoomTipsFirstShowTime", 0L);
      Date now = new Date();
      Date firstShowDate;
      if (firstShowTime != 0L) {
         firstShowDate = new Date(firstShowTime);
      } else {
         firstShowDate = now;
      }

      if (firstShowTime == 0L) {
         this.getSharedPref().edit().putLong("showImageZoomTipsFirstShowTime", now.getTime()).apply();
      }

      // Example: a call 25 hours after the stored time gives 90000000 ms, which is not below
      // 86400000, so it returns false.
      long nowMillis = now.getTime();
      long firstShowMillis = firstShowDate.getTime();
      // one day in milliseconds
      return nowMillis - firstShowMillis < (long)86400000;
   }

   public final SharedPreferences getSharedPref() {
      Lazy delegate = sharedPrefDelegate;
      KProperty property = propertyDelegates[0];
      return (SharedPreferences)delegate.getValue();
   }
}
