// Stands in for Expo's expo.modules.ApplicationLifecycleDispatcher, which Expo ships only as
// Gradle-built sources. It forwards to Expo modules' application lifecycle listeners; this app
// links no Expo module, so there are none and both calls do nothing.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) {
  }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
  }
}
