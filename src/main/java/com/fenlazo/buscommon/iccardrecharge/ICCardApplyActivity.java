/*
 * Runs a new-card application screen: on creation it binds the views, wires the listeners and
 * fetches the pickup-site list into a spinner. Tapping an empty photo slot opens the camera, and
 * the returned image is saved as a JPEG, shown in the slot and uploaded; the upload reply fills
 * the front or back image URL for that slot. The submit button checks the photos, URLs, ID number,
 * name, phone and site in turn, then submitApplication encrypts the form with a fresh AES key
 * wrapped by RSA and posts it. clickedViewId links the tap, the camera result and the upload
 * reply, and it is read again when the upload replies, so tapping another slot before then changes
 * which URL gets set.
 */
package com.fenlazo.buscommon.iccardrecharge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.config.ApiConfig;
import app.common.network.AppHttpStack;
import app.common.network.MultipartRequest;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.alipay.PayResult;
import com.fenlazo.buscommon.buscode.utils.EncryptUtils;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.ApiRequest;
import com.fenlazo.utils.BitmapSaver;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.MapPostRequest;
import com.fenlazo.utils.ToastUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 新卡申请
 */
public class ICCardApplyActivity extends Activity {

    /**
     * Its selected position, not a value from its items, is sent as cardType by submitApplication.
     */
    @BindView(R.id.spCardType)
    Spinner spCardType;

    @BindView(R.id.etIdNo)
    EditText etIdNo;
    @BindView(R.id.etName)
    EditText etName;
    @BindView(R.id.etPhone)
    EditText etPhone;
    @BindView(R.id.ivWeixinLogo)
    ImageView ivWeixinLogo;
    @BindView(R.id.ivWeixinChoice)
    ImageView ivWeixinChoice;
    @BindView(R.id.tvWeixinpayText)
    TextView tvWeixinpayText;
    @BindView(R.id.rlWeixinpay)
    RelativeLayout rlWeixinpay;

    @BindView(R.id.ivAlipayLogo)
    ImageView ivAlipayLogo;
    @BindView(R.id.ivAlipayChoice)
    ImageView ivAlipayChoice;
    @BindView(R.id.tvAlipayText)
    TextView tvAlipayText;
    @BindView(R.id.rlAlipay)
    RelativeLayout rlAlipay;
    @BindView(R.id.btn_sure)
    Button btn_next;

    /**
     * Set to this in onCreate; the anonymous listeners and network callbacks use it as their
     * Context.
     */
    ICCardApplyActivity activityContext;
    /**
     * The Application cast to SystemGlobalVar; it supplies the user code, the loading dialog and
     * the shared queue used for the site list and the application request.
     */
    SystemGlobalVar globalVar;
    /**
     * Set after openCamera is called, then read by onActivityResult to pick the photo type and
     * slot, and by the upload reply to pick the front or back URL.
     */
    int clickedViewId;// 保存当前点击了哪个view
    /**
     * Kept in the same order as photoTypes, so index i of one pairs with index i of the other;
     * onCreate fills it with iv_pic1 then iv_pic2.
     */
    ImageView[] photoViews;
    @BindView(R.id.iv_pic1)
    ImageView iv_pic1;

    @BindView(R.id.iv_pic2)
    ImageView iv_pic2;

    /**
     * Keyed by photo type; the submit check counts its entries, so both slots must hold a saved
     * photo, and deleting a photo removes its key.
     */
    Map<String, File> photoFiles = new HashMap<>();
    @BindView(R.id.sp_site)
    Spinner sp_site;

    /**
     * Used as the key in photoFiles and as the name passed to BitmapSaver.createImageFile for the
     * slot at the same index.
     */
    String[] photoTypes = {"swqj", "mtjj", "snqj", "ryjz", "qt1", "qt2"};
    /**
     * Filled by loadSiteList with a placeholder at index 0 and then the server sites, so a spinner
     * position is directly an index into this list.
     */
    private List<Map<String, String>> siteList = new ArrayList<>();
    // 拍照临时文件
    private File tempPhotoFile;

    /**
     * Static, so onCreate creates it once with AppHttpStack and later instances reuse it;
     * uploadPhoto sends through it, while the other requests go through
     * SystemGlobalVar.requestQueue.
     */
    private static RequestQueue requestQueue;

    /**
     * Each is set from the upload reply for its slot and cleared when that photo is deleted; an
     * empty value blocks submission.
     */
    String idCardFrontUrl;
    String idCardBackUrl;

