/*
 * Shows the stops of the bus line passed in as the "busLine" extra and marks where buses currently
 * are. The stations come from an HTTP request, and vehicle positions come over a WebSocket. A
 * runnable on handler sends a query with key "1" and the current lineId, first after 5 seconds and
 * then every 8 seconds. Each reply is matched to stations by stationIndex and then posted to
 * uiHandler, which refreshes the list. The reversal button fetches the opposite direction,
 * replaces busLine and lineId, and reloads the stations, so later polls ask about the new line.
 * onDestroy closes the socket and removes the poll runnable.
 */
package com.fenlazo.buscommon.bus.buslinedetail;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.ApiConfig;

import butterknife.BindView;
import butterknife.ButterKnife;
import client.net.socket.BusSocketClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.R;
import com.fenlazo.javabean.BusCar;
import com.fenlazo.javabean.BusLine;
import com.fenlazo.javabean.Station;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.ApiRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ruffian.library.RTextView;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusLineDetailActivity extends AppCompatActivity {
    BusLineDetailActivity context;
    SystemGlobalVar globalVar = null;

    private TextView titleView;
    private ImageView backButton;

    @BindView(R.id.listview)
    ListView lv_busStation;

    @BindView(R.id.tv_stopStation) //方向
            TextView tv_stopStation;

    @BindView(R.id.tv_price)
    TextView tv_price;

    @BindView(R.id.iv_timetable)
    ImageView ivTimetable;

    @BindView(R.id.tv_time)
    TextView tv_time;

    @BindView(R.id.tv_nextSendTime)
    TextView tv_nextSendTime;

    @BindView(R.id.tv_reversal)     //换方向
            TextView tv_reversal;

    @BindView(R.id.tv_map)
    RTextView tv_map;

    SwipeRefreshLayout swipeRefresh;

    /**
     * loadStations replaces this list wholesale, while onMessage only refills each station's
     * busCars in place.
     */
    ArrayList<Station> stations = new ArrayList<>();
    StationAdapter stationAdapter;

    BusLine busLine;
    /**
     * Kept equal to busLine.getId(); the poll runnable reads it, so changing direction changes
     * which line is polled.
     */
    int lineId;
    String tickPrice;
    int selectedIndex = -1;

    private Handler handler = new Handler();
    private boolean resumed = true;

    /**
     * The URI and client are created together with the activity, but the connection is opened only
     * in onCreate.
     */
    URI socketUri = URI.create(ApiConfig.socketUrl);
    BusSocketClient webSocketClient = new BusSocketClient(socketUri) {
        @Override
        public void onMessage(String message) {
            Log.e("JWebSClientService", message);
            try {
                JSONObject jsonObject = new JSONObject(message);
                Gson gson = new Gson();
                // The reply's "obj" array becomes the list of buses currently reported on the
                // line.
                ArrayList<BusCar> busCars = gson.fromJson(jsonObject.getJSONArray("obj").toString(), new TypeToken<List<BusCar>>() {
                }.getType());
                // Each station's busCars is cleared and then refilled with every bus whose
                // stationIndex equals the station's. A bus reported at index 3 goes to the station
                // whose stationIndex is 3, whatever its position in the list, and a bus that
                // matches no station is dropped.
                for (int i = 0; i < stations.size(); i++) {
                    Station station = stations.get(i);
                    station.getBusCars().clear();
                    for (int j = 0; j < busCars.size(); j++) {
                        if (station.getStationIndex() == busCars.get(j).getStationIndex()) {
                            station.getBusCars().add(busCars.get(j));
                        }
                    }
                }
                // What code 1000 is the only message uiHandler acts on.
                Message msg = new Message();
                msg.what = 1000;
                uiHandler.sendMessage(msg);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Handler uiHandler = new Handler() {//更新UI
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The adapter may still be null if a socket reply arrives before the first station
            // list has loaded.
            if (msg.what == 1000 && stationAdapter != null) {
                stationAdapter.notifyDataSetChanged();
            }
        }
    };

    //切换线路 正反方向
    private void loadLineInfo() {
        // Shows the spinner even though the swipe gesture is disabled in initViews.
        swipeRefresh.setRefreshing(true);
        Map<String, String> params = new HashMap<>();
        params.put("lineId", busLine.getId() + "");
        // Both station parameters take the id of busLine's station, so busLine.getStation() must
        // be set.
        params.put("leaveStationId", busLine.getStation().getId() + "");
        params.put("stationId", busLine.getStation().getId() + "");
        ApiRequest request = new ApiRequest(ApiConfig.baseUrl + "app/busLine/change_line.do" + ApiRequest.buildQuery(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject object = response.getJSONObject("obj");
                    Gson gson = new Gson();
                    // The reply replaces busLine as a whole, so the next tap sends the id of the
                    // line just loaded.
                    busLine = gson.fromJson(object.toString(), BusLine.class);
                    lineId = busLine.getId();
                    tv_stopStation.setText("方向：" + busLine.getStopStationName());
                    tv_price.setText("票价：" + busLine.getTickPrice() + "元");
                    tv_time.setText(busLine.getOperationTime());
                    tv_nextSendTime.setText("发车时间：" + busLine.getNextSendTime());
                    // Must follow the assignment above, because loadStations reads
                    // busLine.getId().
                    loadStations();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                globalVar.dismissLoading();
                swipeRefresh.setRefreshing(false);
            }
        });

        SystemGlobalVar.requestQueue.add(request);

    }

    /**
     * Close errors are only printed. The field is nulled in finally, so the poll runnable's null
     * check stops any further sends.
     */
    private void closeWebSocket() {
        try {
            if (webSocketClient != null) {
                webSocketClient.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            webSocketClient = null;
        }
    }

    private void schedulePolling() {
        // The runnable reschedules itself before doing anything else, so a JSON error or a closed
        // socket does not end the cycle. It sends only while the socket is open, so ticks that
        // happen before the connection completes send nothing.
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                LogUtil.log("查询车辆实时位置");

                handler.postDelayed(this, 8000);
                JSONObject object = new JSONObject();
                try {
                    object.put("key", "1");
                    object.put("lineId", lineId + "");
                    if (webSocketClient != null && webSocketClient.isOpen()) {
                        LogUtil.log(object.toString());
                        webSocketClient.send(object.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The first tick comes 5 seconds after onCreate, and every later one 8 seconds after the
        // previous one.
        handler.postDelayed(pollRunnable, 5000);
    }

    private void loadStations() {
        Map<String, String> params = new HashMap<>();
        params.put("lineId", busLine.getId() + "");
        ApiRequest request = new ApiRequest(ApiConfig.baseUrl + "app/busLineStation/busLineStation_list.do" + ApiRequest.buildQuery(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray jsonArray = response.getJSONArray("obj");
                    stations.clear();
                    Gson gson = new Gson();
                    // Gson returns a new list and the field is pointed at it; StationAdapter reads
                    // the field on each call, so it follows the change.
                    stations = gson.fromJson(jsonArray.toString(), new TypeToken<List<Station>>() {
                    }.getType());
                    for (int i = 0; i < stations.size(); i++) {
                        double distance = stations.get(i).getDistance();
                        String distanceStr;
                        // Distances above 1000 are shown in kilometres to one decimal place,
                        // rounded half up, and the rest in whole metres. For example, 1250 gives
                        // "1.3公里" and 999.5 rounds to "1000米".
                        if (distance > 1000) {
                            double kiloMeter = new BigDecimal(distance / 1000).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                            distanceStr = kiloMeter + "公里";
                        } else {
                            distanceStr = Math.round(distance) + "米";
                        }
                        stations.get(i).setDistanceStr(distanceStr);
                    }
                    // A new adapter is set only for a non-empty list; an empty result leaves the
                    // list's current adapter as it was.
                    if (stations.size() > 0) {
                        stationAdapter = new StationAdapter();
                        lv_busStation.setAdapter(stationAdapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                globalVar.dismissLoading();
                swipeRefresh.setRefreshing(false);
            }
        });

        SystemGlobalVar.requestQueue.add(request);
    }


    private void initViews() {
        globalVar = (SystemGlobalVar) getApplication();

        titleView = findViewById(R.id.tv_title);
        // busLine must already be read from the extras, which onCreate does before calling
        // initViews.
        titleView.setText(busLine.getLineName() + "路");
        backButton = findViewById(R.id.fanhui);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_map.setVisibility(View.VISIBLE);
        tv_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RouteDisplayActivity.class);
                intent.putExtra("busLineId", busLine.getId() + "");
                // The station list goes in as a Serializable extra, so its Station elements must
                // be serializable.
                intent.putExtra("stationListData", stations);
                startActivity(intent);
            }
        });

        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        // The swipe gesture is off; the layout serves only as the loading spinner for the network
        // calls.
        swipeRefresh.setEnabled(false);
    }

    private void initListeners() {
        tv_reversal.setOnClickListener(new View.OnClickListener() {     //方向切换
            @Override
            public void onClick(View v) {
                loadLineInfo();
            }
        });

        ivTimetable.setOnClickListener(new View.OnClickListener() {     //时刻表
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TimetableActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("busLine", busLine);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light status-bar flag gives dark icons on the white status bar set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getColor(R.color.white));
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_busline_detail);
        context = this;
        ButterKnife.bind(this);

        // The header is filled straight from the Intent's line, before any network call has
        // returned.
        busLine = (BusLine) getIntent().getExtras().get("busLine");
        lineId = busLine.getId();
        tickPrice = busLine.getTickPrice();
        tv_stopStation.setText("方向：" + busLine.getStopStationName());
        tv_price.setText("票价:" + tickPrice + "元");
        tv_time.setText(busLine.getOperationTime());
        tv_nextSendTime.setText("发车时间：" + busLine.getNextSendTime());

        // initViews needs busLine, which is set above; after that the stations load, the socket
        // connects and polling starts.
        initViews();
        initListeners();
        loadStations();

        webSocketClient.connect();

        schedulePolling();
    }

    @Override
    public void onDestroy() {
        closeWebSocket();
        // Removing the callbacks stops the self-rescheduling runnable, which would otherwise keep
        // running after the screen is gone.
        handler.removeCallbacks(pollRunnable);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
    }

    Runnable pollRunnable;

    class StationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return stations.size();
        }

        @Override
        public Station getItem(int position) {
            return stations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listitem_busline_detail, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The first row hides its upper connector and the last row hides its lower one, so the
            // line runs only from the first stop to the last. With a single station, the position
            // 0 branch wins.
            if (position == 0) {
                holder.lineTop.setVisibility(View.INVISIBLE);
                holder.lineBottow.setVisibility(View.VISIBLE);
            } else if (position == stations.size() - 1) {
                holder.lineTop.setVisibility(View.VISIBLE);
                holder.lineBottow.setVisibility(View.INVISIBLE);
            } else {
                holder.lineTop.setVisibility(View.VISIBLE);
                holder.lineBottow.setVisibility(View.VISIBLE);
            }

            holder.tvStation.setText(stations.get(position).getStationName());
            // All three bus labels and the arrival icon are reset first, because recycled rows
            // still hold the values of an earlier station.
            holder.tvLocation1.setVisibility(View.GONE);
            holder.tvLocation2.setVisibility(View.GONE);
            holder.tvLocation3.setVisibility(View.GONE);
            holder.ivArrive.setImageResource(R.mipmap.icon_station_weidao);

            Station station = stations.get(position);
            // arriveState 0, 1 and 2 fill tvLocation1, tvLocation2 and tvLocation3 in that order,
            // and state 1 also switches to the arrived icon. When several buses at one stop share
            // a state, the label shows the plate of the last one.
            for (int i = 0; i < station.getBusCars().size(); i++) {
                if (station.getBusCars().get(i).getArriveState() == 0) {
                    holder.tvLocation1.setVisibility(View.VISIBLE);
                    holder.tvLocation1.setText(station.getBusCars().get(i).getBusPlate());
                }
                if (station.getBusCars().get(i).getArriveState() == 1) {
                    holder.tvLocation2.setVisibility(View.VISIBLE);
                    holder.tvLocation2.setText(station.getBusCars().get(i).getBusPlate());
                    holder.ivArrive.setImageResource(R.mipmap.icon_station_yidao);
                }
                if (station.getBusCars().get(i).getArriveState() == 2) {
                    holder.tvLocation3.setVisibility(View.VISIBLE);
                    holder.tvLocation3.setText(station.getBusCars().get(i).getBusPlate());
                }
            }
            return convertView;
        }

        class ViewHolder {
            @BindView(R.id.line_top)
            View lineTop;

            @BindView(R.id.line_bottom)
            View lineBottow;

            @BindView(R.id.tv_location1)
            TextView tvLocation1;

            @BindView(R.id.tv_location2)
            TextView tvLocation2;

            @BindView(R.id.tv_location3)
            TextView tvLocation3;

            @BindView(R.id.iv_arrive)
            ImageView ivArrive;

            @BindView(R.id.tv_station)
            TextView tvStation;


            ViewHolder(View view) {
                ButterKnife.bind(this, view);
            }
        }

    }
}
