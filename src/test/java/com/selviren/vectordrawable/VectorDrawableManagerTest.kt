/*
 * Builds the VectorDrawable view as React would for a `resourceName` prop and checks which
 * drawable it shows. A known name loads that drawable resource; an unknown name leaves the image
 * empty.
 */
package com.selviren.vectordrawable

import android.widget.ImageView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.misalio.JsSide
import com.misalio.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VectorDrawableManagerTest {
  private val js = JsSide(RuntimeEnvironment.getApplication())

  /** Creates the view as React does for <VectorDrawable resourceName={name} />. */
  @Suppress("UNCHECKED_CAST")
  private fun show(name: String) = (js.viewManagers["VectorDrawable"] as ViewManager<ImageView, *>).createView(
    1, ThemedReactContext(js.context, js.context), ReactStylesDiffMap(JavaOnlyMap.of("resourceName", name)),
    null, JSResponderHandler())

  @Test
  fun showsTheNamedDrawableAndNothingForAnUnknownName() {
    // Robolectric records the resource id a drawable was created from, which ties the image to
    // `R.drawable.plugin`.
    assertEquals(R.drawable.plugin, shadowOf(show("plugin").drawable).createdFromResId)
    assertNull(show("no_such_drawable").drawable)
  }
}
