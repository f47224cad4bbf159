package com.fenlazo.buscommon.bus.buslinedetail;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlazo.buscommon.R;
import com.ruffian.library.RTextView;

public class BusLineDetailActivity_ViewBinding implements Unbinder {
  private BusLineDetailActivity target;

  public BusLineDetailActivity_ViewBinding(BusLineDetailActivity target, View source) {
    this.target = target;

    target.ivTimetable = Utils.findRequiredViewAsType(source, R.id.iv_timetable, "field 'ivTimetable'", ImageView.class);
    target.lv_busStation = Utils.findRequiredViewAsType(source, R.id.lv_busStation, "field 'lv_busStation'", ListView.class);
    target.tv_map = Utils.findRequiredViewAsType(source, R.id.tv_map, "field 'tv_map'", RTextView.class);
    target.tv_price = Utils.findRequiredViewAsType(source, R.id.tv_price, "field 'tv_price'", TextView.class);
    target.tv_stopStation = Utils.findRequiredViewAsType(source, R.id.tv_stopStation, "field 'tv_stopStation'", TextView.class);
    target.tv_time = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tv_time'", TextView.class);
    target.tv_reversal = Utils.findRequiredViewAsType(source, R.id.tv_reversal, "field 'tv_reversal'", TextView.class);
    target.tv_nextSendTime = Utils.findRequiredViewAsType(source, R.id.tv_nextSendTime, "field 'tv_nextSendTime'", TextView.class);
  }

  @Override
  public void unbind() {
    BusLineDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivTimetable = null;
    target.lv_busStation = null;
    target.tv_map = null;
    target.tv_price = null;
    target.tv_stopStation = null;
    target.tv_time = null;
    target.tv_reversal = null;
    target.tv_nextSendTime = null;
  }
}
