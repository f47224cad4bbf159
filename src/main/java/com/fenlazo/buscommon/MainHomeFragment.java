/*
 * Builds the bus app's home screen: a server-fed banner carousel, login-gated service shortcuts,
 * and a list of nearby stations whose lines load on demand. onCreateView binds the views, starts
 * the banner request, and runs a single AMap location fix if permission is already held. A
 * successful fix feeds loadNearbyStations, and expanding a station group feeds loadBusLines, which
 * writes its lines back into the shared stations list. Banner auto-scroll runs as one Handler task
 * whose re-posting is governed by the paused flag, set by stopAutoScroll and cleared by
 * startAutoScroll. All network calls go onto the static request queue held by SystemGlobalVar and
 * report back on its shared loading indicator.
 */
package com.fenlazo.buscommon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.fenlazo.appwidget.FastClickGuard;
import com.fenlazo.appwidget.NestedExpandaleListView;
import com.fenlazo.buscommon.agedman.AgedmanInfoActivity;
import com.fenlazo.buscommon.bus.OnTimeActivity;
import com.fenlazo.buscommon.bus.adapter.BusStationAdapter;
import com.fenlazo.buscommon.bus.buslinedetail.BusLineDetailActivity;
import com.fenlazo.buscommon.buscode.BusCodeActivity;
import com.fenlazo.buscommon.buscode.BusCodeBridgeWebViewActivity;
import com.fenlazo.buscommon.iccardrecharge.ICCardApplyActivity;
import com.fenlazo.buscommon.iccardrecharge.ICCardRechargeActivity;
import com.fenlazo.buscommon.oanotify.OaNotifyActivity;
import com.fenlazo.javabean.BusLine;
import com.fenlazo.javabean.Station;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.ApiRequest;
import com.fenlazo.utils.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ruffian.library.RTextView;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ApiConfig;
import pub.devrel.easypermissions.EasyPermissions;

public class MainHomeFragment extends Fragment implements View.OnClickListener, AMapLocationListener, EasyPermissions.PermissionCallbacks {

    /**
     * Host activity, set in onCreateView; every intent, toast and request callback uses it, so it
     * is null before the view is created.
     */
    Context context;
    TextView tvNotice;
    /**
     * The Application cast to SystemGlobalVar; click handlers read the login state from it on
     * every tap, and location results are copied into it.
     */
    SystemGlobalVar globalVar;
    View rootView;
    LinearLayout newsLayout;
    BannerAdapter bannerAdapter;
    LinearLayout radioGroup;
    @BindView(R2.id.viewPager)
    ViewPager viewPager;

    @BindView(R2.id.tv_appname)
    TextView tv_appname;

    @BindView(R2.id.scrollview)
    ScrollView scrollview;

    @BindView(R2.id.iv_agedman)
    RTextView iv_agedman;

    @BindView(R2.id.iv_icchongzhi)
    RTextView iv_icchongzhi;

    @BindView(R2.id.iv_machongzhi)
    RTextView ivMachongzhi;

    @BindView(R2.id.iv_gonggao)
    RTextView ivGonggao;

    @BindView(R2.id.iv_shishigongjiao)
    RTextView ivShishigongjiao;

    @BindView(R2.id.iv_xinkabanli)
    RTextView iv_xinkabanli;

    /**
     * Static, so all instances share it; the auto-scroll task reloads it from the pager's current
     * item at each tick.
     */
    private static int currentPage;

    /**
     * One map per banner with keys "photoUrl" (absolute URL, or "" when the server omitted it) and
     * "id"; its size drives BannerAdapter.getCount and the wrap point of auto-scroll.
     */
    private List<Map<String, String>> banners = new ArrayList<>();
    /**
     * A no-argument Handler, bound to the looper of the thread that constructs the fragment; it
     * only carries autoScrollTask.
     */
    Handler handler = new Handler();
    /**
     * True after stopAutoScroll; the task checks it after each advance so a stopped carousel does
     * not schedule itself again.
     */
    private boolean paused = false;
    /**
     * Advances the carousel one page and re-posts itself every 3000 ms, wrapping from the last
     * page to the first; with no banners it neither moves nor re-posts, which ends the chain.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (banners.size() > 0) {
                currentPage = viewPager.getCurrentItem();
                System.out.println("第几个" + currentPage);
                // With 3 banners, current item 0 goes to 1 and 1 goes to 2, but 2 is not below
                // size - 1 = 2, so it goes back to 0.
                viewPager.setCurrentItem(currentPage < banners.size() - 1 ? viewPager.getCurrentItem() + 1 : 0);
                currentPage++;
                // Only re-posting here keeps a single timer alive; stopAutoScroll also removes any
                // post already queued.
                if (!paused) {
                    handler.postDelayed(autoScrollTask, 3000);
                }
            }
        }
    };


    @BindView(R2.id.lv_bus_station)
    NestedExpandaleListView lv_busStation;

    /**
     * Coordinates of the last successful fix; they stay 0.0 until onLocationChanged succeeds, and
     * loadBusLines sends whatever values they currently hold.
     */
    double latitude;
    double longitude;
    LatLng currentLatLng;

