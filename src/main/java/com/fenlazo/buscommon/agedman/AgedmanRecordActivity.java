/*
 * Lists the current user's annual-review submissions as a paged list that fetches the next page
 * when the user scrolls to the bottom. onCreate sets up the views and then calls loadRecords for
 * page 1. Each response is turned into string maps and appended to the shared records list, which
 * MyAdapter reads directly. Scroll loading increments pageIndex before calling loadRecords again,
 * and a failed request steps it back so the same page is asked for next time. A page shorter than
 * pageSize tells the list that nothing more remains.
 */
package com.fenlazo.buscommon.agedman;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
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

public class AgedmanRecordActivity extends Activity implements View.OnClickListener{

    AgedmanRecordActivity context;
    SystemGlobalVar globalVar;
    RequestQueue requestQueue;

    ImageView backButton;
    TextView titleView;
    ListView listView;
    TextView emptyMsgView;

    /**
     * Holds the rows of every page loaded so far, in server order. Each map has the string keys
     * id, cardNum, createTime (already formatted) and status, and MyAdapter reads them by
     * position.
     */
    private List<Map<String, String>> records = new ArrayList<>();
    /**
     * Reused for every request and cleared first, so no key from an earlier call is carried into
     * the next query.
     */
    private Map<String, String> params = new HashMap<>();

    MyAdapter adapter;

    PullToRefreshListView pullRefreshListView;
    /**
     * One-based page number sent as "page"; pageSize is sent as "rows".
     */
    private int pageIndex = 1;
    private int pageSize = 20;
    /**
     * Set true by scroll loading so that the error handler knows there is a page increment to
     * undo.
     */
    private boolean loadingMore = false;

    /**
     * Formats to the minute, with no seconds; Calendar applies the device's default time zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    //加载记录
    private void loadRecords(){
        // Both the success and the error listener dismiss this indicator.
        globalVar.showLoading(context);

        params.clear();
        params.put("code", globalVar.getUserCode());
        params.put("page", pageIndex + "");
        params.put("rows", pageSize + "");
        // The query string comes from params, so the second page asks with page=2 and rows=20.
        ApiRequest request = new ApiRequest(ApiConfig.baseUrl + "app/agedManCard/queryProgress.do" + ApiRequest.buildQuery(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("obj");
                    // The size of this page, not records.size(), decides whether more pages exist,
                    // because records holds every page loaded so far.
                    int count = array.length();//本次返回的记录行数
                    for (int i = 0; i < array.length(); i++) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("id", array.getJSONObject(i).getString("id"));
                        // Html.fromHtml turns any markup or entities in the card number into plain
                        // text.
                        map.put("cardNum", Html.fromHtml(array.getJSONObject(i).getString("cardNum")).toString());
                        // createTime is read as epoch milliseconds and shown as a local date and
                        // time.
                        long createTime = array.getJSONObject(i).getLong("createTime");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(createTime);
                        map.put("createTime", dateFormat.format(calendar.getTime()));
                        map.put("status", array.getJSONObject(i).getString("status"));
                        records.add(map);
                    }
                    // Tests the running total, so a later empty page keeps the rows already shown.
                    if (records.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        // The adapter is created on the first non-empty result; later pages only
                        // notify it.
                        if (adapter == null) {
                            adapter = new MyAdapter();
                            listView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        pullRefreshListView.onPullUpRefreshComplete();
                        // With pageSize 20, a page of 13 rows ends scroll loading, while a page of
                        // exactly 20 allows one more load even if that next page comes back empty.
                        if (count < pageSize) {//查询记录数小于页大小，说明没有更多数据
                            pullRefreshListView.setHasMoreData(false);
                        } else {
                            pullRefreshListView.setHasMoreData(true);
                        }
                    }else{
                        listView.setVisibility(View.GONE);
                        emptyMsgView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // Rows parsed before a malformed entry stay in records, and the indicator is
                    // still dismissed below.
                    e.printStackTrace();
                }
                globalVar.dismissLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                // Undoes the increment from onPullUpToRefresh so that the next scroll asks for the
                // same page again; on the first load loadingMore is false and pageIndex stays 1.
                if (loadingMore) {
                    pageIndex--;
                }
                pullRefreshListView.onPullUpRefreshComplete();
                globalVar.dismissLoading();
            }
        });

        // The request runs asynchronously, so loadRecords returns before any rows arrive.
        requestQueue.add(request);
    }

    private void initViews() {
        context = this;
        globalVar = (SystemGlobalVar) getApplication();
        requestQueue = SystemGlobalVar.requestQueue;

        backButton = findViewById(R.id.fanhui);
        titleView = findViewById(R.id.layout_title);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleView.setText("年审记录");

        emptyMsgView = findViewById(R.id.msg);

        pullRefreshListView = findViewById(R.id.lv_tongzhigonggao);
        // Pull-down and pull-up gestures are both off; only scroll-to-end loading stays on, and it
        // reaches onPullUpToRefresh.
        pullRefreshListView.setPullRefreshEnabled(false);

        listView = pullRefreshListView.getRefreshableView();
        listView.setItemsCanFocus(false);
        pullRefreshListView.setPullLoadEnabled(false);
        pullRefreshListView.setScrollLoadEnabled(true);
        pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadingMore = true;
                // Incremented before the call so that the request carries the next page number.
                pageIndex++;
                loadRecords();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fanhui){
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agedman_record);
        initViews();
        // initViews has to run first, since loadRecords uses globalVar, requestQueue and the list
        // views it sets.
        loadRecords();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the activity's records list on every call, so appending rows and then calling
     * notifyDataSetChanged is enough to show them.
     */
    class MyAdapter extends BaseAdapter{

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
            ViewHolder holder = null;
            // A recycled row reuses the ViewHolder stored in its tag, and each field is rewritten
            // below.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = View.inflate(context, R.layout.listitem_agedmanrecord, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            holder.tvTzggTitle.setText("卡号 " + getItem(position).get("cardNum"));
            holder.tvDate.setText("提交时间 "+getItem(position).get("createTime"));
            String status = getItem(position).get("status");
//            0：已提交
//            1：审核成功
//            2：人工审核
//            3：审核失败
            String resultStr = "";
            if (status.equals("0")) {
                // Status 0 takes the title's default colours, which resets a recycled row that was
                // coloured for another status.
                holder.tvResult.setTextColor(holder.tvTzggTitle.getTextColors());
                resultStr = "已提交";
            }
            if (status.equals("1")) {
                holder.tvResult.setTextColor(Color.parseColor("#4F85F1"));
                resultStr = "审核成功";
            }
            if (status.equals("2")) {
                holder.tvResult.setTextColor(Color.parseColor("#F1B000"));
                resultStr = "转人工";
            }
            if (status.equals("3")) {
                holder.tvResult.setTextColor(Color.parseColor("#F10A0A"));
                resultStr = "审核失败";
            }
            holder.tvResult.setText(resultStr);

            return convertView;
        }

        class ViewHolder{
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
