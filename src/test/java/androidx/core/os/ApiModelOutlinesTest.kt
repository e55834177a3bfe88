/*
 * Runs under Robolectric and checks that the ApiModelOutlines helpers return working platform
 * objects. castOutcomeReceiver must pass null and receivers through unchanged and throw for
 * anything else.
 */
package androidx.core.os

import android.graphics.text.LineBreakConfig
import android.os.OutcomeReceiver
import android.text.BoringLayout
import android.text.Layout
import android.text.TextPaint
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiModelOutlinesTest {
  @Test
  fun helpersReturnTheirObjects() {
    // An alpha set on the returned node reads back unchanged.
    assertEquals(0.5f, ApiModelOutlines.createRenderNode("list").apply { setAlpha(0.5f) }.alpha)
    val strict = LineBreakConfig.LINE_BREAK_STYLE_STRICT
    assertEquals(strict, ApiModelOutlines.createLineBreakConfigBuilder().setLineBreakStyle(strict).build().lineBreakStyle)
    val paint = TextPaint()
    // "Hello" fits on one line, so isBoring returns metrics and the layout must report width 200
    // and one line.
    val layout = ApiModelOutlines.createBoringLayout("Hello", paint, 200, Layout.Alignment.ALIGN_NORMAL,
      1f, 0f, BoringLayout.isBoring("Hello", paint), false, null, 0, false)
    assertEquals(listOf("Hello", 200, 1), listOf(layout.text.toString(), layout.width, layout.lineCount))
  }

  @Test
  fun castOutcomeReceiverPassesNullAndReceiversOnly() {
    assertNull(ApiModelOutlines.castOutcomeReceiver(null))
    val receiver = OutcomeReceiver<String, Exception> { }
    // The very same instance comes back, not a wrapper.
    assertSame(receiver, ApiModelOutlines.castOutcomeReceiver(receiver))
    // A String is not an OutcomeReceiver, so the cast fails.
    assertThrows(ClassCastException::class.java) { ApiModelOutlines.castOutcomeReceiver("not a receiver") }
  }
}
