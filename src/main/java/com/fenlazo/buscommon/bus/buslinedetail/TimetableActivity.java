/*
 * Shows the times of one bus line. onCreate reads the BusLine from the intent and titles the
 * screen with its name and end station. loadTimetable then fetches app/busLine/timetable.do by
 * line id and shows either the list of time strings or an empty message. The shared loading
 * indicator is dismissed after every reply or error.
 */
package com.fenlazo.buscommon.bus.buslinedetail;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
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
import com.fenlazo.javabean.BusLine;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.ApiRequest;
import com.fenlazo.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 线路时刻表
 */
public class TimetableActivity extends AppCompatActivity {
    TimetableActivity context;
    SystemGlobalVar globalVar;

    @BindView(R.id.fanhui)
    ImageView backButton;

    @BindView(R.id.layout_title)
    TextView titleView;

    @BindView(R.id.tv_direction)
    TextView tv_direction;

    @BindView(R.id.lv_timetable)
    ListView lv_timetable;

    @BindView(R.id.tv_empty)
    TextView tv_empty;

    BusLine busLine;
    /**
     * Backing list for the adapter. It is cleared before each fill, so a reload does not repeat
     * entries.
     */
    ArrayList<String> times = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timetable);
        context = this;
        globalVar = (SystemGlobalVar) getApplication();
        ButterKnife.bind(this);

        // The starter must put a BusLine under the extra busLine. With no extras, getExtras
        // returns null and onCreate throws; a value of another type fails the cast.
        busLine = (BusLine) getIntent().getExtras().get("busLine");
        titleView.setText(busLine.getLineName() + "路时刻表");
        tv_direction.setText("方向：" + busLine.getStopStationName());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadTimetable();
    }

    private void loadTimetable() {
        globalVar.showLoading(context);
        Map<String, String> params = new HashMap<>();
        // The id is turned into text for the query, so with id 15 the URL ends in
        // timetable.do?lineId=15.
        params.put("lineId", busLine.getId() + "");
        ApiRequest request = new ApiRequest(ApiConfig.baseUrl + "app/busLine/timetable.do" + ApiRequest.buildQuery(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        // obj must be an array; each entry is read with getString, so numbers also
                        // come out as text.
                        JSONArray obj = response.getJSONArray("obj");
                        times.clear();
                        for (int i = 0; i < obj.length(); i++) {
                            times.add(obj.getString(i));
                        }
                        if (times.size() > 0) {
                            // A new ArrayAdapter is set on each load and puts each string into
                            // tv_time of listitem_timetable.
                            lv_timetable.setAdapter(new ArrayAdapter<String>(context, R.layout.listitem_timetable, R.id.tv_time, times));
                            lv_timetable.setVisibility(View.VISIBLE);
                            tv_empty.setVisibility(View.GONE);
                        } else {
                            // An empty array hides the list and shows the empty message instead.
                            lv_timetable.setVisibility(View.GONE);
                            tv_empty.setVisibility(View.VISIBLE);
                            tv_empty.setText("该线路暂无时刻表");
                        }
                    } else {
                        // When success is false, the list and empty message keep their previous
                        // state and only the server's msg is shown.
                        ToastUtil.show(context, response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try, so the indicator also closes when parsing throws
                // JSONException.
                globalVar.dismissLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                globalVar.dismissLoading();
            }
        });
        SystemGlobalVar.requestQueue.add(request);
    }
}
