package com.misalio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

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
public final class FloatingWidgetLayoutBinding implements ViewBinding {
  /**
   * The root view and floatingFrameLayout are the same object.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Root view of the floating widget
   */
  @NonNull
  public final FrameLayout floatingFrameLayout;

  @NonNull
  public final ImageView floatingIcon;

  @NonNull
  public final TextView messageBadge;

  private FloatingWidgetLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout floatingFrameLayout, @NonNull ImageView floatingIcon,
      @NonNull TextView messageBadge) {
    this.rootView = rootView;
    this.floatingFrameLayout = floatingFrameLayout;
    this.floatingIcon = floatingIcon;
    this.messageBadge = messageBadge;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatingWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatingWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the parent's layout params apply. parent must not be null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.floating_widget_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatingWidgetLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    FrameLayout floatingFrameLayout = (FrameLayout) rootView;

    int id;
    // id holds the last requested view, so a break reports the child that was missing.
    missingId: {
      id = R.id.floating_icon;
      ImageView floatingIcon = ViewBindings.findChildViewById(rootView, id);
      if (floatingIcon == null) {
        break missingId;
      }

      id = R.id.message_badge;
      TextView messageBadge = ViewBindings.findChildViewById(rootView, id);
      if (messageBadge == null) {
        break missingId;
      }

      return new FloatingWidgetLayoutBinding((FrameLayout) rootView, floatingFrameLayout,
          floatingIcon, messageBadge);
    }
    // Reached only when a child lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
