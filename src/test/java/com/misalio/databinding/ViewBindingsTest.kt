/*
 * Checks the generated view bindings against their layouts under Robolectric. Inflating each
 * binding must give views whose hints and IDs match the layout. Binding a view tree that lacks a
 * required view must throw a NullPointerException whose message names that view's resource ID.
 * Both tests use one LayoutInflater built from the Robolectric application.
 */
package com.misalio.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.misalio.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewBindingsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val inflater = LayoutInflater.from(app)

  @Test
  fun eachBindingBindsItsLayout() {
    val task = ActivityConfigNewInferTaskBinding.inflate(inflater)
    // The five edit fields are expected to carry hints equal to their setting keys, in this order.
    assertEquals(listOf("sys_prompt_start", "sys_prompt_end", "antiprompt", "input_prefix", "input_suffix"), with(task) {
      listOf(editTextSysPromptStart, editTextSysPromptEnd, editTextAntiprompt, editTextInputPrefix, editTextInputSuffix)
    }.map { it.hint.toString() })
    assertEquals(R.id.spinnerFileSelect, task.spinnerFileSelect.id)

    val parent = FrameLayout(app)
    // With attachToParent true, the inflated root becomes the parent's first child, which the next
    // assertion checks.
    val floating = FloatingWidgetLayoutBinding.inflate(inflater, parent, true)
    assertSame(floating.root, parent.getChildAt(0))
    assertEquals(listOf(R.id.floating_frame_layout, R.id.floating_icon, R.id.message_badge),
      listOf(floating.floatingFrameLayout.id, floating.floatingIcon.id, floating.messageBadge.id))
    assertEquals(R.id.taskmgr_floating_icon, TaskmgrFloatingWidgetLayoutBinding.inflate(inflater).taskmgrFloatingIcon.id)
  }

  @Test
  fun bindNamesTheMissingView() {
    // Inflates a layout with no parent and removes one view from its root, so bind finds every
    // view except that one.
    fun without(layout: Int, id: Int) = (inflater.inflate(layout, null) as ViewGroup).apply { removeView(findViewById(id)) }
    fun missing(bind: (View) -> Any, root: View) = assertThrows(NullPointerException::class.java) { bind(root) }.message
    assertEquals("Missing required view with ID: com.misalio:id/editTextInputSuffix", missing(ActivityConfigNewInferTaskBinding::bind,
      without(R.layout.activity_config_new_infer_task, R.id.editTextInputSuffix)))
    assertEquals("Missing required view with ID: com.misalio:id/message_badge", missing(FloatingWidgetLayoutBinding::bind,
      without(R.layout.floating_widget_layout, R.id.message_badge)))
    // An empty FrameLayout has no children, so the widget's icon is missing and the message names
    // it.
    assertEquals("Missing required view with ID: com.misalio:id/taskmgr_floating_icon",
      missing(TaskmgrFloatingWidgetLayoutBinding::bind, FrameLayout(app)))
  }
}
