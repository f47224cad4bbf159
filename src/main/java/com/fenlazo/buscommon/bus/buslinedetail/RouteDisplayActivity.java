/*
 * Shows one bus line on a 2D map, with station markers from the launching intent, a single device
 * location fix, and live bus positions taken from a socket. onCreate binds the views, starts
 * location, sets up the map, connects the socket, draws the stations and then starts a polling
 * task. Every 8 seconds that task asks the socket for positions on the current line id. Each reply
 * replaces the busCars field and posts message 1000 to busHandler, which moves or adds one marker
 * per bus plate. onDestroy closes the socket, releases the location client and map view, and stops
 * the polling.
 */
package com.fenlazo.buscommon.bus.buslinedetail;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import client.net.socket.BusSocketClient;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.R2;
import app.config.ApiConfig;
import com.fenlazo.javabean.BusCar;
import com.fenlazo.javabean.Station;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for location results from AMap and camera moves on the map, and forwards MapView
 * lifecycle calls so the map renders and frees its resources.
 */
public class RouteDisplayActivity extends Activity implements AMapLocationListener,AMap.OnCameraChangeListener {
    @BindView(R2.id.mapView)
    MapView mMapView;
    /**
     * Taken from mMapView once in initMap and used by every marker and camera call after it.
     */
    AMap aMap;
    /**
     * Set together with longitude, address and currentLatLng only when a location result has error
     * code 0.
     */
    double latitude;
    double longitude;
    String address;
    @BindView(R2.id.title)
    TextView title;
    @BindView(R2.id.fanhui)
    ImageView fanhui;
    /**
     * Read from the "busLineId" intent extra and put into each polling request as a string.
     */
    String lineId="";
    boolean firstLaunch=true;
    /**
     * Converted station positions in the order they were added, so index 0 is the start station
     * that the camera centers on.
     */
    List<LatLng> stationLatLngs=new ArrayList<>();
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Runs refreshTask; it is kept apart from locationHandler and busHandler.
     */
    private Handler handler=new Handler();
    ArrayList<Station> stations=new ArrayList<>();
    SystemGlobalVar globalVar;
    /**
     * Replaced in full by each socket message and read by busHandler, so only the latest list is
     * drawn.
     */
    ArrayList<BusCar> busCars=new ArrayList<>();
    /**
     * Holds one marker per bus plate, matched by marker title.
     */
    List<Marker> busMarkers=new ArrayList<>();
    /**
     * The last tapped marker, whose info window a tap on the map closes.
     */
    Marker selectedMarker;

    LatLng currentLatLng;
    //屏幕中心点经纬度
    LatLng cameraTarget;

    /**
     * Empty type attached as the object of every station and bus marker.
     */
    public class MarkerTag {

    }

