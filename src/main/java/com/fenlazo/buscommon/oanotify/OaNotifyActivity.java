/*
 * Lists notices for the user id saved in the config_user preferences, one page of 20 at a time.
 * The next page loads when the list is scrolled to its end. Each reply is appended to the
 * in-memory notices list, which the adapter reads directly, so earlier pages stay on screen.
 * Tapping a notice opens the push detail screen with its title, content and id; for a logged-in
 * user it also marks the notice read locally. loadNotices needs the preferences and views that
 * initViews sets, and onCreate calls initViews first.
 */
package com.fenlazo.buscommon.oanotify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
 * 通知公告
 */
public class OaNotifyActivity extends Activity implements View.OnClickListener {

    ImageView backButton;
    TextView titleView;
    SystemGlobalVar globalVar;

    OaNotifyActivity context;
    TextView msgView;

    ListView listView;
    PullToRefreshListView refreshListView;
    MyAdapter adapter;

    private SharedPreferences prefs;
    /**
     * Grows across pages and is not cleared here; click positions from the list view index
     * straight into it.
     */
    private List<Map<String, String>> notices = new ArrayList<Map<String, String>>();
    /**
     * Reused for every request and cleared first, so no parameter from an earlier page lingers.
     */
    private Map<String, String> params = new HashMap<String, String>();

    /**
     * 1-based page number. The scroll-load listener increments it before each load, and the error
     * listener steps it back on failure.
     */
    private int page = 1;
    private int pageSize = 20;
    /**
     * Turns each notice's createTime, given in epoch milliseconds, into a year-month-day
     * hour:minute string in the device's default time zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private void loadNotices() {
        globalVar.showLoading(context);
        params.clear();
        // An empty user id is sent when none is saved; the request still goes out.
        params.put("userId", prefs.getString("userId", ""));
        params.put("page", page + "");
        params.put("rows", pageSize + "");
        ApiRequest request = new ApiRequest(ApiConfig.baseUrl + "a/oa/oaNotify/appListOa"
                + ApiRequest.buildQuery(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("obj");
                    // Size of this reply, kept apart from the running total in notices, so the
                    // more-data check below looks only at the newest page.
                    int length = array.length();
                    for (int i = 0; i < array.length(); i++) {
                        Map<String, String> item = new HashMap<>();
                        item.put("id", array.getJSONObject(i).getString("id"));
                        item.put("title", array.getJSONObject(i).getString("title"));
                        item.put("content", array.getJSONObject(i).getString("content"));
                        item.put("readFlag", array.getJSONObject(i).getString("readFlag"));
                        Calendar calendar = Calendar.getInstance();
                        // createTime must be a number of milliseconds. A missing field here, or
                        // any missing key above, throws JSONException, which is only logged;
                        // notices already added from this reply stay.
                        calendar.setTimeInMillis(array.getJSONObject(i).getLong("createTime"));
                        item.put("createTime", dateFormat.format(calendar.getTime()));
                        notices.add(item);
                    }
                    if (notices.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        // The adapter is created on the first non-empty reply and only notified
                        // after that.
                        if (adapter == null) {
                            adapter = new MyAdapter();
                            listView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        refreshListView.onPullUpRefreshComplete();
                        // A full page means there may be more. A reply of 20 items keeps scroll
                        // loading on, while 7 turns it off.
                        refreshListView.setHasMoreData(length >= pageSize);
                    } else {
                        // With nothing at all to show, the list is hidden and the message view is
                        // shown instead.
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
                // Undoes the increment made by the scroll listener, so the next scroll asks for
                // the same page again. Page 1 is left as is.
                if (page > 1) {
                    page--;
                }
                refreshListView.onPullUpRefreshComplete();
                globalVar.dismissLoading();
                ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
            }
        });
        SystemGlobalVar.requestQueue.add(request);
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
        prefs = getSharedPreferences("config_user", Context.MODE_PRIVATE);
        backButton = findViewById(R.id.fanhui);
        titleView = findViewById(R.id.layout_title);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleView.setText("通知公告");
        msgView = findViewById(R.id.msg);

        refreshListView = findViewById(R.id.lv_tongzhigonggao);
        // Pull-down refresh and pull-up loading are off; only scrolling to the end triggers a
        // load, through onPullUpToRefresh.
        refreshListView.setPullRefreshEnabled(false);
        listView = refreshListView.getRefreshableView();
        listView.setItemsCanFocus(false);
        refreshListView.setPullLoadEnabled(false);
        refreshListView.setScrollLoadEnabled(true);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page advances before loading; if the request fails, the error listener steps
                // it back.
                page++;
                loadNotices();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> notice = notices.get(position);
                // The detail screen receives one JSON string extra named data, holding title,
                // content and oaId.
                JSONObject data = new JSONObject();
                try {
                    data.put("title", notice.get("title"));
                    data.put("content", notice.get("content"));
                    data.put("oaId", notice.get("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(context, PushDetailActivity.class);
                intent.putExtra("data", data.toString());
                startActivity(intent);
                // The read flag changes only in the local copy and only when a user id is saved.
                // The list is then redrawn to show the new state.
                if (!"".equals(prefs.getString("userId", ""))) {// 详情页会把该通知标为已读
                    notice.put("readFlag", "1");
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agedman_record);
        initViews();
        loadNotices();
    }

    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        public Map<String, String> getItem(int position) {
            return notices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled, with a ButterKnife-bound holder kept in the view's tag.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.listitem_agedmanrecord, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tvTzggTitle.setText(getItem(position).get("title"));
            holder.tvDate.setText(getItem(position).get("createTime"));
            // Only a readFlag of exactly "1" shows as read; any other value shows as unread.
            holder.tvResult.setText("1".equals(getItem(position).get("readFlag")) ? "已读" : "未读");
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
