/*
 * Static helpers, each wrapping a single framework constructor or cast and returning its result
 * unchanged.
 */
package androidx.core.os

import android.graphics.RenderNode
import android.graphics.text.LineBreakConfig
import android.os.OutcomeReceiver
import android.text.BoringLayout
import android.text.Layout
import android.text.TextPaint
import android.text.TextUtils

/* Outlined constructor calls and casts for classes from newer API levels. */
object ApiModelOutlines {
  /**
   * JvmStatic lets Java callers invoke each helper as a static method on ApiModelOutlines, without
   * going through INSTANCE.
   */
  @JvmStatic
  fun createRenderNode(name: String): RenderNode {
    return RenderNode(name)
  }

  @JvmStatic
  fun createLineBreakConfigBuilder(): LineBreakConfig.Builder {
    return LineBreakConfig.Builder()
  }

  @JvmStatic
  fun castOutcomeReceiver(outcomeReceiver: Any?): OutcomeReceiver<*, *>? {
    // A null argument yields null; a non-null object of another type throws ClassCastException,
    // and the star projections leave the type arguments unchecked.
    return outcomeReceiver as OutcomeReceiver<*, *>?
  }

  @JvmStatic
  fun createBoringLayout(
    source: CharSequence, paint: TextPaint,
    outerWidth: Int, align: Layout.Alignment, spacingMult: Float,
    spacingAdd: Float, metrics: BoringLayout.Metrics,
    includePad: Boolean, ellipsis: TextUtils.TruncateAt?,
    ellipsisWidth: Int, useFallbackLineSpacing: Boolean
  ): BoringLayout {
    // Every argument is forwarded in the same order to the BoringLayout constructor, including a
    // null ellipsis.
    return BoringLayout(
      source, paint, outerWidth, align, spacingMult, spacingAdd,
      metrics, includePad, ellipsis, ellipsisWidth, useFallbackLineSpacing
    )
  }
}
