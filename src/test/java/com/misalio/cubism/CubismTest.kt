/*
 * Tests CubismViewManager and RNCubism against the Cubism bridge, which is observed only through
 * the lines it logs under the CubismJni tag. ShadowLog keeps those lines in order. awaitBridge
 * polls for up to five seconds because the GL thread writes them asynchronously. Views come from
 * the manager with a themed context over JsSide's React context, and props go through
 * updateProperties. flushGl queues a latch on the GL thread to wait for everything queued before
 * it. The tests cover when the GL view is built, how props, module methods, lip sync and touch or
 * gyroscope input reach the bridge, and cleanup on drop.
 */
package com.misalio.cubism

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.audiofx.Visualizer
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.misalio.JsSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowVisualizer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CubismTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = JsSide(app)
  private val manager = js.viewManagers["CubismView"] as CubismViewManager

  /** What the Cubism bridge logged, oldest first. */
  private fun bridge() = ShadowLog.getLogsForTag("CubismJni").map { it.msg }

  /**
   * lastOrNull returns the newest matching line, so a value logged repeatedly, such as a lip-sync
   * level, is matched by its latest entry. On timeout the message lists every line logged so far.
   */
  private fun awaitBridge(prefix: String): String {
    val end = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < end) {
      bridge().lastOrNull { it.startsWith(prefix) }?.let { return it }
      Thread.sleep(10)
    }
    throw AssertionError("bridge never got $prefix; got ${bridge()}")
  }

  /**
   * The container is created with null props and state, so it has no GL child until props arrive.
   */
  private fun newView() = manager.createView(1, ThemedReactContext(js.context, app), null, null, JSResponderHandler())

  /**
   * A null value is sent as the prop being cleared.
   */
  private fun prop(view: FrameLayout, name: String, value: String?) =
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(name, value)))

  private fun glView(container: FrameLayout) = container.getChildAt(0) as CubismGLSurfaceView

  /** Returns once the GL thread has run everything queued before. */
  private fun flushGl(view: GLSurfaceView) {
    val done = CountDownLatch(1)
    // GLSurfaceView runs queued events in order on its own thread, so the latch counts down only
    // after all earlier queued work. The five-second bound fails the test instead of hanging it.
    view.queueEvent { done.countDown() }
    assertTrue(done.await(5, TimeUnit.SECONDS))
  }

  private fun touch(view: View, action: Int, x: Float, y: Float) =
    view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

  @Test
  fun cubismViewHandsItsPropsToTheBridgeAndCleansUpOnDrop() {
    val container = newView()
    prop(container, "modelDirectoryName", "Hiyori")
    prop(container, "modelPath", "/models")
    prop(container, "backgroundImagePath", "file:///pics/bg.png")

    assertTrue(container.getChildAt(0) is CubismGLSurfaceView)
    assertTrue(ShadowLog.getLogsForTag("GLRenderer").any { it.msg == "Background image: /pics/bg.png" })
    assertTrue(awaitBridge("nativeOnStart").contains("state=started model=/models/Hiyori"))

    manager.onDropViewInstance(container)
    assertEquals(0, container.childCount)
    awaitBridge("nativeOnDestroy")
    // nativeOnStop must be logged before nativeOnDestroy, so dropping the view stops the bridge
    // before destroying it.
    assertTrue(bridge().indexOfLast { it.startsWith("nativeOnStop") } < bridge().indexOfLast { it.startsWith("nativeOnDestroy") })
  }

  @Test
  fun glViewIsBuiltOnceAllThreePropsArrivedInAnyOrder() {
    // Two orders of the three props are tried, with backgroundImagePath first set to null. The
    // view must appear only when the last prop arrives, whichever one it is. An empty background
    // path counts as given, while null does not.
    for (order in listOf(listOf(2, 1, 0), listOf(0, 2, 1))) {
      val props = listOf("modelDirectoryName" to "Mark", "modelPath" to "/m", "backgroundImagePath" to "")
      val container = newView()
      prop(container, "backgroundImagePath", null)
      order.take(2).forEach { prop(container, props[it].first, props[it].second) }
      assertEquals(0, container.childCount)
      prop(container, props[order[2]].first, props[order[2]].second)
      assertEquals(1, container.childCount)
      // Later prop changes keep the first view.
      val first = container.getChildAt(0)
      // Changing modelPath after the view exists neither replaces it nor reaches the bridge, as
      // the /other check at the end confirms.
      prop(container, "modelPath", "/other")
      assertTrue(container.getChildAt(0) === first)
      manager.onDropViewInstance(container)
    }
    // Each of the two passes sent /m to the bridge once, so the count is exactly two.
    assertEquals(2, bridge().count { it == "SetModelPath: /m" })
    assertTrue(bridge().none { it.contains("/other") })
  }

  @Test
  fun cubismMethodsReachTheBridge() {
    val cubism = js.module<RNCubism>()
    val c = js.call()
    // setExpression settles its promise with a null value. The scale, translate and lip-sync
    // setters take no promise and log with three decimals.
    cubism.setExpression("smile", c.promise)
    assertEquals(null, c.await().value)
    cubism.setModelScale(1.5f)
    cubism.setModelTranslateX(-0.25f)
    cubism.setModelTranslateY(0.5f)
    cubism.setModelLipSyncParameterValue(0.75f)
    assertEquals(listOf("setExpression: smile", "setModelScale: 1.500", "setModelTranslateX: -0.250",
      "setModelTranslateY: 0.500", "setModelLipSyncParameterValue: 0.750"), bridge())
  }

  @Test
  fun lipSyncNeedsRecordAudioAndStopSendsZero() {
    val cubism = js.module<RNCubism>()
    // MODIFY_AUDIO_SETTINGS alone is not enough: without RECORD_AUDIO, start and stop must leave
    // the bridge untouched, not even logging the zero on stop.
    shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS)
    cubism.startLipSync()
    cubism.stopLipSync()
    assertTrue(bridge().isEmpty())

    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    cubism.startLipSync()
    // A peak of -300 mB (-3 dB, 0.708 linear) opens the mouth to (0.708 - 0.5) / 0.3.
    val visualizer = RNCubism::class.java.getDeclaredField("visualizer").apply { isAccessible = true }.get(cubism)
    // The source answers every visualizer poll with the same readings, so the bridge keeps getting
    // the same mouth value until lip sync stops.
    shadowOf(visualizer as Visualizer).setSource(object : ShadowVisualizer.VisualizerSource {
      override fun getPeakRms(m: Visualizer.MeasurementPeakRms): Int { m.mPeak = -300; m.mRms = -600; return Visualizer.SUCCESS }
    })
    awaitBridge("setModelLipSyncParameterValue: 0.693")
    // A value set by hand while lip sync runs is overridden by stop, which must log 0.000 as the
    // final bridge line.
    cubism.setModelLipSyncParameterValue(0.9f)
    cubism.stopLipSync()
    assertEquals("setModelLipSyncParameterValue: 0.000", bridge().last())
  }

  @Test
  fun withoutGyroscopeTouchesDriveTheGaze() {
    val container = newView()
    prop(container, "modelDirectoryName", "Hiyori")
    prop(container, "modelPath", "/models")
    prop(container, "backgroundImagePath", "")
    val view = glView(container)
    // The GL thread runs the touches after the UI thread has reused the event for the next one.
    val gl = CountDownLatch(1)
    // Blocking the GL thread holds the three touches in its queue while the one MotionEvent is
    // changed between them. The distinct expected coordinates therefore require each touch's
    // values to be taken before the event changes.
    view.queueEvent { gl.await() }
    val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0)
    view.onTouchEvent(event)
    for ((action, x) in listOf(MotionEvent.ACTION_MOVE to 30f, MotionEvent.ACTION_UP to 50f)) {
      event.action = action
      // y is set to x + 10, giving 30,40 for the move and 50,60 for the up. ACTION_UP is expected
      // to end dragging.
      event.setLocation(x, x + 10f)
      view.onTouchEvent(event)
    }
    gl.countDown()
    // Once the latch opens, flushGl waits until the three queued touches have run.
    flushGl(view)
    assertEquals(listOf("nativeOnTouchesBegan: 10.00,20.00 dragging=1", "nativeOnTouchesMoved: 30.00,40.00 dragging=1",
      "nativeOnTouchesEnded: 50.00,60.00 dragging=0"), bridge().filter { it.startsWith("nativeOnTouches") })
  }

  @Test
  fun gyroscopeDrivesTheGazeAndSwallowsTouches() {
    val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
    sensors.addSensor(gyro)
    val container = newView()
    prop(container, "modelDirectoryName", "Hiyori")
    prop(container, "modelPath", "/models")
    prop(container, "backgroundImagePath", "")
    val view = glView(container)
    // The 1000 by 2000 layout fixes the view size, so the gyroscope gaze is expected to start at
    // the centre, 500,1000.
    container.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
    container.layout(0, 0, 1000, 2000)
    // onTouchEvent returns true and consumes the touch, yet the first bridge touch is expected at
    // the centre rather than at 10,20.
    assertTrue(touch(view, MotionEvent.ACTION_DOWN, 10f, 20f))

    // rad/s about x and y: a move of 100,50 px; one inside the 25 px dead zone; one past the left
    // edge (clamped to 0 and dropped); one past the right edge (clamped).
    for (rate in listOf(floatArrayOf(0.25f, -0.5f, 0f), floatArrayOf(0.1f, -0.1f, 0f),
      floatArrayOf(0f, 5f, 0f), floatArrayOf(0f, -5f, 0f))) {
      // After each sensor event, flushGl waits for the GL thread, so bridge lines follow sensor
      // order. The expected lines are the begin, the 100,50 move to 600,1050, one move clamped to
      // x 1000, and an end at that point on drop. The dead-zone and left-edge events are expected
      // to add no line.
      sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(rate).build())
      flushGl(view)
    }
    manager.onDropViewInstance(container)
    awaitBridge("nativeOnDestroy")
    assertEquals(listOf("nativeOnTouchesBegan: 500.00,1000.00 dragging=1", "nativeOnTouchesMoved: 600.00,1050.00 dragging=1",
      "nativeOnTouchesMoved: 1000.00,1000.00 dragging=1", "nativeOnTouchesEnded: 1000.00,1000.00 dragging=0"),
      bridge().filter { it.startsWith("nativeOnTouches") })
    // Dropping the view must unregister its gyroscope listener.
    assertTrue(sensors.listeners.isEmpty())
  }
}
