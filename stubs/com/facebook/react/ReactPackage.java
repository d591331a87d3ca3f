// Stand-in for React Native's ReactPackage: what a package hands the React Native host.
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
  List createViewManagers(ReactApplicationContext reactContext);

  List createNativeModules(ReactApplicationContext reactContext);
}
