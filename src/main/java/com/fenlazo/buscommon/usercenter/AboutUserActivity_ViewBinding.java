package com.fenlazo.buscommon.usercenter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlazo.buscommon.R;

public class AboutUserActivity_ViewBinding implements Unbinder {
  private AboutUserActivity target;

  public AboutUserActivity_ViewBinding(AboutUserActivity target, View source) {
    this.target = target;

    target.tv_yinsi = Utils.findRequiredViewAsType(source, R.id.tv_yinsi, "field 'tv_yinsi'", TextView.class);
  }

  @Override
  public void unbind() {
    AboutUserActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_yinsi = null;
  }
}
