// Stands in for Expo's expo.modules.ReactActivityDelegateWrapper, which Expo ships only as
// Gradle-built sources. Every call ReactActivity makes goes to the wrapped delegate (its
// protected members reflectively, as Expo does); there are no Expo activity listeners to add.
// isNewArchEnabled is taken as Expo takes it; without Expo modules nothing depends on it.
package expo.modules

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.modules.core.PermissionListener

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    isNewArchEnabled: Boolean,
    private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, null) {

  private fun method(name: String, vararg types: Class<*>) =
      ReactActivityDelegate::class.java.getDeclaredMethod(name, *types).apply { isAccessible = true }

  override fun getReactNativeHost(): ReactNativeHost =
      method("getReactNativeHost").invoke(delegate) as ReactNativeHost

  override fun getReactDelegate(): ReactDelegate? =
      method("getReactDelegate").invoke(delegate) as ReactDelegate?

  override fun loadApp(appKey: String?) {
    method("loadApp", String::class.java).invoke(delegate, appKey)
  }

  override fun getReactHost(): ReactHost? = delegate.reactHost

  override fun getReactInstanceManager(): ReactInstanceManager = delegate.reactInstanceManager

  override fun getMainComponentName(): String? = delegate.mainComponentName

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()

  override fun onUserLeaveHint() = delegate.onUserLeaveHint()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
      delegate.onActivityResult(requestCode, resultCode, data)

  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = delegate.onKeyDown(keyCode, event)

  override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean = delegate.onKeyUp(keyCode, event)

  override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean =
      delegate.onKeyLongPress(keyCode, event)

  override fun onBackPressed(): Boolean = delegate.onBackPressed()

  override fun onNewIntent(intent: Intent?): Boolean = delegate.onNewIntent(intent)

  override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)

  override fun onConfigurationChanged(newConfig: Configuration?) =
      delegate.onConfigurationChanged(newConfig)

  override fun requestPermissions(permissions: Array<String>?, requestCode: Int, listener: PermissionListener?) =
      delegate.requestPermissions(permissions, requestCode, listener)

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?) =
      delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
}
