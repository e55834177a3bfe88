/*
 * Builds the React Native host from autolinked and hand-added native packages, and turns app-wide
 * foreground and background changes into local broadcasts. On create, native libraries are loaded
 * first, then the process lifecycle observer is registered, then Expo's dispatcher is told;
 * configuration changes are also forwarded to the dispatcher. Each broadcast has the action
 * com.misalio.LlamaCppServiceLifecycle and an eventName of FOREGROUND or BACKGROUND.
 */
package com.misalio

import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.k2fsa.sherpa.onnx.SherpaPackage
import com.misalio.agentosintegrations.AgentOSIntegrationsPackage
import com.misalio.ctranslate2.CTranslate2Package
import com.misalio.cubism.CubismPackage
import com.misalio.executorch.ExecutorchPackage
import com.misalio.litertlm.LiteRtLmPackage
import com.misalio.llamacpp.LlamaCppPackage
import com.misalio.lvdb.LvdbPackage
import com.misalio.pdf.LaylaPdfParserPackage
import com.misalio.sd.StableDiffusionPackage
import com.misalio.taskmgr.TaskMgrPackage
import com.misalio.tokenizers.TokenizersPackage
import com.misalio.utils.LaylaNativeUtilsPackage
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

class MainApplication : Application(), ReactApplication {

  /**
   * Expo's wrapper sits around the default host, and the anonymous subclass sets the package list,
   * the entry module and the engine flags.
   */
  override val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            override fun getPackages(): List<ReactPackage> {
              // PackageList holds the autolinked packages in a mutable list, so the hand-written
              // packages below are appended to that same list.
              val packages = PackageList(this).packages
              packages.add(LlamaCppPackage())
              packages.add(SherpaPackage())
              packages.add(LvdbPackage())
              packages.add(TokenizersPackage())
              packages.add(LaylaPdfParserPackage())
              packages.add(LaylaNativeUtilsPackage())
              packages.add(CTranslate2Package())
              packages.add(TaskMgrPackage())
              packages.add(StableDiffusionPackage())
              packages.add(CubismPackage())
              packages.add(AgentOSIntegrationsPackage())

              packages.add(ExecutorchPackage())
              packages.add(LiteRtLmPackage())

              // Packages that cannot be autolinked are added manually above
              return packages
            }

            override fun getJSMainModuleName(): String = "index"

            // Developer support is off whatever the build type.
            override fun getUseDeveloperSupport(): Boolean = false

            // The old architecture is used, with Hermes as the JS engine.
            override val isNewArchEnabled: Boolean = false
            override val isHermesEnabled: Boolean = true
          })

  /**
   * This is a getter, so every read calls createReactHost again with the same reactNativeHost.
   */
  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  /**
   * It observes the whole process rather than one activity: onStart fires when the first activity
   * becomes visible, and onStop fires a little after the last one stops.
   */
  class AppLifecycleListener (private val mainAppRef: MainApplication) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {

      val broadcastIntent = Intent("com.misalio.LlamaCppServiceLifecycle")

      // msg is always empty, so receivers can only tell the events apart by eventName.
      broadcastIntent.apply {
        putExtra("eventName", "FOREGROUND")
        putExtra("msg", "")
      }
      LocalBroadcastManager.getInstance(mainAppRef).sendBroadcast(broadcastIntent)
    }

    override fun onStop(owner: LifecycleOwner) {

      val broadcastIntent = Intent("com.misalio.LlamaCppServiceLifecycle")

      broadcastIntent.apply {
        putExtra("eventName", "BACKGROUND")
        putExtra("msg", "")
      }
      LocalBroadcastManager.getInstance(mainAppRef).sendBroadcast(broadcastIntent)

    }
  }

  override fun onCreate() {
    super.onCreate()
    // Native libraries have to be loaded before any React Native or native module code runs.
    SoLoader.init(this, OpenSourceMergedSoMapping)

    // ProcessLifecycleOwner.get() has to be called on the main thread, and Application.onCreate
    // runs there.
    ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleListener(this))

    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
