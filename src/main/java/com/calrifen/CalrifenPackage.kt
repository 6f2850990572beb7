/*
 * Registers a single native module with React Native and no view managers, and keeps the module it
 * creates so other code can reach it later.
 */
package com.calrifen

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class CalrifenPackage : ReactPackage {
  var calrifenModule: CalrifenModule? = null
    private set

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    // Each call replaces the stored module with a new instance.
    calrifenModule = CalrifenModule(reactContext)
    return listOf(calrifenModule!!)
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
