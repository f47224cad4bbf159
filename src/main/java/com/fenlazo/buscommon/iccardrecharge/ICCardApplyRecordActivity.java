/*
 * Shows the signed-in user's new-card applications as a list that fetches one page at a time.
 * onCreate binds the views, then requests the first page. Each reply is added to the shared
 * records list, which both the adapter and the item-click handler read. Scrolling to the bottom
 * raises the page number and requests the next page. Tapping a row passes that record's fields to
 * ICCardApplyRecordDetailActivity.
 */
package com.fenlazo.buscommon.iccardrecharge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class ICCardApplyRecordActivity extends Activity implements View.OnClickListener {
    SystemGlobalVar globalVar;
    ICCardApplyRecordActivity context;
    ImageView backButton;
    TextView titleView;
    TextView emptyMsgView;
    ListView listView;
    PullToRefreshListView pullListView;
    MyAdapter adapter;
    /**
     * Rows from every page loaded so far, added in order; it is never cleared, so list positions
     * match the server's order across pages.
     */
    private List<Map<String, String>> records = new ArrayList<>();
    /**
     * Reused for every request and cleared before it is filled, so no key is left over from an
     * earlier call.
     */
    private Map<String, String> params = new HashMap<>();
    /**
     * Page numbers start at 1; scroll-load raises this before each request, and a failed
     * scroll-load lowers it again.
     */
    private int page = 1;
    /**
     * Sent as "rows" and also used to detect the last page: a reply shorter than this means no
     * more data.
     */
    private int pageSize = 20;
    /**
     * Set by the first scroll-load, so a failed request can tell whether page was raised for it.
     */
    private boolean loadingMore = false;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    RequestQueue requestQueue;

    /**
     * Requests the current page for the user's code and appends the parsed rows to records. The
     * loading dialog is dismissed on success, on a JSON parse error (the catch falls through to
     * the dismiss), and on a network error.
     */
    private void loadRecords() {
        globalVar.showLoading(context);
        params.clear();
        params.put("code", globalVar.getUserCode());
        params.put("page", "" + page);
        params.put("rows", "" + pageSize);
        ApiRequest mReq = new ApiRequest(ApiConfig.baseUrl + "app/newCard/queryProgress.do" + ApiRequest.buildQuery(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray jsonArray = response.getJSONArray("obj");
                    int dataGetLength = jsonArray.length();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Map<String, String> record = new HashMap<>();
                        record.put("id", jsonArray.getJSONObject(i).getString("id"));
                        // Html.fromHtml turns any markup or entities in the name into plain text
                        // before it is shown.
                        record.put("name", Html.fromHtml(jsonArray.getJSONObject(i).getString("name")).toString());
                        //换算时间
                        long time = jsonArray.getJSONObject(i).getLong("createTime");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(time);
                        record.put("createTime", dateFormat.format(calendar.getTime()));
                        record.put("payFlag", jsonArray.getJSONObject(i).getString("payFlag"));
                        record.put("status", jsonArray.getJSONObject(i).getString("status"));//0：已提交；1：待领卡；2：已完成
                        record.put("address", jsonArray.getJSONObject(i).getString("address"));
                        record.put("statusTime", jsonArray.getJSONObject(i).getString("statusTime"));
                        // A JSON null remark becomes "" so the detail screen never gets the text
                        // "null".
                        record.put("remark", jsonArray.getJSONObject(i).isNull("remark") ? "" : jsonArray.getJSONObject(i).getString("remark"));
                        records.add(record);
                    }
                    // Tests the whole list, not this page, so an empty later page keeps the rows
                    // that are already shown.
                    if (records.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        // The adapter reads records directly, so it is created once and only told
                        // to refresh on later pages.
                        if (adapter == null) {
                            adapter = new MyAdapter();
                            listView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        pullListView.onPullUpRefreshComplete();
                        // With pageSize 20, a full page of 20 keeps scroll-loading on, while a
                        // page of 13 marks the end of the list.
                        if (dataGetLength < pageSize) {
                            pullListView.setHasMoreData(false);
                        } else {
                            pullListView.setHasMoreData(true);
                        }
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyMsgView.setVisibility(View.VISIBLE);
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
                // Undoes the increment from onPullUpToRefresh so the next scroll asks for the same
                // page again; a first-page failure leaves page at 1.
                if (loadingMore) {
                    page--;
                }
                pullListView.onPullUpRefreshComplete();
                globalVar.dismissLoading();
            }
        });
        requestQueue.add(mReq);
    }

    /**
     * Must run after setContentView, because it looks up views in that layout. It also sets
     * globalVar and requestQueue, which loadRecords needs.
     */
    private void initViews() {
        context = this;
        globalVar = (SystemGlobalVar) getApplication();
        // Uses the app-wide Volley queue held statically on the application class rather than a
        // queue for this screen.
        requestQueue = SystemGlobalVar.requestQueue;
        backButton = findViewById(R.id.fanhui);
        titleView = findViewById(R.id.layout_title);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleView.setText("新卡办理进度");

        emptyMsgView = findViewById(R.id.msg);
        pullListView = findViewById(R.id.lv_tongzhigonggao);
        // Pull-down and pull-up gestures are turned off and only scroll-load is on, so reaching
        // the bottom of the list is what calls onPullUpToRefresh.
        pullListView.setPullRefreshEnabled(false);
        listView = pullListView.getRefreshableView();
        listView.setItemsCanFocus(false);
        pullListView.setPullLoadEnabled(false);
        pullListView.setScrollLoadEnabled(true);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadingMore = true;
                page++;
                loadRecords();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes records directly, so this depends on the list having no header
                // rows before the data.
                Intent detailIntent = new Intent(context, ICCardApplyRecordDetailActivity.class);
                detailIntent.putExtra("id", records.get(position).get("id"));
                detailIntent.putExtra("name", records.get(position).get("name"));
                detailIntent.putExtra("createTime", records.get(position).get("createTime"));
                detailIntent.putExtra("status", records.get(position).get("status"));
                detailIntent.putExtra("address", records.get(position).get("address"));
                detailIntent.putExtra("payFlag", records.get(position).get("payFlag"));
                detailIntent.putExtra("statusTime", records.get(position).get("statusTime"));
                detailIntent.putExtra("remark", records.get(position).get("remark"));
                startActivity(detailIntent);
            }
        });
    }

    /**
     * Only the back button is registered with this listener; it closes the screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fanhui:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agedman_record);
        // initViews must come first, since loadRecords uses globalVar, requestQueue and the list
        // views it sets.
        initViews();
        loadRecords();
    }

    /**
     * A thin view over records with no copy of its own; notifyDataSetChanged must follow each
     * change to that list.
     */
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
            // The position doubles as the id, because records carry no numeric key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewHolder kept in the view's tag, which avoids repeated
            // view lookups.
            ViewHolder viewHolder;
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                convertView = View.inflate(context, R.layout.listitem_agedmanrecord, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            viewHolder.tvTzggTitle.setText("姓名 " + getItem(position).get("name"));
            viewHolder.tvDate.setText("提交时间 " + getItem(position).get("createTime"));
            String txtStatus = "";
            // Status "0" is shown in amber, while "1" and "2" share a blue colour. Any other value
            // leaves the text empty and keeps whatever colour the recycled row last had.
            if (getItem(position).get("status").equals("0")) {
                viewHolder.tvResult.setTextColor(Color.parseColor("#F1B000"));
                txtStatus = "已提交 ";
            } else if (getItem(position).get("status").equals("1")) {
                viewHolder.tvResult.setTextColor(Color.parseColor("#4F85F1"));
                txtStatus = "待领卡";
            } else if (getItem(position).get("status").equals("2")) {
                viewHolder.tvResult.setTextColor(Color.parseColor("#4F85F1"));
                txtStatus = "已完成";
            }
            viewHolder.tvResult.setText(txtStatus);
            return convertView;
        }

        /**
         * ButterKnife.bind fills each annotated field with the matching child view of the inflated
         * row.
         */
        class ViewHolder {
            @BindView(R.id.tv_tzgg_title)
            TextView tvTzggTitle;
            @BindView(R.id.tv_result)
            TextView tvResult;
            @BindView(R.id.tv_date)
            TextView tvDate;

            ViewHolder(View view) {
                ButterKnife.bind(this, view);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
