package com.misalio

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader
import com.facebook.soloader.nativeloader.NativeLoaderDelegate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's part that the device does before MainApplication.onCreate: React Native's own native
 * libraries can't load on the JVM, so SoLoader runs in its test mode with no native sources.
 */
@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic
    @Implementation
    fun init(context: Context, mapping: ExternalSoMapping) {
      SoLoader.setInTestMode()
      NativeLoader.initIfUninitialized(object : NativeLoaderDelegate {
        override fun loadLibrary(name: String, flags: Int) = true
        override fun getLibraryPath(name: String): String? = null
        override fun getSoSourcesVersion() = 0
      })
      ReactNativeFeatureFlagsForTests.setUp()
    }
  }
}

/** Maps and arrays that JavaScript receives, without React Native's native containers. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}
