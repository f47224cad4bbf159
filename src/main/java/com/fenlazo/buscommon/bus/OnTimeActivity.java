/*
 * Shows bus lines near the location held by the application object and re-queries on each edit of
 * the search box, filtering by line name. Every query replaces the whole list with the server's
 * reply and formats each line's distance for display. It then shows either the list or an
 * empty-result message. Pending requests are cancelled before a new one is sent, so fast typing
 * cannot let an older reply overwrite a newer one. Tapping a row opens the line detail screen with
 * that line.
 */
package com.fenlazo.buscommon.bus;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.config.ApiConfig;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.bus.buslinedetail.BusLineDetailActivity;
import com.fenlazo.javabean.BusLine;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.ApiRequest;
import com.fenlazo.utils.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实时公交：附近线路，可按线路名称搜索
 */
public class OnTimeActivity extends AppCompatActivity {
    OnTimeActivity context;
    SystemGlobalVar globalVar;

    @BindView(R.id.fanhui)
    ImageView backButton;

    @BindView(R.id.layout_title)
    TextView titleView;

    @BindView(R.id.et_search)
    EditText et_search;

    @BindView(R.id.lv_busline)
    ListView lv_busLine;

    @BindView(R.id.tv_empty)
    TextView tv_empty;

    /**
     * Replaced, not refilled, by each response. The adapter reads this field on every call, so it
     * always sees the newest list.
     */
    ArrayList<BusLine> busLines = new ArrayList<>();
    BusLineAdapter busLineAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_time);
        context = this;
        globalVar = (SystemGlobalVar) getApplication();
        ButterKnife.bind(this);

        titleView.setText("实时公交");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        busLineAdapter = new BusLineAdapter();
        lv_busLine.setAdapter(busLineAdapter);
        lv_busLine.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, BusLineDetailActivity.class);
                Bundle args = new Bundle();
                // The tapped BusLine is passed as a Serializable extra under the key busLine.
                args.putSerializable("busLine", busLines.get(position));
                intent.putExtras(args);
                startActivity(intent);
            }
        });

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every change, including deletions. Clearing the box sends an empty
                // name, which brings back all nearby lines.
                loadBusLines(s.toString().trim());
            }
        });

        // An empty name loads every nearby line when the screen opens.
        loadBusLines("");
    }

    /**
     * 查询线路，按距当前位置由近到远
     *
     * @param lineName 线路名称，为空时查询附近全部线路
     */
    private void loadBusLines(String lineName) {
        Map<String, String> params = new HashMap<>();
        params.put("lineName", lineName);
        // Coordinates are read from the application object at the moment each query is built.
        params.put("lat", String.valueOf(globalVar.getLatitude()));
        params.put("lon", String.valueOf(globalVar.getLongitude()));
        params.put("type", ApiConfig.appType);
        ApiRequest request = new ApiRequest(ApiConfig.baseUrl + "app/busLine/query_busLines.do" + ApiRequest.buildQuery(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray obj = response.getJSONArray("obj");
                    Gson gson = new Gson();
                    busLines = gson.fromJson(obj.toString(), new TypeToken<List<BusLine>>() {
                    }.getType());
                    // Distances above 1000 are shown in kilometres with one decimal, rounded half
                    // up; for example, 2360 becomes 2.4公里. Distances up to and including 1000 are
                    // rounded to whole metres; for example, 999.6 becomes 1000米.
                    for (int i = 0; i < busLines.size(); i++) {
                        double distance = busLines.get(i).getDistance();
                        String distanceStr;
                        if (distance > 1000) {
                            double kiloMeter = new BigDecimal(distance / 1000).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                            distanceStr = kiloMeter + "公里";
                        } else {
                            distanceStr = Math.round(distance) + "米";
                        }
                        busLines.get(i).setDistanceStr(distanceStr);
                    }
                    // An empty reply hides the list and shows the not-found message; a non-empty
                    // one does the reverse.
                    if (busLines.size() > 0) {
                        lv_busLine.setVisibility(View.VISIBLE);
                        tv_empty.setVisibility(View.GONE);
                    } else {
                        lv_busLine.setVisibility(View.GONE);
                        tv_empty.setVisibility(View.VISIBLE);
                        tv_empty.setText("没有找到相关线路");
                    }
                    busLineAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
            }
        });
        // Tagging with the activity lets cancelAll drop any still-pending query from this screen
        // before the new one joins the shared queue. Volley does not deliver responses for
        // cancelled requests.
        request.setTag(context);
        SystemGlobalVar.requestQueue.cancelAll(context);
        SystemGlobalVar.requestQueue.add(request);
    }

    /**
     * Reads busLines directly rather than holding its own copy, which is why notifyDataSetChanged
     * after a reassignment is enough.
     */
    class BusLineAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return busLines.size();
        }

        @Override
        public BusLine getItem(int position) {
            return busLines.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A ButterKnife-bound ViewHolder is created once per inflated row
            // and kept in its tag, so rebinding skips the view lookups.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listitem_on_time_busline, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BusLine busLine = busLines.get(position);
            holder.tvLineName.setText(busLine.getLineName() + "路");
            holder.tvStopStation.setText("开往 " + busLine.getStopStationName());
            // Each line carries a station object, and that station's name is shown in the row.
            holder.tvStation.setText(busLine.getStation().getStationName());
            holder.tvDistance.setText(busLine.getDistanceStr());
            return convertView;
        }

        class ViewHolder {
            @BindView(R.id.tv_line_name)
            TextView tvLineName;

            @BindView(R.id.tv_stop_station)
            TextView tvStopStation;

            @BindView(R.id.tv_station)
            TextView tvStation;

            @BindView(R.id.tv_distance)
            TextView tvDistance;

            ViewHolder(View view) {
                ButterKnife.bind(this, view);
            }
        }
    }
}
