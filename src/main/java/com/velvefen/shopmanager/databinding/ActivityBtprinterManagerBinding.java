/*
 * Gives typed access to the Bluetooth printer manager screen's views. inflate creates the layout
 * and hands its root to bind; bind looks up each required view by ID, stops at the first one
 * missing and throws a NullPointerException naming it, and otherwise builds the binding through
 * the private constructor. The fields are final and set once, so a binding either holds every view
 * or does not exist.
 */
package com.velvefen.shopmanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvefen.shopmanager.R;

/**
 * Holds the views of the activity_btprinter_manager layout.
 */
public final class ActivityBtprinterManagerBinding implements ViewBinding {
  /**
   * Top of the layout, returned by getRoot; bind casts it to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * From R.id.btn_back; like every view field here it is final and non-null once bind succeeds.
   */
  @NonNull
  public final TextView btnBack;

  /**
   * From R.id.btn_refresh.
   */
  @NonNull
  public final TextView btnRefresh;

  /**
   * From R.id.progress_finding.
   */
  @NonNull
  public final ProgressBar progressFinding;

  /**
   * From R.id.recycler_view.
   */
  @NonNull
  public final RecyclerView recyclerView;

  /**
   * From R.id.rl_connected_device.
   */
  @NonNull
  public final RelativeLayout rlConnectedDevice;

  /**
   * From R.id.rl_latest_device.
   */
  @NonNull
  public final RelativeLayout rlLatestDevice;

  /**
   * From R.id.rl_other_device.
   */
  @NonNull
  public final RelativeLayout rlOtherDevice;

  /**
   * From R.id.tv_connected_device.
   */
  @NonNull
  public final TextView tvConnectedDevice;

  /**
   * From R.id.tv_connected_device_disconnect.
   */
  @NonNull
  public final TextView tvConnectedDeviceDisconnect;

  /**
   * From R.id.tv_connected_device_mac.
   */
  @NonNull
  public final TextView tvConnectedDeviceMac;

  /**
   * From R.id.tv_connected_device_name.
   */
  @NonNull
  public final TextView tvConnectedDeviceName;

  /**
   * From R.id.tv_latest_device.
   */
  @NonNull
  public final TextView tvLatestDevice;

  /**
   * From R.id.tv_latest_device_action.
   */
  @NonNull
  public final TextView tvLatestDeviceAction;

  /**
   * From R.id.tv_latest_device_mac.
   */
  @NonNull
  public final TextView tvLatestDeviceMac;

  /**
   * From R.id.tv_latest_device_name.
   */
  @NonNull
  public final TextView tvLatestDeviceName;

  /**
   * From R.id.tv_latest_device_not_found.
   */
  @NonNull
  public final TextView tvLatestDeviceNotFound;

  /**
   * From R.id.tv_no_device.
   */
  @NonNull
  public final TextView tvNoDevice;

  /**
   * From R.id.tv_no_latest_device.
   */
  @NonNull
  public final TextView tvNoLatestDevice;

  /**
   * From R.id.tv_other_device.
   */
  @NonNull
  public final TextView tvOtherDevice;