    /**
     * Message 0 is posted when location starts and message 2 only logs; message 1 carries an
     * AMapLocation from onLocationChanged.
     */
    Handler locationHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Log.d("KQDK", "正在定位...");
                    break;
                case 1:
                    AMapLocation result = (AMapLocation) msg.obj;
                    // Only a non-null result with error code 0 updates the stored location;
                    // anything else is logged as a failure.
                    if (null != result && result.getErrorCode() == 0) {
                        address = result.getAddress();
                        latitude = result.getLatitude();
                        longitude = result.getLongitude();
                        LogUtil.log( "location_lat:" + latitude + ","
                                + "location_lng:" +longitude);
                        currentLatLng=new LatLng(latitude,longitude);
                    } else {
                        Log.e("AmapErr", "定位失败," + result.getErrorCode() + ": "
                                + result.getErrorInfo());
                    }
                    break;
                case 2:
                    Log.d("KQDK", "定位停止");
                    break;
            }
        }
    };

    Context context;

    /**
     * The order matters: views must be bound before mMapView.onCreate, and the map must exist
     * before markers are added. lineId is read after polling starts, but the first request waits 5
     * seconds. The station list needs at least one entry, or get(0) throws. With 5 stations, index
     * 0 gets the start icon, 1 to 3 the station icon and 4 the end icon. With a single station,
     * that station gets both a start and an end marker.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_display);
        context=this;
        globalVar=(SystemGlobalVar)getApplication();
        ButterKnife.bind(this);
        mMapView.onCreate(savedInstanceState);
        initTitleBar();
        initLocation();
        initMap();
        socketClient.connect();
        lineId = getIntent().getStringExtra("busLineId");
        startBusPolling();
        stations = (ArrayList<Station>) getIntent().getSerializableExtra("stationListData");
        addStationMarker(stations.get(0), R.drawable.startpoint, true, 0);
        for(int i=1;i<stations.size()-1;i++){
            addStationMarker(stations.get(i), R.drawable.icon_map_station, false, i);
        }
        addStationMarker(stations.get(stations.size()-1), R.drawable.endpoint, true, stations.size()-1);
        // Replaces the default camera position with the first station at zoom 14.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stationLatLngs.get(0), 14));
    }

    private void initTitleBar() {
        title.setText("实时线路");
        fanhui.setVisibility(View.VISIBLE);
        fanhui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The map is fetched only if not set yet. Its camera is moved to a default spot and then to
     * zoom 14.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mMapView.getMap();
        }
        moveToDefaultPosition();
        aMap.setOnCameraChangeListener(this);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
        myLocationStyle.interval(1000);
        BitmapDescriptor des = BitmapDescriptorFactory.fromResource(R.drawable.gas);
        myLocationStyle.myLocationIcon(des);
        aMap.setMyLocationStyle(myLocationStyle);//设置定位蓝点的Style

        aMap.getUiSettings().setMyLocationButtonEnabled(true);//设置默认定位按钮是否显示
        aMap.getUiSettings().setCompassEnabled(true);// 设置指南针是否显示
        aMap.getUiSettings().setScaleControlsEnabled(true);// 设置比例尺是否显示
        aMap.setMyLocationEnabled(true);// 启动显示定位蓝点
        aMap.moveCamera(CameraUpdateFactory.zoomTo(14));
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                selectedMarker=marker;
                marker.showInfoWindow();
                // Returning true marks the tap as handled after showing the info window.
                return true;
            }
        });

        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if(selectedMarker!=null){
                    selectedMarker.hideInfoWindow();
                }
            }
        });
    }

    /**
     * Asks for one high-accuracy fix with an address; the result comes back through
     * onLocationChanged.
     */
    private void initLocation() {
        locationOption =new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //只定位一次
        locationOption.setOnceLocation(true);
        //返回地址信息
        locationOption.setNeedAddress(true);
        //不优先返回GPS定位结果
        locationOption.setGpsFirst(false);

        locationClient = new AMapLocationClient(context.getApplicationContext());
        locationClient.setLocationListener(this);
        //设置定位参数
        locationClient.setLocationOption(locationOption);
        //启动定位
        locationClient.startLocation();
        // Only makes locationHandler log that locating has begun.
        locationHandler.sendEmptyMessage(0);

    }

    /**
     * Fixed coordinates at zoom 15, shown until onCreate moves the camera to the first station.
     */
    private void moveToDefaultPosition() {
        LatLng latLng=new LatLng(35.415393,116.587245);
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,15));
    }

    /**
     * Station coordinates are stored in the SOSOMAP system and converted to AMap coordinates
     * before the marker is placed. The marker's title is the station name.
     */
    public void addStationMarker(Station station, int icon, boolean clickable,int position) {
        LatLng latLng=new LatLng(station.getTengxunLatitude(),station.getTengxunLongitude());
        CoordinateConverter converter  = new CoordinateConverter();
        converter.from(CoordinateConverter. CoordType.SOSOMAP);
        converter.coord(latLng);
        latLng = converter.convert();
        if(clickable) {
            aMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                            icon))).position(latLng).title(station.getStationName())).setObject(new MarkerTag());
        }else{
            aMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                            icon)))
                    .position(latLng).title(station.getStationName())).setObject(new MarkerTag());
        }
        // Appending after the marker is added keeps stationLatLngs in station order.
        stationLatLngs.add(latLng);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Records the screen center on every camera move; here it is only logged.
        cameraTarget=cameraPosition.target;
        Log.i("RouteDisplayActivity",cameraTarget.latitude+"------------"+cameraTarget.longitude);
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {

    }
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Null results are dropped. Others go to locationHandler as message 1, which updates the
        // location fields.
        if (amapLocation != null) {
            // 定位回调信息，设置相关消息
            Message result = locationHandler.obtainMessage();
            result.obj = amapLocation;
            result.what = 1;
            locationHandler.sendMessage(result);
        }
    }
    @Override
    public void onDestroy() {
        // Closing the socket first leaves socketClient null, so a pending poll sends nothing.
        // Removing refreshTask stops it from posting itself again.
        super.onDestroy();
        closeSocket();
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
        mMapView.onDestroy();
        handler.removeCallbacks(refreshTask);
    }
    /**
     * MapView needs resume, pause and save-state calls passed on from the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    private Runnable refreshTask;
    /**
     * The socket address comes from ApiConfig.socketUrl, and the client is created with the
     * activity.
     */
    URI socketUri= URI.create(ApiConfig.socketUrl);
    /**
     * Each message must be a JSON object whose "obj" array parses with Gson as BusCar entries. On
     * a JSONException the old busCars list stays and no redraw is posted.
     */
    BusSocketClient socketClient = new BusSocketClient(socketUri) {
        @Override
        public void onMessage(String message) {
            LogUtil.logWithTag("MapJWebSClientService", message);
            try {
                JSONObject jsonObject=new JSONObject(message);
                Gson gson=new Gson();
                busCars= gson.fromJson(jsonObject.getJSONArray("obj").toString(),new TypeToken<List<BusCar>>(){}.getType());
                Message busScheduleMsg = new Message();
                busScheduleMsg.what=1000;
                busHandler.sendMessage(busScheduleMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * socketClient is set to null in finally, even if close throws, so the polling check sees no
     * socket.
     */
    private void closeSocket() {
        try {
            if (socketClient != null) {
                socketClient.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            socketClient=null;
        }
    }

    /**
     * For each bus, every marker is scanned for a title equal to the plate. A match is moved to
     * the bus's latitude and longitude. With no match, a new bus-icon marker is added at the
     * SOSOMAP-converted position. Markers are never removed: with markers for plates A and B and a
     * message holding B and C, B moves, C is added and A stays where it was.
     */
    private Handler busHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1000){
                ArrayList<BusCar> busCars=RouteDisplayActivity.this.busCars;
                for(int i=0;i<busCars.size();i++){
                    BusCar busCar=busCars.get(i);
                    boolean needAddMarker=true;
                    for(int j=0;j<busMarkers.size();j++){
                        if(busMarkers.get(j).getTitle().equals(busCar.getBusPlate())){
                            LatLng latLng=new LatLng(busCar.getLatitude(),busCar.getLongitude());
                            busMarkers.get(j).setPosition(latLng);
                            needAddMarker=false;
                        }
                    }
                    if(needAddMarker){
                        LatLng latLng=new LatLng(busCar.getLatitude(),busCar.getLongitude());
                        CoordinateConverter converter  = new CoordinateConverter();
                        converter.from(CoordinateConverter. CoordType.SOSOMAP);
                        converter.coord(latLng);
                        latLng = converter.convert();
                        Marker marker=aMap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.busico))).position(latLng).title(busCar.getBusPlate()));
                        marker.setObject(new MarkerTag());
                        busMarkers.add(marker);
                    }
                }
            }
        }
    };
    /**
     * The first run is 5000 ms after start, then every 8000 ms (5 s, 13 s, 21 s and so on).
     */
    private void startBusPolling() {
        refreshTask = new Runnable() {
            @Override
            public void run() {
                LogUtil.log("查询车辆实时位置");
                // Rescheduling before building the request keeps polling going even if the JSON
                // step throws.
                handler.postDelayed(this, 8000);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("key", "1");
                    jsonObject.put("lineId", "" + lineId);
                    // A request is sent only while the socket is open, so a closed or not-yet-open
                    // socket just skips that round.
                    if (socketClient != null && socketClient.isOpen()) {
                        LogUtil.log(jsonObject.toString());
                        socketClient.send(jsonObject.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        handler.postDelayed(refreshTask, 5000);
    }
}
