package com.misalio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.misalio.R;

/**
 * A view binding is an object that directly references your layout's views.
 * A complete description of view binding can be found here:
 * https://developer.android.com/topic/libraries/view-binding
 *
 * <p>Generated from the module's binding configuration.
 */
public final class TaskmgrFloatingWidgetLayoutBinding implements ViewBinding {
  /**
   * The root view and taskmgrFloatingFrameLayout are the same object.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout taskmgrFloatingFrameLayout;

  @NonNull
  public final ImageView taskmgrFloatingIcon;

  private TaskmgrFloatingWidgetLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout taskmgrFloatingFrameLayout,
      @NonNull ImageView taskmgrFloatingIcon) {
    this.rootView = rootView;
    this.taskmgrFloatingFrameLayout = taskmgrFloatingFrameLayout;
    this.taskmgrFloatingIcon = taskmgrFloatingIcon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TaskmgrFloatingWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskmgrFloatingWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the parent's layout params apply. parent must not be null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.taskmgr_floating_widget_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaskmgrFloatingWidgetLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    FrameLayout taskmgrFloatingFrameLayout = (FrameLayout) rootView;

    int id;
    // The only required child is the icon. If it is absent, the break leads to the exception below
    // naming its ID.
    missingId: {
      id = R.id.taskmgr_floating_icon;
      ImageView taskmgrFloatingIcon = ViewBindings.findChildViewById(rootView, id);
      if (taskmgrFloatingIcon == null) {
        break missingId;
      }

      return new TaskmgrFloatingWidgetLayoutBinding((FrameLayout) rootView,
          taskmgrFloatingFrameLayout, taskmgrFloatingIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