    /**
     * Set to "1" or "2" by the two payment option listeners, which also restyle both options so
     * only the chosen one looks selected.
     */
    String payType = "";

    /**
     * 加载站点列表
     */
    private void loadSiteList() {
        // The loading dialog is dismissed in both the response and the error callback.
        globalVar.showLoading(this);
        Map<String, String> params = new HashMap<>();
        params.put("code", globalVar.getUserCode());
        params.put("regionNo", ApiConfig.REGION_NO);

        // The parameters go into the query string; the reply's obj array lists the sites, each
        // with an id and an optional name.
        ApiRequest request = new ApiRequest(ApiConfig.baseUrl + "app/address/queryAddress.do" + ApiRequest.buildQuery(params),
                new Response.Listener<JSONObject>() {//下载数据
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            JSONArray jsonArray = jsonObject.getJSONArray("obj");
                            //构造空选项
                            Map<String, String> emptyMap = new HashMap<>();
                            emptyMap.put("id", "");
                            emptyMap.put("name", "请选择站点");
                            // The placeholder makes position 0 mean no choice, which the submit
                            // check rejects with position <= 0.
                            siteList.add(emptyMap);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                Map<String, String> type = new HashMap<>();
                                type.put("id", jsonArray.getJSONObject(i).getString("id"));
                                // A site without a name shows as ---; one without an id throws
                                // JSONException, which skips the rest of the loop and the adapter
                                // setup below.
                                type.put("name", jsonArray.getJSONObject(i).has("name") ? jsonArray.getJSONObject(i).getString("name") : "---");
                                siteList.add(type);
                            }
                            // The placeholder was just added, so this is true even when the server
                            // returns no sites.
                            if (siteList.size() > 0) {
                                // Each row shows the name key in R.id.value and the id key in
                                // R.id.id.
                                SimpleAdapter adapter = new SimpleAdapter(activityContext, siteList, R.layout.spinner_item_type,
                                        new String[]{"name", "id"},
                                        new int[]{R.id.value, R.id.id});
                                sp_site.setAdapter(adapter);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        globalVar.dismissLoading();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(activityContext, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                globalVar.dismissLoading();
            }
        });
        SystemGlobalVar.requestQueue.add(request);
    }


    // 标题栏
    private void initTitleBar() {

        ImageView layout_leftBtn = findViewById(R.id.fanhui);
        TextView layout_title = findViewById(R.id.layout_title);
        layout_leftBtn.setVisibility(View.VISIBLE);
        // The back icon only closes the screen.
        layout_leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout_title.setText("新卡办理");

    }

