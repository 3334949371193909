/*
 * Turns the component_btn layout into typed fields. inflate loads the layout unattached and adds
 * it to the parent if asked. bind then finds the button by ID and wraps the root as a FrameLayout,
 * throwing if the button is missing.
 */
package com.milavia.quimera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milavia.quimera.R;

public final class ComponentBtnBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final Button btnQuimera;

  private ComponentBtnBinding(FrameLayout rootView, Button btnQuimera) {
    this.rootView = rootView;
    this.btnQuimera = btnQuimera;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ComponentBtnBinding inflate(LayoutInflater inflater) {
    // With no parent, the view is never attached.
    return inflate(inflater, null, false);
  }

  public static ComponentBtnBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passing false and then calling addView means bind always gets the layout root. parent must
    // be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.component_btn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ComponentBtnBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btnQuimera;
      Button btnQuimera = ViewBindings.findChildViewById(rootView, id);
      if (btnQuimera == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; any other root throws
      // ClassCastException.
      return new ComponentBtnBinding((FrameLayout) rootView, btnQuimera);
    }
    // The error message shows the missing view's resource name instead of its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
