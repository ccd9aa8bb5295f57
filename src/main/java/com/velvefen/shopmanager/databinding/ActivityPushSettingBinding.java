/*
 * Holds typed references to the views of the push-setting screen layout, so callers reach them
 * without repeated lookups. inflate builds the layout from its resource, optionally adds it to a
 * parent, and then hands the root to bind. bind finds each required child by id and wraps the
 * nested header view in its own binding. If any child is missing, bind throws with that view's
 * resource name, so a binding object only exists once every field has been found.
 */
package com.velvefen.shopmanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvefen.shopmanager.R;

public final class ActivityPushSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnIntoSetting;

  @NonNull
  public final Button btnReconnect;

  /**
   * Unlike the other fields, this is a binding for a nested layout rather than a view; bind builds
   * it with HeadLayoutBinding.bind on the child whose id is head.
   */
  @NonNull
  public final HeadLayoutBinding head;

  @NonNull
  public final LinearLayout llBattery;

  @NonNull
  public final LinearLayout llPush;

  @NonNull
  public final TextView tvBatteryState;

  @NonNull
  public final TextView tvConnectionState;

  @NonNull
  public final TextView tvPushState;

  @NonNull
  public final TextView tvVolume;

  private ActivityPushSettingBinding(@NonNull LinearLayout rootView, @NonNull Button btnIntoSetting,
      @NonNull Button btnReconnect, @NonNull HeadLayoutBinding head,
      @NonNull LinearLayout llBattery, @NonNull LinearLayout llPush,
      @NonNull TextView tvBatteryState, @NonNull TextView tvConnectionState,
      @NonNull TextView tvPushState, @NonNull TextView tvVolume) {
    this.rootView = rootView;
    this.btnIntoSetting = btnIntoSetting;
    this.btnReconnect = btnReconnect;
    this.head = head;
    this.llBattery = llBattery;
    this.llPush = llPush;
    this.tvBatteryState = tvBatteryState;
    this.tvConnectionState = tvConnectionState;
    this.tvPushState = tvPushState;
    this.tvVolume = tvVolume;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // bind casts the root to LinearLayout, so a layout whose root is another view type fails there
    // with ClassCastException instead of reaching this getter.
    return rootView;
  }

  @NonNull
  public static ActivityPushSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without any parent's layout parameters and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPushSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and added by hand afterwards. Passing
    // attachToParent as true therefore requires a non-null parent, because addView is called on
    // it.
    View root = inflater.inflate(R.layout.activity_push_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPushSettingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup writes its id into id before searching. When a break leaves this labeled block,
    // id still names the view that was missing. The return inside the block is the only way to
    // succeed.
    missingId: {
      id = R.id.btn_into_setting;
      Button btnIntoSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnIntoSetting == null) {
        break missingId;
      }

      id = R.id.btn_reconnect;
      Button btnReconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnReconnect == null) {
        break missingId;
      }

      id = R.id.head;
      View head = ViewBindings.findChildViewById(rootView, id);
      if (head == null) {
        break missingId;
      }
      // The header is bound only after its view is known to exist; a missing child inside it is
      // reported by HeadLayoutBinding's own bind.
      HeadLayoutBinding binding_head = HeadLayoutBinding.bind(head);

      id = R.id.ll_battery;
      LinearLayout llBattery = ViewBindings.findChildViewById(rootView, id);
      if (llBattery == null) {
        break missingId;
      }

      id = R.id.ll_push;
      LinearLayout llPush = ViewBindings.findChildViewById(rootView, id);
      if (llPush == null) {
        break missingId;
      }

      id = R.id.tv_battery_state;
      TextView tvBatteryState = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryState == null) {
        break missingId;
      }

      id = R.id.tv_connection_state;
      TextView tvConnectionState = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionState == null) {
        break missingId;
      }

      id = R.id.tv_push_state;
      TextView tvPushState = ViewBindings.findChildViewById(rootView, id);
      if (tvPushState == null) {
        break missingId;
      }

      id = R.id.tv_volume;
      TextView tvVolume = ViewBindings.findChildViewById(rootView, id);
      if (tvVolume == null) {
        break missingId;
      }

      return new ActivityPushSettingBinding((LinearLayout) rootView, btnIntoSetting, btnReconnect,
          binding_head, llBattery, llPush, tvBatteryState, tvConnectionState, tvPushState,
          tvVolume);
    }
    // getResourceName turns the numeric id into its full resource name, so the exception message
    // names the missing view readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
