/*
 * Registers a single PagerViewViewManager as a React Native view manager and no native modules.
 * Both methods reject a null context, and each call creates a new manager instance.
 */
package com.drasazo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class PagerViewPackage implements ReactPackage {
  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    Objects.requireNonNull(reactContext, "reactContext");

    return Collections.singletonList(new PagerViewViewManager());
  }

  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    Objects.requireNonNull(reactContext, "reactContext");

    return Collections.emptyList();
  }
}