    private void initListeners() {
        // A slot opens the camera only while its tag is "0"; onActivityResult sets it to "1" once
        // a photo is placed and the delete dialog sets it back, so a filled slot ignores taps and
        // is cleared by long press.
        for (int i = 0; i < photoViews.length; i++) {
            photoViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag().equals("0")) {
                        openCamera();
                        // The camera result arrives after this handler returns, so
                        // onActivityResult still sees this id.
                        clickedViewId = view.getId();
                    }
                }
            });
        }

        rlWeixinpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = "1";
                rlWeixinpay.setBackgroundResource(R.drawable.bt_iccardrecharge_weixin);
                ivWeixinLogo.setImageResource(R.drawable.icon_weixinpay);
                tvWeixinpayText.setTextColor(getResources().getColor(R.color.white));
                ivWeixinChoice.setImageResource(R.drawable.icon_iccard_xuanzhong);

                rlAlipay.setBackgroundResource(R.drawable.bt_iccardrecharge_pay_weixuan);
                ivAlipayLogo.setImageResource(R.drawable.icon_alipay);
                tvAlipayText.setTextColor(getResources().getColor(R.color.lightBlue));
                ivAlipayChoice.setImageResource(R.drawable.icon_iccard_weixuan);
            }
        });

        rlAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = "2";
                rlWeixinpay.setBackgroundResource(R.drawable.bt_iccardrecharge_pay_weixuan);
                ivWeixinLogo.setImageResource(R.drawable.icon_weixin_weixuan);
                tvWeixinpayText.setTextColor(getResources().getColor(R.color.greena_weixin));
                ivWeixinChoice.setImageResource(R.drawable.icon_iccard_weixuan);

                rlAlipay.setBackgroundResource(R.drawable.bt_iccardrecharge_alipay);
                ivAlipayLogo.setImageResource(R.drawable.icon_alipay_white);
                tvAlipayText.setTextColor(getResources().getColor(R.color.white));
                ivAlipayChoice.setImageResource(R.drawable.icon_iccard_xuanzhong);
            }
        });


        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure with a toast; the URL checks
                // follow the count because a photo can be saved locally while its upload has not
                // replied or has failed.
                if (photoFiles.size() < 2) {
                    ToastUtil.show(activityContext, "请拍摄身份证正反面!");
                    return;
                }
                if (TextUtils.isEmpty(idCardFrontUrl)) {
                    Toast.makeText(activityContext, "请拍摄身份证正面", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(idCardBackUrl)) {
                    Toast.makeText(activityContext, "请拍摄身份证反面", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (etIdNo.getText() == null || "".equals(etIdNo.getText().toString().trim())) {
                    Toast.makeText(activityContext, "请输入身份证号码", Toast.LENGTH_LONG).show();
                    return;
                }

                if (TextUtils.isEmpty(etName.getText().toString())) {
                    ToastUtil.show(activityContext, "请输入姓名");
                    return;
                }
                // The format check runs only after the emptiness checks have passed.
                if (!EncryptUtils.isIDNumber(etIdNo.getText().toString())) {
                    ToastUtil.show(activityContext, "请输入正确的身份证号");
                    return;
                }
                if (TextUtils.isEmpty(etPhone.getText().toString().trim())) {
                    Toast.makeText(activityContext, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (sp_site.getSelectedItemPosition() <= 0) {
                    Toast.makeText(activityContext, "请选择自取站点", Toast.LENGTH_SHORT).show();
                    return;
                }
                submitApplication();
            }
        });
    }

    /**
     * 提交申请
     */
    private void submitApplication() {
        globalVar.showLoading(this);
        Map<String, String> params = new HashMap<>();
        Map<String, String> encrype = new HashMap<>();
        try {
            // 生成AES密钥
            String aesKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
            // 使用RSA公钥加密AES密钥
            String encodedAesKey = RSA.encode(aesKey, RSA.getPublikKey(BASE64.decoderByte(ApiConfig.rsaPublicKey)));

            params.put("code", globalVar.getUserCode());
            params.put("type", ApiConfig.REGION_NO);
            // The spinner position as text, e.g. the second card type sends "1".
            params.put("cardType", spCardType.getSelectedItemPosition() + "");
            params.put("idno", etIdNo.getText().toString());
            params.put("name", etName.getText().toString());
            params.put("phone", etPhone.getText().toString());
            params.put("receiveType", "0");
            // The site's display name, not its id, is sent as address.
            if(sp_site.getSelectedItemPosition()!= AdapterView.INVALID_POSITION){
                params.put("address", siteList.get(sp_site.getSelectedItemPosition()).get("name"));
            }
            // deposit and receiveType are fixed values, not taken from the form.
            params.put("deposit", "10");
            params.put("idCardFront", idCardFrontUrl);
            params.put("idCardBack", idCardBackUrl);

            // 将参数Map转换为JSON
            String json = new Gson().toJson(params);
            // 用AES密钥加密JSON
            String aesDataEncode = AES.encrypt(json, aesKey);
            // 放到网络请求的Map中
            encrype.put("data", aesDataEncode);
            // The request body carries only these two entries, data and key.
            encrype.put("key", encodedAesKey);

        } catch (Exception e) {
            // If encryption throws, the error is only printed and the request below still goes out
            // with whatever entries encrype received, possibly none.
            e.printStackTrace();
        }

        String url = ApiConfig.baseUrl + "app/newCard/applyNewCard.do";
        MapPostRequest request = new MapPostRequest(url,
                new Response.Listener<JSONObject>() {//下载数据
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // On success the server message is shown and the screen closes;
                            // otherwise only the message is shown and the form stays open for
                            // another attempt.
                            if (jsonObject.getBoolean("success")) {
                                ToastUtil.show(activityContext, jsonObject.getString("msg"));
                                finish();
                            } else {
                                if (!jsonObject.getBoolean("success")) {
                                    ToastUtil.show(activityContext, jsonObject.getString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached after either branch or a parse error, so the loading dialog
                        // closes on every reply.
                        globalVar.dismissLoading();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(activityContext, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                globalVar.dismissLoading();
            }
        }, encrype);
        SystemGlobalVar.requestQueue.add(request);
    }

    /**
     * 打开摄像头
     */
    private void openCamera() {
        // Both storage write and camera permissions are needed; when either is missing,
        // shouldRequestPhotoAuth decides whether to prompt or just ask for manual granting, and no
        // photo is taken on this path, so the user taps again afterwards.
        if (!EasyPermissions.hasPermissions(activityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA)) {
            if (shouldRequestPhotoAuth()) {
                EasyPermissions.requestPermissions(this, "为了确保正常使用，请先开通相应权限~",
                        3000, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
            } else {
                ToastUtil.show(activityContext, "请手动授予拍照权限");
            }
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The parent is the external cache directory chosen in onCreate; mkdir creates it when
            // absent.
            if (!tempPhotoFile.getParentFile().exists()) {//创建文件夹
                tempPhotoFile.getParentFile().mkdir();
            }
            if (!tempPhotoFile.getParentFile().exists()) {
                tempPhotoFile.getParentFile().mkdir();
            }
            // 通过FileProvider指定拍照输出位置
            if (tempPhotoFile != null) {
                // The authority must match a provider declared as package name plus .fileProvider,
                // or getUriForFile throws.
                Uri imageUri = FileProvider.getUriForFile(this,
                        this.getPackageName() + ".fileProvider",
                        tempPhotoFile);
                if (imageUri != null) {
                    // The camera writes the full image into tempPhotoFile instead of returning a
                    // thumbnail, which is why onActivityResult reads that file.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                }
            }
            // Request code 11 marks a camera result in onActivityResult.
            startActivityForResult(intent, 11);
        }
    }

    /**
     * 是否需要授权- 安全规范
     *
     * @return
     */
    public boolean shouldRequestPhotoAuth() {
        // Returns false when a stored prompt date is at most two days old; otherwise it stores
        // today's date and returns true, so the permission prompt is shown at most once in that
        // window.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SharedPreferences preferences = activityContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        String preDate = preferences.getString("photoAuthDate", "");
        Date date = null;
        try {
            // An empty stored value fails to parse; the exception is caught and date stays null,
            // but date is only read when preDate is non-empty.
            date = simpleDateFormat.parse(preDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long diff;
        if (!TextUtils.isEmpty(preDate)) {//不是第一次, 查询上一次的时间,
            // The stored date parses to midnight of that day and integer division gives whole
            // days, e.g. a date two days back gives 2 and returns false, three days back gives 3
            // and prompts again.
            diff = (new Date().getTime() - date.getTime()) / (1000 * 60 * 60 * 24);
            if (diff <= 2) {//两天内
                return false;
            }
        }
        //开启授权
        String today = simpleDateFormat.format(new Date());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("photoAuthDate", today);
        // commit writes synchronously, so the new date is stored before the prompt appears.
        edit.commit();
        return true;

    }

    /**
     * 上传照片
     */
    public void uploadPhoto(File file) {


        // Only logs; the upload proceeds whether or not the file exists.
        if (file.exists()) {
            LogUtil.log("照片存在");
        }
        Map<String, File> files = new HashMap<>();
        // The file goes in the multipart part named uploadFile, with the user code as a text part.
        files.put("uploadFile", file);
        final Map<String, String> parames = new HashMap<>();
        parames.put("code", globalVar.getUserCode());
        String url = ApiConfig.baseUrl + "/app/upload/uploadFiles.do";
        MultipartRequest customRequest = new MultipartRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("ICCardApplyActivity", " on response json" + jsonObject.toString());
                try {
                    // On success obj holds the stored image reference, assigned to front or back
                    // by comparing clickedViewId with each slot's id.
                    if (jsonObject.getBoolean("success")) {
                        if (clickedViewId == iv_pic1.getId()) {
                            idCardFrontUrl = jsonObject.getString("obj");
                        }
                        if (clickedViewId == iv_pic2.getId()) {
                            idCardBackUrl = jsonObject.getString("obj");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are only logged; the slot's URL stays empty and its tag stays
                        // "1", so submission stays blocked until the photo is deleted by long
                        // press and retaken.
                        if (error != null && error.networkResponse != null) {
                            Log.i("ICCardApplyActivity", " error " + new String(error.networkResponse.data));

                        }
                    }
                }) {
            @Override
            public Map<String, File> getFileParts() {
                return files;
            }

            @Override
            public Map<String, String> getStringParts() {
                return parames;
            }
        };
        Log.i("ICCardApplyActivity", " volley put : uploadFile " + url);
        // Sent on the static queue built with AppHttpStack in onCreate.
        requestQueue.add(customRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the camera code a non-OK result stops here; for other codes a null Intent stops
        // here, since a camera given EXTRA_OUTPUT may return no data.
        if (requestCode == 11) {
            if (resultCode != RESULT_OK) {
                return;
            }
        } else if (data == null) {
            return;
        }
        String path = null;
        Bitmap b = null;
        if (requestCode == 11) {
            if (tempPhotoFile == null || !tempPhotoFile.exists()) {
                return;//先不去理照片的处理
            }
            // Decoded from the full-size file the camera wrote.
            b = BitmapSaver.loadBitmap(tempPhotoFile.getAbsolutePath());
        } else if (requestCode == 20) {
            Bundle bundle = data.getExtras();
            Intent result = new Intent();
            result.putExtras(bundle);
            setResult(Activity.RESULT_OK, result);
            finish();
            return;// 不用往下走了
        }
        try {
            String type = "";

            // Maps the last tapped slot to its photo type by index, e.g. iv_pic2 gives "mtjj".
            for (int i = 0; i < photoViews.length; i++) {
                if (clickedViewId == photoViews[i].getId()) {
                    type = photoTypes[i];
                }
            }
            // A separate file named by the type keeps the JPEG at quality 100, since the next
            // capture overwrites the temp file.
            File pic = BitmapSaver.createImageFile(activityContext, type);
            FileOutputStream fos = new FileOutputStream(pic);
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            path = pic.getAbsolutePath();
            // Replaces any earlier file for the same type, so photoFiles holds one entry per slot.
            photoFiles.put(type, pic);

            ImageView photoView = null;
            for (int i = 0; i < photoViews.length; i++) {
                if (clickedViewId == photoViews[i].getId()) {
                    photoView = photoViews[i];
                }
            }

            photoView.setImageBitmap(b);
            // The long-press listener allows deletion, and tag "1" makes later taps ignore this
            // filled slot.
            photoView.setOnLongClickListener(photoLongClickListener);
            photoView.setTag("1");

            // The upload starts only after the local copy is saved and shown.
            uploadPhoto(pic);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // path stays null if saving threw, which shows the file-missing toast.
        if (TextUtils.isEmpty(path))
            Toast.makeText(activityContext, "文件不存在", Toast.LENGTH_SHORT).show();
        else {
            String filename = "";
            if (TextUtils.isEmpty(filename)) filename = new File(path).getName();
        }
    }

    /**
     * Asks for confirmation; delete restores the slot's add image, tag "0" and removes its
     * photoFiles entry and URL, so submission is blocked again until a new photo is uploaded.
     */
    View.OnLongClickListener photoLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View view) {
            AlertDialog.Builder dbl = new AlertDialog.Builder(activityContext);
            dbl.setMessage("是否删除?");
            dbl.setNegativeButton("删除", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (int i = 0; i < photoViews.length; i++) {
                        if (view == photoViews[i]) {
                            photoFiles.remove(photoTypes[i]);
                            photoViews[i].setImageResource(R.drawable.ic_add);
                            photoViews[i].setTag("0");
                        }
                    }
                    if (view == iv_pic1) {
                        idCardFrontUrl = null;
                    }
                    if (view == iv_pic2) {
                        idCardBackUrl = null;
                    }
                }
            }).setPositiveButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dbl.create().show();
            // Returning false lets the click also fire on release; the slot's tag is still "1"
            // then, so that tap opens nothing.
            return false;
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            if (msg.what == 1) {//支付宝支付
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                String resultInfo = payResult.getResult();
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    ToastUtil.show(activityContext, "支付成功，请耐心等待办理结果。");
                    finish();

                } else {
                    // 判断resultStatus 为非"9000"则代表可能支付失败
                    ToastUtil.show(activityContext, "支付失败");

                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iccard_apply);
        activityContext = this;
        globalVar = (SystemGlobalVar) getApplication();
        // Binding must come before photoViews is built and listeners are set, since both read the
        // bound views.
        ButterKnife.bind(this);

        // Created only when the static field is still empty, so it lasts across instances.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this, new AppHttpStack());
        }

        initTitleBar();
        photoViews = new ImageView[]{iv_pic1, iv_pic2};
        initListeners();

        // Set here while still inside onCreate, so it exists before any tap can reach openCamera.
        tempPhotoFile = new File(activityContext.getExternalCacheDir(), "picTemp.jpg");

        // The site list loads in the background; until it replies the spinner has no items, its
        // position is invalid and the site check blocks submission.
        loadSiteList();
    }


}
