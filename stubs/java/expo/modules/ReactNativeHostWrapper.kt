// Stands in for Expo's expo.modules.ReactNativeHostWrapper, which Expo ships only as Gradle-built
// sources. It answers with the wrapped host's packages and settings (the host's getters are
// protected, so they are called reflectively, as Expo does); there are no Expo packages to add.
package expo.modules

import android.app.Application
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost

class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) :
    DefaultReactNativeHost(application) {

  @Suppress("UNCHECKED_CAST")
  private fun <T> call(declaringClass: Class<*>, name: String): T =
      declaringClass.getDeclaredMethod(name).apply { isAccessible = true }.invoke(host) as T

  override fun getPackages(): List<ReactPackage> = call(ReactNativeHost::class.java, "getPackages")

  override fun getJSMainModuleName(): String = call(ReactNativeHost::class.java, "getJSMainModuleName")

  override fun getUseDeveloperSupport(): Boolean = host.useDeveloperSupport

  override val isNewArchEnabled: Boolean
    get() = call(DefaultReactNativeHost::class.java, "isNewArchEnabled")

  override val isHermesEnabled: Boolean?
    get() = call(DefaultReactNativeHost::class.java, "isHermesEnabled")

  companion object {
    /** Builds the React host from the wrapper's packages and settings. */
    @JvmStatic
    fun createReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
        DefaultReactHost.getDefaultReactHost(context, reactNativeHost)
  }
}