  /**
   * Private: bind is its only caller, and it passes views in only after every null check.
   */
  private ActivityBtprinterManagerBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull TextView btnRefresh, @NonNull ProgressBar progressFinding,
      @NonNull RecyclerView recyclerView, @NonNull RelativeLayout rlConnectedDevice,
      @NonNull RelativeLayout rlLatestDevice, @NonNull RelativeLayout rlOtherDevice,
      @NonNull TextView tvConnectedDevice, @NonNull TextView tvConnectedDeviceDisconnect,
      @NonNull TextView tvConnectedDeviceMac, @NonNull TextView tvConnectedDeviceName,
      @NonNull TextView tvLatestDevice, @NonNull TextView tvLatestDeviceAction,
      @NonNull TextView tvLatestDeviceMac, @NonNull TextView tvLatestDeviceName,
      @NonNull TextView tvLatestDeviceNotFound, @NonNull TextView tvNoDevice,
      @NonNull TextView tvNoLatestDevice, @NonNull TextView tvOtherDevice) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnRefresh = btnRefresh;
    this.progressFinding = progressFinding;
    this.recyclerView = recyclerView;
    this.rlConnectedDevice = rlConnectedDevice;
    this.rlLatestDevice = rlLatestDevice;
    this.rlOtherDevice = rlOtherDevice;
    this.tvConnectedDevice = tvConnectedDevice;
    this.tvConnectedDeviceDisconnect = tvConnectedDeviceDisconnect;
    this.tvConnectedDeviceMac = tvConnectedDeviceMac;
    this.tvConnectedDeviceName = tvConnectedDeviceName;
    this.tvLatestDevice = tvLatestDevice;
    this.tvLatestDeviceAction = tvLatestDeviceAction;
    this.tvLatestDeviceMac = tvLatestDeviceMac;
    this.tvLatestDeviceName = tvLatestDeviceName;
    this.tvLatestDeviceNotFound = tvLatestDeviceNotFound;
    this.tvNoDevice = tvNoDevice;
    this.tvNoLatestDevice = tvNoLatestDevice;
    this.tvOtherDevice = tvOtherDevice;
  }

  /**
   * Returns the root given to bind, typed as LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and does not attach, so the root gets no layout params from a parent.
   */
  @NonNull
  public static ActivityBtprinterManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against parent so layout params come from it, but leaves attaching to the addView
   * below, which runs only when attachToParent is true.
   */
  @NonNull
  public static ActivityBtprinterManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_btprinter_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws rather than returning a partly filled binding; the order of the checks below decides
   * which ID is named when several views are absent.
   */
  @NonNull
  public static ActivityBtprinterManagerBinding bind(@NonNull View rootView) {
    // Holds the ID of the latest lookup, so after a break it is the missing one.
    int id;
    // A break from this labelled block skips the return and falls through to the exception below.
    missingId: {
      id = R.id.btn_back;
      // findChildViewById searches only below rootView, not rootView itself.
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_refresh;
      TextView btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.progress_finding;
      // A view found with this ID but of another type fails here with ClassCastException at the
      // assignment, not with the missing-ID error.
      ProgressBar progressFinding = ViewBindings.findChildViewById(rootView, id);
      if (progressFinding == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.rl_connected_device;
      RelativeLayout rlConnectedDevice = ViewBindings.findChildViewById(rootView, id);
      if (rlConnectedDevice == null) {
        break missingId;
      }

      id = R.id.rl_latest_device;
      RelativeLayout rlLatestDevice = ViewBindings.findChildViewById(rootView, id);
      if (rlLatestDevice == null) {
        break missingId;
      }

      id = R.id.rl_other_device;
      RelativeLayout rlOtherDevice = ViewBindings.findChildViewById(rootView, id);
      if (rlOtherDevice == null) {
        break missingId;
      }

      id = R.id.tv_connected_device;
      TextView tvConnectedDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectedDevice == null) {
        break missingId;
      }

      id = R.id.tv_connected_device_disconnect;
      TextView tvConnectedDeviceDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectedDeviceDisconnect == null) {
        break missingId;
      }

      id = R.id.tv_connected_device_mac;
      TextView tvConnectedDeviceMac = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectedDeviceMac == null) {
        break missingId;
      }

      id = R.id.tv_connected_device_name;
      TextView tvConnectedDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectedDeviceName == null) {
        break missingId;
      }

      id = R.id.tv_latest_device;
      TextView tvLatestDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvLatestDevice == null) {
        break missingId;
      }

      id = R.id.tv_latest_device_action;
      TextView tvLatestDeviceAction = ViewBindings.findChildViewById(rootView, id);
      if (tvLatestDeviceAction == null) {
        break missingId;
      }

      id = R.id.tv_latest_device_mac;
      TextView tvLatestDeviceMac = ViewBindings.findChildViewById(rootView, id);
      if (tvLatestDeviceMac == null) {
        break missingId;
      }

      id = R.id.tv_latest_device_name;
      TextView tvLatestDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvLatestDeviceName == null) {
        break missingId;
      }

      id = R.id.tv_latest_device_not_found;
      TextView tvLatestDeviceNotFound = ViewBindings.findChildViewById(rootView, id);
      if (tvLatestDeviceNotFound == null) {
        break missingId;
      }

      id = R.id.tv_no_device;
      TextView tvNoDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvNoDevice == null) {
        break missingId;
      }

      id = R.id.tv_no_latest_device;
      TextView tvNoLatestDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvNoLatestDevice == null) {
        break missingId;
      }

      id = R.id.tv_other_device;
      TextView tvOtherDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvOtherDevice == null) {
        break missingId;
      }

      // This cast needs the layout's top view to be a LinearLayout; any other type throws
      // ClassCastException.
      return new ActivityBtprinterManagerBinding((LinearLayout) rootView, btnBack, btnRefresh,
          progressFinding, recyclerView, rlConnectedDevice, rlLatestDevice, rlOtherDevice,
          tvConnectedDevice, tvConnectedDeviceDisconnect, tvConnectedDeviceMac,
          tvConnectedDeviceName, tvLatestDevice, tvLatestDeviceAction, tvLatestDeviceMac,
          tvLatestDeviceName, tvLatestDeviceNotFound, tvNoDevice, tvNoLatestDevice, tvOtherDevice);
    }
    // Example: if tv_no_device is absent, id still equals R.id.tv_no_device at the break, and the
    // message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
