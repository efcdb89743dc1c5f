package com.bumptech.glide;

import android.content.Context;

import com.velvelor.breezeptt.AppRequestOptions;

import java.util.Collections;
import java.util.Set;

/**
 * The class Glide looks up by name at start-up (what Glide's annotation processor would write for
 * the app's module). It hands Glide the app's module, AppRequestOptions, and the factory that makes
 * every RequestManager an AppGlideRequests, so the cast in GlideHelper holds.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final AppRequestOptions appGlideModule;

  GeneratedAppGlideModuleImpl() {
    appGlideModule = new AppRequestOptions();
  }

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  public Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }

  @Override
  GeneratedRequestManagerFactory getRequestManagerFactory() {
    return new GeneratedRequestManagerFactory();
  }
}