    @BindView(R2.id.iv_center)
    ImageView iv_center;

    /**
     * Scroll offsets of scrollview, saved when the fragment is hidden or becomes invisible and
     * restored when it is shown again.
     */
    int scrollX, scrollY;

    /**
     * Request code used for every LoginActivity launch; onActivityResult acts only when it comes
     * back with result code 100.
     */
    private static int loginRequestCode = 1;

    /**
     * A new client is created by each startLocation call; onDestroyView destroys the current one.
     */
    private AMapLocationClient locationClient = null;
    //声明AMapLocationClientOption对象
    private AMapLocationClientOption locationOption = null;

    /**
     * Rebuilt by every station load that returns results; loadBusLines refreshes it after
     * attaching lines, and groups can only be expanded once it exists.
     */
    BusStationAdapter busStationAdapter;
    /**
     * Group positions of lv_busStation index into this list; loadNearbyStations points the field
     * at a freshly parsed list rather than refilling it.
     */
    ArrayList<Station> stations = new ArrayList<Station>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        rootView = inflater.inflate(R.layout.activity_main_home, null);
        context = getActivity();

        globalVar = ((SystemGlobalVar) getActivity().getApplication());

        ButterKnife.bind(this, rootView);

        initViews();

        loadBanners();

        context.getSharedPreferences("config_user", Context.MODE_PRIVATE);

        // hasLocationPermission may fire a permission request and still return false; the answer
        // arrives later through onPermissionsGranted or onPermissionsDenied.
        if (hasLocationPermission()) {
            startLocation();
        }

        if (!globalVar.isFirstLaunch()) {
            checkUpdate(true);
        }

