/*
 * Extends Glide's AppGlideModule without overriding any hook, so Glide's default configuration
 * applies.
 */
package com.velvelor.breezeptt;

import com.bumptech.glide.module.AppGlideModule;

public final class AppRequestOptions extends AppGlideModule {}
