package com.drasazo;

import collections.Lists;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import checks.Checks;

import java.util.List;

/**
 * Exposes exactly one view manager, the pager view, and no native modules.
 */
public final class PagerViewPackage implements ReactPackage {
  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    Checks.checkNotNullParameter(reactContext, "reactContext");

    return Lists.listOf(new PagerViewViewManager());
  }

  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    Checks.checkNotNullParameter(reactContext, "reactContext");

    return Lists.emptyList();
  }
}
