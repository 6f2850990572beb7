package com.meedan;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for react-native-share-menu's ShareMenuPackage, which has no getShareMenuModule(): it
 * creates the real ShareMenuModule and keeps it, as CalrifenPackage keeps its module.
 */
public class ShareMenuPackage implements ReactPackage {
  private ShareMenuModule shareMenuModule;

  public ShareMenuModule getShareMenuModule() {
    return shareMenuModule;
  }

  @NonNull
  @Override
  public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
    shareMenuModule = new ShareMenuModule(reactContext);
    return Collections.singletonList(shareMenuModule);
  }

  @NonNull
  @Override
  public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
