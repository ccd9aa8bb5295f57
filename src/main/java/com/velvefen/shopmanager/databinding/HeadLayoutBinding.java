/*
 * Binds the shared header's back and title views so pages can set the title and the back action.
 * It offers only bind, which takes the header root that pages find by ID; that root must be a
 * FrameLayout.
 */
package com.velvefen.shopmanager.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvefen.shopmanager.R;

/**
 * Holds the views of the head_layout layout, bound from the view its include names.
 */
public final class HeadLayoutBinding implements ViewBinding {
  /**
   * The header root passed to bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvTitle;

  /**
   * Reached only from bind, once both views are found.
   */
  private HeadLayoutBinding(@NonNull FrameLayout rootView, @NonNull TextView tvBack,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.tvBack = tvBack;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HeadLayoutBinding bind(@NonNull View rootView) {
    int id;
    // A missing tv_back or tv_title leaves id at that ID and ends in a NullPointerException naming
    // it.
    missingId: {
      id = R.id.tv_back;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new HeadLayoutBinding((FrameLayout) rootView, tvBack, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
