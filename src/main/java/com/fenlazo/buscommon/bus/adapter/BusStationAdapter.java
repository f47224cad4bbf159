/*
 * Feeds an expandable list in which each station is a group and the bus lines stopping there are
 * its children. Both are read straight from the list given to the constructor. Group rows show the
 * station name and distance; child rows show the line name, destination and distance.
 */
package com.fenlazo.buscommon.bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.fenlazo.buscommon.R;
import com.fenlazo.javabean.BusLine;
import com.fenlazo.javabean.Station;

import java.util.List;

/**
 * 附近站点列表：每个站点一组，站点的线路为子项
 */
public class BusStationAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<Station> stations;

    /**
     * Keeps the caller's list itself, so the caller changes its contents and then notifies the
     * adapter.
     */
    public BusStationAdapter(Context context, List<Station> stations) {
        this.context = context;
        this.stations = stations;
    }

    @Override
    public int getGroupCount() {
        return stations.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return stations.get(groupPosition).getBusLines().size();
    }

    @Override
    public Station getGroup(int groupPosition) {
        return stations.get(groupPosition);
    }

    @Override
    public BusLine getChild(int groupPosition, int childPosition) {
        return stations.get(groupPosition).getBusLines().get(childPosition);
    }

    /**
     * Ids are plain positions, which shift when the data changes; hasStableIds returning false
     * reports exactly that.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row view is reused, but its text views are looked up again on every bind,
        // since no holder is kept.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_bus_station, parent, false);
        }
        Station station = getGroup(groupPosition);
        ((TextView) convertView.findViewById(R.id.tv_station_name)).setText(station.getStationName());
        ((TextView) convertView.findViewById(R.id.tv_distance)).setText(station.getDistanceStr());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_bus_station_line, parent, false);
        }
        BusLine busLine = getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.tv_line_name)).setText(busLine.getLineName() + "路");
        ((TextView) convertView.findViewById(R.id.tv_stop_station)).setText("开往 " + busLine.getStopStationName());
        ((TextView) convertView.findViewById(R.id.tv_distance)).setText(busLine.getDistanceStr());
        return convertView;
    }

    /**
     * Returning true lets taps on a line row reach the list's child click listener.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
