/*
 * Lists the user's recharge orders page by page. onCreate calls initViews, which wires the back
 * button and a list that loads on scrolling. It then fetches page 1 with loadRecords. Each scroll
 * load raises page and calls loadRecords again, whose response appends converted rows to records,
 * the list MyAdapter reads. The adapter is created on the first non-empty response and only
 * notified after that, while page and refreshing carry state between the scroll callback and the
 * network callbacks.
 */
package com.fenlazo.buscommon.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.config.ApiConfig;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.R;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.ApiRequest;
import com.fenlazo.utils.ToastUtil;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值记录
 */
public class RechargeRecordActivity extends Activity implements View.OnClickListener {

    ImageView backButton;
    TextView titleView;
    SystemGlobalVar globalVar;

    RechargeRecordActivity context;
    TextView msgView;

    RequestQueue requestQueue;

    ListView listView;
    PullToRefreshListView refreshListView;
    MyAdapter adapter;

    /**
     * Grows across pages and is never cleared, so page 3's rows follow pages 1 and 2.
     */
    private List<Map<String, String>> records = new ArrayList<Map<String, String>>();
    private Map<String, String> params = new HashMap<String, String>();

    private int page = 1;
    private int pageSize = 20;
    /**
     * Set true by the first scroll load and never reset, so only failures after that roll page
     * back.
     */
    private boolean refreshing = false;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Rebuilds params each call with the user code, the current page and pageSize as rows, and
     * appends them to the URL as a query string.
     */
    private void loadRecords() {
        globalVar.showLoading(context);
        params.clear();
        params.put("code", globalVar.getUserCode());
        params.put("page", page + "");
        params.put("rows", pageSize + "");
        ApiRequest request = new ApiRequest(ApiConfig.baseUrl + "app/order/getOrderList.do"
                + ApiRequest.buildQuery(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing "obj" or field throws: rows converted before it are kept in
                    // records but the list is not refreshed, though the loading dialog is still
                    // dismissed after the catch.
                    JSONArray array = response.getJSONArray("obj");
                    int length = array.length();
                    for (int i = 0; i < array.length(); i++) {
                        Map<String, String> item = new HashMap<>();
                        item.put("id", array.getJSONObject(i).getString("id"));
                        // The int orderType is stored as text so the adapter can compare it with
                        // "0".
                        item.put("orderType", array.getJSONObject(i).getInt("orderType") + "");
                        item.put("sumPrice", array.getJSONObject(i).getString("sumPrice"));
                        // payTime arrives as epoch milliseconds and is stored formatted to the
                        // minute with dateFormat.
                        long timeMillis = array.getJSONObject(i).getLong("payTime");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(timeMillis);
                        item.put("payTime", dateFormat.format(calendar.getTime()));
                        records.add(item);
                    }
                    // Tests all rows so far, not this page, so an empty later page keeps the list
                    // shown.
                    if (records.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        if (adapter == null) {
                            adapter = new MyAdapter();
                            listView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        refreshListView.onPullUpRefreshComplete();
                        // A short page marks the end: 20 rows leaves loading on, 7 rows stops it.
                        // A final page of exactly 20 causes one more request that returns 0 rows,
                        // and 0 < 20 then stops it.
                        if (length < pageSize) {
                            refreshListView.setHasMoreData(false);
                        } else {
                            refreshListView.setHasMoreData(true);
                        }
                    } else {
                        listView.setVisibility(View.GONE);
                        msgView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                globalVar.dismissLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                // Undoes the page++ from the scroll callback so the next scroll retries the same
                // page. The first load runs with refreshing false and keeps page at 1.
                if (refreshing) {
                    page--;
                }
                refreshListView.onPullUpRefreshComplete();
                globalVar.dismissLoading();
            }
        });
        requestQueue.add(request);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fanhui) {
            finish();
        }
    }

    private void initViews() {
        context = this;
        globalVar = (SystemGlobalVar) getApplication();
        requestQueue = SystemGlobalVar.requestQueue;
        backButton = findViewById(R.id.fanhui);
        titleView = findViewById(R.id.layout_title);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleView.setText("充值记录");
        msgView = findViewById(R.id.msg);

        // Pull-down and pull-up-to-load are turned off, leaving scroll-to-end loading as the only
        // trigger of onPullUpToRefresh.
        refreshListView = findViewById(R.id.lv_tongzhigonggao);
        refreshListView.setPullRefreshEnabled(false);
        listView = refreshListView.getRefreshableView();
        listView.setItemsCanFocus(false);
        refreshListView.setPullLoadEnabled(false);
        refreshListView.setScrollLoadEnabled(true);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewBasePullToRefreshBase) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewBasePullToRefreshBase) {
                // page is raised before the request, and the error listener lowers it again on
                // failure.
                refreshing = true;
                page++;
                loadRecords();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agedman_record);
        initViews();
        loadRecords();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Map<String, String> getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and reused, with their ViewHolder kept in the view tag to
            // skip repeated binding.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.listitem_rechargerecord, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // "0" means a physical card; every other orderType value shows as a virtual card.
            if (getItem(position).get("orderType").equals("0")) {
                holder.tvTzggTitle.setText("实体卡充值");
            } else {
                holder.tvTzggTitle.setText("虚拟卡充值");
            }
            // Both texts come from the strings built in loadRecords, so the date is already
            // formatted.
            holder.tvDate.setText("充值时间:" + getItem(position).get("payTime"));
            holder.tvResult.setText(getItem(position).get("sumPrice"));
            return convertView;
        }

        class ViewHolder {
            @BindView(R.id.tv_tzgg_title)
            TextView tvTzggTitle;

            @BindView(R.id.tv_date)
            TextView tvDate;

            @BindView(R.id.tv_result)
            TextView tvResult;

            ViewHolder(View view) {
                ButterKnife.bind(this, view);
            }
        }
    }
}
