/*
 * Connects the activity_config_new_infer_task layout to typed fields holding its five text inputs
 * and one spinner. Either inflate overload builds the view tree and hands it to bind, which looks
 * up each child by id in a fixed order and builds the binding only when all six are found. If any
 * is absent, bind throws a NullPointerException naming the first missing id. Callers then read the
 * public fields directly and use getRoot for the whole tree.
 */
package com.misalio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.misalio.R;

public final class ActivityConfigNewInferTaskBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editTextAntiprompt;

  @NonNull
  public final EditText editTextInputPrefix;

  @NonNull
  public final EditText editTextInputSuffix;

  @NonNull
  public final EditText editTextSysPromptEnd;

  @NonNull
  public final EditText editTextSysPromptStart;

  @NonNull
  public final Spinner spinnerFileSelect;

  private ActivityConfigNewInferTaskBinding(@NonNull LinearLayout rootView,
      @NonNull EditText editTextAntiprompt, @NonNull EditText editTextInputPrefix,
      @NonNull EditText editTextInputSuffix, @NonNull EditText editTextSysPromptEnd,
      @NonNull EditText editTextSysPromptStart, @NonNull Spinner spinnerFileSelect) {
    this.rootView = rootView;
    this.editTextAntiprompt = editTextAntiprompt;
    this.editTextInputPrefix = editTextInputPrefix;
    this.editTextInputSuffix = editTextInputSuffix;
    this.editTextSysPromptEnd = editTextSysPromptEnd;
    this.editTextSysPromptStart = editTextSysPromptStart;
    this.spinnerFileSelect = spinnerFileSelect;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConfigNewInferTaskBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the root stays detached and gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConfigNewInferTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching so the parent's layout params still apply, then adds the
    // view itself; attachToParent true needs a non-null parent, or addView throws.
    View root = inflater.inflate(R.layout.activity_config_new_infer_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConfigNewInferTaskBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step stores its id before searching, so a break leaves id holding the first view not
    // found and skips the later lookups.
    missingId: {
      id = R.id.editTextAntiprompt;
      EditText editTextAntiprompt = ViewBindings.findChildViewById(rootView, id);
      if (editTextAntiprompt == null) {
        break missingId;
      }

      id = R.id.editTextInputPrefix;
      EditText editTextInputPrefix = ViewBindings.findChildViewById(rootView, id);
      if (editTextInputPrefix == null) {
        break missingId;
      }

      id = R.id.editTextInputSuffix;
      EditText editTextInputSuffix = ViewBindings.findChildViewById(rootView, id);
      if (editTextInputSuffix == null) {
        break missingId;
      }

      id = R.id.editTextSysPromptEnd;
      EditText editTextSysPromptEnd = ViewBindings.findChildViewById(rootView, id);
      if (editTextSysPromptEnd == null) {
        break missingId;
      }

      id = R.id.editTextSysPromptStart;
      EditText editTextSysPromptStart = ViewBindings.findChildViewById(rootView, id);
      if (editTextSysPromptStart == null) {
        break missingId;
      }

      id = R.id.spinnerFileSelect;
      Spinner spinnerFileSelect = ViewBindings.findChildViewById(rootView, id);
      if (spinnerFileSelect == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityConfigNewInferTaskBinding((LinearLayout) rootView, editTextAntiprompt,
          editTextInputPrefix, editTextInputSuffix, editTextSysPromptEnd, editTextSysPromptStart,
          spinnerFileSelect);
    }
    // Example: if only editTextInputSuffix is absent, id still holds R.id.editTextInputSuffix, and
    // getResourceName turns it into that view's full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
