package com.velvelor.breezeptt;

import com.bumptech.glide.q.a_2;

public final class AppRequestOptions extends a_2 {}