        return rootView;
    }

    /**
     * 定位权限授予后，执行定位操作
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        startLocation();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Denial only shows a toast pointing to system settings; the station list stays empty
        // because no fix is attempted.
        ToastUtil.show(context, "为了正常使用附近线路和附近站点功能，请进入系统设置中手动授予定位权限");
    }

    /**
     * Reports true only when both fine and coarse location are granted. When either is missing it
     * prompts only on first launch, so later launches do not nag, and it returns false in both
     * cases.
     */
    private boolean hasLocationPermission() {
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (globalVar.isFirstLaunch()) {
                EasyPermissions.requestPermissions(this, "为了正常使用附近站点功能，请授予定位权限~", 3000,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            return false;
        }
        return true;
    }

    /**
     * Records today's date in the "config" preferences when the check is not silent, the stored
     * day is empty, more than 5 whole days have passed since the stored date, or the random draw
     * hits. It then runs UpdateChecker on every call, whatever the date logic decided.
     */
    public void checkUpdate(boolean isSilent) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        SharedPreferences userPreference = context.getSharedPreferences("config", Context.MODE_PRIVATE);

        // Falls back to a fixed default day when no check has been recorded yet.
        String requestDay = userPreference.getString("checkUpdateDate", "2021-06-01");

        Date requestDate = null;
        try {
            requestDate = formatter.parse(requestDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Random random = new Random();
        // nextInt(5) yields 0 to 4, so result == 1 has a one-in-five chance on each silent call.
        int result = random.nextInt(5);

        // 非静默检查、距上次记录超过5天或随机命中时，记录本次检查日期
        if (!isSilent || TextUtils.isEmpty(requestDay) || (
                (new Date().getTime() - requestDate.getTime()) / (1000 * 60 * 60 * 24)) > 5 || result == 1) {
            // The elapsed-day count is milliseconds divided by 86,400,000 in integer arithmetic: 6
            // days gives 518,400,000 / 86,400,000 = 6 > 5, so the date is rewritten, while exactly
            // 5 days gives 5 and needs another condition to hit.
            Date date = new Date();
            String currentDay = formatter.format(date);

            SharedPreferences.Editor dateEditor = userPreference.edit();
            dateEditor.putString("checkUpdateDate", currentDay);
            // commit writes synchronously, and its boolean result is not checked.
            dateEditor.commit();
        }
        UpdateChecker updateChecker = new UpdateChecker(context);
        updateChecker.setSilent(isSilent);
        updateChecker.check();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == loginRequestCode && resultCode == 100) {
            globalVar = ((SystemGlobalVar) getActivity().getApplication());
        }
    }

    @SuppressLint("NewApi")
    protected void initBanner() {
        radioGroup = rootView
                .findViewById(R.id.radio);
        if (bannerAdapter == null) {
            bannerAdapter = new BannerAdapter();
            viewPager.setAdapter(bannerAdapter);
        } else {
            bannerAdapter.notifyDataSetChanged();
        }
        viewPager.setCurrentItem(0);

        startAutoScroll();

    }

    /**
     * Banner轮播广告适配器
     * <p>
     * Bannner轮播广告页面的加载器
     */
    class BannerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fresh page view is inflated for every instantiation; nothing is recycled.
            View view = getLayoutInflater().inflate(R.layout.ll_news, null);
            ImageView icon = view.findViewById(R.id.img_top);

            icon.setAdjustViewBounds(true);

            // Any touch action other than ACTION_UP stops the carousel and ACTION_UP restarts it,
            // so it never advances under a finger; returning false leaves the event unconsumed for
            // the pager's own swiping.
            icon.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        startAutoScroll();
                    } else {
                        stopAutoScroll();
                    }
                    return false;
                }
            });

            // An empty photoUrl shows the bundled banner as the background. Otherwise Glide loads
            // the URL with that same image as placeholder and error fallback, caches all disk
            // variants, and center-crops.
            if (!"".equals(banners.get(position).get("photoUrl"))) {
                RequestOptions options =
                        new RequestOptions().placeholder(R.mipmap.banner).error(R.mipmap.banner).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop();
                Glide.with(context).load(banners.get(position).get("photoUrl")).apply(options).into(icon);
            } else {
                icon.setBackgroundResource(R.mipmap.banner);
            }
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Cancels first so that repeated calls, from touch-up, from page 0 being selected, or from
     * initBanner, do not queue several tasks that would speed up the carousel.
     */
    private void startAutoScroll() {
        stopAutoScroll();
        paused = false;
        handler.postDelayed(autoScrollTask, 3000);
    }


    /**
     * Setting paused stops a task that is already running from re-posting, and removeCallbacks
     * drops any post still queued.
     */
    private void stopAutoScroll() {
        paused = true;
        handler.removeCallbacks(autoScrollTask);
    }

    /**
     * 初始化页面相关的组件，添加事件监听等
     */
    private void initViews() {

        tv_appname.setText(ApiConfig.appName);

        tvNotice = rootView.findViewById(R.id.tv_tzgg);
        tvNotice.setOnClickListener(this);

        newsLayout = rootView.findViewById(R.id.ll_news_shouye);
        newsLayout.setOnClickListener(this);

        viewPager.setOnPageChangeListener(new BannerPageListener());

        ivGonggao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, OaNotifyActivity.class);
                startActivity(intent);
            }
        });

        ivShishigongjiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Realtime bus needs both location permissions. When either is missing, the
                // request goes through the host activity and the tap opens nothing, so the user
                // must tap again after granting.
                if (!EasyPermissions.hasPermissions(context,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    EasyPermissions.requestPermissions((Activity) context, "为了正常使用附近线路和附近站点功能，请授予定位权限~", 3000,
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                    return;
                }
                Intent intent = new Intent(context, OnTimeActivity.class);
                startActivity(intent);
            }
        });

        iv_agedman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                    Intent intent = new Intent(context, AgedmanInfoActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("act_from", "MainHome");
                    startActivityForResult(intent, loginRequestCode);
                }
            }
        });

        iv_icchongzhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                    Intent intent = new Intent(context, ICCardRechargeActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("act_from", "MainHome");
                    startActivityForResult(intent, loginRequestCode);
                }
            }
        });

        ivMachongzhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Card recharge goes through loadBusCard because where it leads depends on whether
                // the user already has a card.
                if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                    loadBusCard();
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("act_from", "MainHome");
                    startActivityForResult(intent, loginRequestCode);
                }
            }
        });

        iv_xinkabanli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                    Intent intent = new Intent(context, ICCardApplyActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("act_from", "MainHome");
                    startActivityForResult(intent, loginRequestCode);
                }
            }
        });

        // Every expansion fires a fresh line request for that station, even when lines were loaded
        // before, and the response is stored at the same group index.
        lv_busStation.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                loadBusLines(stations.get(groupPosition), groupPosition);
            }
        });

        // Passes the tapped BusLine as a Serializable extra under "busLine"; returning false
        // leaves default child-click handling in place.
        lv_busStation.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Intent intent = new Intent(context, BusLineDetailActivity.class);
                Bundle args = new Bundle();
                args.putSerializable("busLine", stations.get(groupPosition).getBusLines().get(childPosition));
                intent.putExtras(args);
                startActivity(intent);
                return false;
            }
        });

        iv_center.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止重复点击
                if (FastClickGuard.isFastClick()) {
                    return;
                }
                if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                    Intent intent = new Intent();
                    intent.setClass(context, BusCodeActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("act_from", "MainHome");
                    startActivityForResult(intent, loginRequestCode);
                }
            }
        });

        tvNotice.requestFocus();
    }

    /**
     * Banner轮播广告页面切换监听
     *
     */
    private final class BannerPageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


        }

        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                startAutoScroll();
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_tzgg) {
            startActivity(new Intent(context, OaNotifyActivity.class));
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        tvNotice.requestFocus();
    }

    /**
     * 加载所有广告
     */
    private void loadBanners() {

        banners.clear();

        Map<String, String> params = new HashMap<>();
        params.put("model", "1");
        params.put("type", ApiConfig.appType);

        ApiRequest request = new ApiRequest(ApiConfig.baseUrl + "app/banner/banner_list.do"
                + ApiRequest.buildQuery(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            JSONArray ads = response.getJSONArray("obj");

                            for (int i = 0; i < ads.length(); i++) {
                                Map<String, String> banner = new HashMap<>();
                                // A server path such as "a/b.jpg" becomes baseUrl + "a/b.jpg";
                                // without the key the entry gets "", which instantiateItem turns
                                // into the bundled image.
                                banner.put("photoUrl", ads.getJSONObject(i).has("photoUrl") ? ApiConfig.baseUrl + ads.getJSONObject(i).getString("photoUrl") : "");
                                banner.put("id", ads.getJSONObject(i).has("id") ? ads.getJSONObject(i).getString("id") : "");
                                banners.add(banner);
                            }

                            globalVar.dismissLoading();

                            if (banners.size() > 0) {
                                newsLayout.setVisibility(View.VISIBLE);
                                initBanner();

                            } else {
                                newsLayout.setVisibility(View.GONE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                    }
                });
        SystemGlobalVar.requestQueue.add(request);
    }

    /**
     * 查询乘车码卡片，已有卡则打开充值页面，否则进入乘车码页面
     */
    private void loadBusCard() {
        globalVar.showLoading(context);
        HashMap<String, String> params = new HashMap<>();

        try {
            params.put("code", globalVar.getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = ApiConfig.baseUrl + "app/card/getCards.do";
        ApiRequest request = new ApiRequest(url + ApiRequest.buildQuery(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        JSONArray obj = response.getJSONArray("obj");
                        if (obj.length() > 0) {
                            // 直接给extra打开充值页面
                            String cardCode = obj.getJSONObject(0).getString("cardNum");
                            Intent intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
                            intent.putExtra("title", "乘车码充值");
                            // The card number is appended as the "cardno" query value, and the
                            // page opens in BusCodeBridgeWebViewActivity with the recharge title.
                            intent.putExtra("url",
                                    "https://transportpay-thirdapp-h5.ibuscloud.com/pages/deposit/index?cardno="
                                            + cardCode);
                            startActivity(intent);
                        } else { // 没有卡片，进入乘车码页面
                            Intent intent = new Intent();
                            intent.setClass(context, BusCodeActivity.class);
                            startActivity(intent);
                        }
                    } else {

                        if (!response.getBoolean("success")) {
                            ToastUtil.show(context, response.getString("msg"));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed outside the try so the indicator is dismissed even when parsing throws.
                globalVar.dismissLoading();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                globalVar.dismissLoading();
            }
        });
        SystemGlobalVar.requestQueue.add(request);
    }

    /**
     * Configures a high-accuracy single fix through setOnceLocation(true), so onLocationChanged is
     * expected once per start. It runs from onCreateView when permission is already held and again
     * from onPermissionsGranted.
     */
    private void startLocation() {
        // 启动定位
        locationClient = new AMapLocationClient(getContext());

        //设置定位回调监听
        locationClient.setLocationListener(this);
        locationOption = new AMapLocationClientOption();

        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setOnceLocation(true);
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();

    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location != null) {
            if (location.getErrorCode() == 0) {
                //可在其中解析amapLocation获取相应内容。
                location.getLocationType();//获取当前定位结果来源，如网络定位结果，详见定位类型表
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                currentLatLng = new LatLng(latitude, longitude);
                Log.i("currentLocation", "currentLat : " + latitude + " currentLon : " + longitude);
                globalVar.setLatitude(latitude);
                globalVar.setLongitude(longitude);
                loadNearbyStations(latitude, longitude);
                location.getAccuracy();//获取精度信息
            } else {
                //定位失败时，可通过ErrCode（错误码）信息来确定失败的原因，errInfo是错误信息，详见错误码表。
                Log.e("AmapError", "location Error, ErrCode:"
                        + location.getErrorCode() + ", errInfo:"
                        + location.getErrorInfo());
            }
        }
    }

    /**
     * 附近公交站牌
     *
     * @param latitude
     * @param longitude
     */
    public void loadNearbyStations(double latitude, double longitude) {

        Map<String, String> params = new HashMap<>();
        params.put("stationName", "");
        params.put("lat", String.valueOf(latitude));
        params.put("lon", String.valueOf(longitude));
        params.put("rows", "10");
        params.put("page", "1");
        params.put("type", ApiConfig.appType);

        ApiRequest request = new ApiRequest(ApiConfig.baseUrl
                + "app/busLineStation/query_busLineStations.do"
                + ApiRequest.buildQuery(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray obj = response.getJSONArray("obj");
                    // Clears the old list object, which any previous adapter still holds, before
                    // the field is pointed at the list Gson returns.
                    stations.clear();
                    Gson gson = new Gson();
                    stations = gson.fromJson(obj.toString(), new TypeToken<List<Station>>() {
                    }.getType());

                    for (int i = 0; i < stations.size(); i++) {
                        double distance = stations.get(i).getDistance();
                        String distanceStr = "";
                        // Values above 1000 become kilometres rounded half-up to one decimal, and
                        // the rest whole metres: 1234.0 gives 1.234, then "1.2公里"; 850.6 gives
                        // "851米"; exactly 1000 stays "1000米".
                        if (distance > 1000) {
                            BigDecimal bigDecimal = new BigDecimal(distance / 1000);
                            double newDistance = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                            distanceStr = newDistance + "公里";
                        } else {
                            distanceStr = Math.round(distance) + "米";
                        }
                        stations.get(i).setDistanceStr(distanceStr);
                    }
                    if (stations.size() > 0) {
                        // A new adapter per load binds the list to the freshly parsed object.
                        busStationAdapter = new BusStationAdapter(context, stations);
                        lv_busStation.setAdapter(busStationAdapter);
                        busStationAdapter.notifyDataSetChanged();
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
                globalVar.dismissLoading();
            }
        });
        SystemGlobalVar.requestQueue.add(request);
    }


    /**
     * 加载附近线路
     *
     * @param station 当前站点
     */
    private void loadBusLines(final Station station, final int index) {
        Map<String, String> params = new HashMap<>();
        params.put("stationId", "" + station.getId());
        params.put("lat", String.valueOf(latitude));
        params.put("lon", String.valueOf(longitude));
        params.put("ids", station.getLocalLineIds());
        ApiRequest request = new ApiRequest(ApiConfig.baseUrl + "app/busLine/query_busLinesByStation.do" + ApiRequest.buildQuery(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray obj = response.getJSONArray("obj");
                            Gson gson = new Gson();
                            ArrayList<BusLine> busLines = gson.fromJson(obj.toString(), new TypeToken<List<BusLine>>() {
                            }.getType());
                            for (int i = 0; i < busLines.size(); i++) {
                                double distance = busLines.get(i).getDistance();
                                String distanceStr = "";
                                if (distance > 1000) {
                                    BigDecimal bigDecimal = new BigDecimal(distance / 1000);
                                    double newDistance = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                                    distanceStr = newDistance + "公里";
                                } else {
                                    distanceStr = Math.round(distance) + "米";
                                }
                                busLines.get(i).setDistanceStr(distanceStr);
                            }
                            if (busLines.size() > 0) {
                                // 设置线路列表 refresh站点
                                stations.get(index).setBusLines(busLines);
                                busStationAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        globalVar.dismissLoading();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                        globalVar.dismissLoading();
                    }
                });

        SystemGlobalVar.requestQueue.add(request);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (scrollview != null) {
            if (hidden) {
                scrollX = scrollview.getScrollX();
                scrollY = scrollview.getScrollY();
            } else {
                scrollview.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollview.scrollTo(scrollX, scrollY);
                    }
                });
            }
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (scrollview != null) {
            if (isVisibleToUser) {
                scrollview.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollview.scrollTo(scrollX, scrollY);
                    }
                });
            } else {
                scrollX = scrollview.getScrollX();
                scrollY = scrollview.getScrollY();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopAutoScroll();
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }
}
