package com.drasazo;

import kotlin.collections.CollectionsKt;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Exposes exactly one view manager, the pager view, and no native modules.
 */
public final class PagerViewPackage implements ReactPackage {
  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    Intrinsics.checkNotNullParameter(reactContext, "reactContext");

    return CollectionsKt.listOf(new PagerViewViewManager());
  }

  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    Intrinsics.checkNotNullParameter(reactContext, "reactContext");

    return CollectionsKt.emptyList();
  }
}
