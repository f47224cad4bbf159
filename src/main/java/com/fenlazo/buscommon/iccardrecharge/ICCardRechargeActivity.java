/*
 * Lets a user look up an IC card by number and top it up through WeChat Pay or Alipay. onCreate
 * binds the views and wires the back, query and recharge buttons and the two payment-method rows.
 * It also shows the fixed amounts in a three-column grid. Tapping recharge checks the card number,
 * the chosen method held in payType and the selected amount, then posts an encrypted order to the
 * server. The WeChat path hands the returned parameters to the WeChat SDK, while the Alipay path
 * runs PayTask on a worker thread and reports back to paymentHandler on the main thread.
 */
package com.fenlazo.buscommon.iccardrecharge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.alipay.PayResult;
import app.config.ApiConfig;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.ApiRequest;
import com.fenlazo.utils.MapPostRequest;
import com.fenlazo.utils.ToastUtil;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IC卡充值
 */
public class ICCardRechargeActivity extends AppCompatActivity {

    /**
     * These fields are filled by ButterKnife.bind in onCreate and are null before that, so any
     * code touching them must run after binding.
     */
    @BindView(R.id.tv_name)
    TextView tvName;
    @BindView(R.id.tv_cardnumber)
    TextView tvCardNumber;
    @BindView(R.id.btn_check)
    Button   btnCheck;

    /**
     * The WeChat row's container, label, logo and check mark, all restyled together by
     * setupPayChoice whenever either payment row is tapped.
     */
    @BindView(R.id.rl_weixinpay)
    RelativeLayout rlWeixinpay;
    @BindView(R.id.tv_weixin)
    TextView       tvWeixin;
    @BindView(R.id.iv_weixin_logo)
    ImageView      ivWeixinLogo;
    @BindView(R.id.iv_weixin_choice)
    ImageView      ivWeixinChoice;

    /**
     * The Alipay row's container, label, logo and check mark, restyled as the mirror image of the
     * WeChat row.
     */
    @BindView(R.id.rl_alipay)
    RelativeLayout rlAlipay;
    @BindView(R.id.tv_alipay)
    TextView       tvAlipay;
    @BindView(R.id.iv_alipay_logo)
    ImageView      ivAlipayLogo;
    @BindView(R.id.iv_alipay_choice)
    ImageView      ivAlipayChoice;

    /**
     * Looked up with findViewById in initView rather than bound, and read by queryCardInfo,
     * recharge and both order builders.
     */
    private EditText  cardNoInput;         //充值卡号输入
    private RecyclerView amountList;       //充值金额列表
    /**
     * Created in onCreate over amounts; its selected position is an index into amounts, with
     * RecyclerView.NO_POSITION meaning nothing is chosen yet.
     */
    private RechargeAmountAdapter rechargeAdapter;
    private Button btnRecharge;

    // app全局对象
    SystemGlobalVar appGlobal = null;
    /**
     * Set to this in onCreate so the anonymous listeners can reach the activity for toasts,
     * resources and finish.
     */
    ICCardRechargeActivity context;

    /**
     * The adapter's selected position indexes this array, so position 3 sends a price of "100".
     */
    private int[] amounts = {10, 30, 50, 100, 150, 200};

    /**
     * Created only when a WeChat order request succeeds.
     */
    IWXAPI wxApi;
    /**
     * Empty until a payment row is tapped, then "1" for WeChat or "2" for Alipay; recharge refuses
     * to continue while it is empty.
     */
    String payType = "";

    /**
     * Built while the activity is constructed on the main thread, so messages posted here from the
     * Alipay worker thread are handled on the UI thread, where toasts and finish are allowed.
     */
    @SuppressLint("HandlerLeak")
    private Handler paymentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 is handled; msg.obj then holds the Map returned by PayTask.payV2.
            switch (msg.what) {

                case 1:
                    //支付宝支付结果
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);

                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtil.show(context, "支付成功");
                        // Closes the screen 1200 ms after the success toast so the message stays
                        // readable; on failure the screen stays open for another try.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1200);
                    } else {
                        ToastUtil.show(context, "支付失败");
                    }
                    break;
            }
        }
    };

    //查询卡片信息
    private void queryCardInfo() {
        // Both the success and error callbacks dismiss this loading dialog, including when parsing
        // the response throws.
        appGlobal.showLoading(this);
        Map<String, String> params = new HashMap<>();
        try {
            // The card number is sent untrimmed as the cardNo query parameter, which
            // ApiRequest.buildQuery appends to the URL.
            params.put("cardNo", cardNoInput.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = ApiConfig.baseUrl + "app/entityCard/query_cardInfo.do";
        ApiRequest apiRequest = new ApiRequest(
                url + ApiRequest.buildQuery(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // On success the obj object supplies name and idcard for the two
                            // labels; otherwise the server's msg is shown. A missing field throws
                            // JSONException, which is only printed.
                            if (response.getBoolean("success")) {
                                tvName.setText(response.getJSONObject("obj").getString("name"));
                                tvCardNumber.setText(response.getJSONObject("obj").getString("idcard"));
                            } else {
                                ToastUtil.show(context , response.getString("msg"));
                            }
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }

                        appGlobal.dismissLoading();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(context, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                appGlobal.dismissLoading();
            }
        });
        // Sent asynchronously through the application-wide Volley queue; the listeners above run
        // later on the main thread.
        SystemGlobalVar.requestQueue.add(apiRequest);
    }


    /**
     * Posts an Alipay order for the given amount, a decimal string such as "50", then opens the
     * Alipay checkout with the order string the server returns.
     */
    private void createAlipayOrder(String amount) {
        appGlobal.showLoading(this);
        Map<String, String> reqMap = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        try {
            // A fresh 16-character key per request: the UUID's 32 hex digits with dashes removed,
            // cut to the first 16.
            String keyStr = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
            // The key is sent as "key" after RSA.encode with the public key decoded from
            // ApiConfig.rsaPublicKey, while the order JSON is sent as "data" after AES.encrypt
            // with the same key. If anything here throws, the exception is only printed and the
            // request still goes out with whatever reqMap holds.
            String encodeKeyStr = RSA.encode(keyStr, RSA.getPublikKey(BASE64.decoderByte(ApiConfig.rsaPublicKey)));
            params.put("code", appGlobal.getUserCode());
            params.put("type", ApiConfig.merchantType);
            params.put("cardNum", cardNoInput.getText().toString());
            // These fields match createWeixinOrder exactly; only the endpoint and the handling of
            // the response differ.
            params.put("orderType", "0");
            params.put("price", amount);
            String strJson = new Gson().toJson(params);
            System.out.println(strJson);
            reqMap.put("data", AES.encrypt(strJson, keyStr));
            reqMap.put("key", encodeKeyStr);

        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = ApiConfig.baseUrl + "app/order/makeOrder.do";
        MapPostRequest mapPostRequest = new MapPostRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                // Here obj is a plain string, passed unchanged to PayTask.payV2.
                                final String orderInfo = response.getString("obj");
                                // payV2 blocks until the user leaves the Alipay checkout, so it
                                // runs on a new thread and the result returns to paymentHandler as
                                // message 1.
                                Runnable payRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        PayTask alipay = new PayTask(ICCardRechargeActivity.this);
                                        Map<String, String> result = alipay.payV2(orderInfo, true);
                                        Log.i("msp", result.toString());
                                        Message msg = new Message();
                                        msg.what = 1;
                                        msg.obj = result;
                                        paymentHandler.sendMessage(msg);
                                    }
                                };
                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
                            } else {
                                if (!response.getBoolean("success")) {
                                    ToastUtil.show(context, response.getString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Dismissed as soon as the payment thread starts, not when payment
                        // completes.
                        appGlobal.dismissLoading();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(context, "网络错误，登录失败！", Toast.LENGTH_SHORT).show();
                        appGlobal.dismissLoading();
                    }
                }, reqMap);
        SystemGlobalVar.requestQueue.add(mapPostRequest);
    }

    /**
     * Makes the two payment rows act as exclusive options: tapping one sets payType and gives that
     * row the selected background, white text and checked icon, while the other row is reset to
     * its unselected look.
     */
    private void setupPayChoice() {
        rlWeixinpay.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View view) {
                // "1" makes recharge call createWeixinOrder.
                payType = "1";
                rlWeixinpay.setBackgroundResource(R.drawable.bt_iccardrecharge_weixin);
                ivWeixinLogo.setImageResource(R.drawable.icon_weixinpay);
                tvWeixin.setTextColor(context.getResources().getColor(R.color.white));
                ivWeixinChoice.setImageResource(R.drawable.icon_iccard_xuanzhong);

                rlAlipay.setBackgroundResource(R.drawable.bt_iccardrecharge_pay_weixuan);
                ivAlipayLogo.setImageResource(R.drawable.icon_alipay);
                tvAlipay.setTextColor(context.getResources().getColor(R.color.lightBlue));
                ivAlipayChoice.setImageResource(R.drawable.icon_iccard_weixuan);

            }
        });

        rlAlipay.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View view) {
                // "2" makes recharge call createAlipayOrder.
                payType = "2";
                rlWeixinpay.setBackgroundResource(R.drawable.bt_iccardrecharge_pay_weixuan);
                ivWeixinLogo.setImageResource(R.drawable.icon_weixin_weixuan);
                tvWeixin.setTextColor(context.getResources().getColor(R.color.greena_weixin));
                ivWeixinChoice.setImageResource(R.drawable.icon_iccard_weixuan);

                rlAlipay.setBackgroundResource(R.drawable.bt_iccardrecharge_alipay);
                ivAlipayLogo.setImageResource(R.drawable.icon_alipay_white);
                tvAlipay.setTextColor(context.getResources().getColor(R.color.white));
                ivAlipayChoice.setImageResource(R.drawable.icon_iccard_xuanzhong);

            }
        });


    }

    /**
     * Validates in order, a non-blank card number, a chosen payment method and a selected amount,
     * showing a toast and stopping at the first check that fails.
     */
    private void recharge() {

        // Trimmed only for the emptiness check, so input of spaces alone is rejected; the order
        // builders read the field again without trimming.
        String cardNo = cardNoInput.getText().toString().trim();

        //验证充值号码不为空
        if (TextUtils.isEmpty(cardNo)) {
            Toast.makeText(this, "充值号码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(payType)) {
            Toast.makeText(this, "请选择充值方式", Toast.LENGTH_SHORT).show();
            return;
        }
        //充值金额
        int position = rechargeAdapter.getSelectedPosition();
        if (position != RecyclerView.NO_POSITION) {
            // For example, position 5 gives "200", which is passed on as the price string.
            String recharge = amounts[position] + "";
            Toast.makeText(this, "充值账户：" + cardNo + " 充值金额：" + recharge, Toast.LENGTH_SHORT).show();

            // setupPayChoice only ever sets "1" or "2", so one of these branches is taken once
            // payType is non-empty.
            if (payType.equals("1")) {
                createWeixinOrder(recharge);
            } else if (payType.equals("2")) {
                createAlipayOrder(recharge);
            }
        } else {
            Toast.makeText(this, "请选择充值金额", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shows the back arrow, sets the title, looks up the input, grid and recharge button, and
     * attaches the recharge and query handlers; btnCheck comes from ButterKnife, so this must run
     * after bind.
     */
    private void initView() {
        ImageView fanhuiButton = findViewById(R.id.fanhui);    //返回按钮
        TextView titleTV = findViewById(R.id.layout_title);     //标题
        //返回
        fanhuiButton.setVisibility(View.VISIBLE);
        fanhuiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleTV.setText("IC卡充值");


        cardNoInput = findViewById(R.id.edt_phone);
        amountList = findViewById(R.id.rv_recharge);
        btnRecharge = findViewById(R.id.btn_recharge);
        btnRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recharge();
            }
        });

        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                queryCardInfo();
            }
        });

    }

    /**
     * Encrypts the same order fields as createAlipayOrder but posts to wxPay.do, whose obj holds
     * the parameters for a WeChat PayReq.
     */
    private void createWeixinOrder(String amount) {
        appGlobal.showLoading(this);
        Map<String, String> reqMap = new HashMap<>();
        Map<String, String> params = new HashMap<>();

        try {
            String keyStr = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
            String encodeKeyStr = RSA.encode(keyStr, RSA.getPublikKey(BASE64.decoderByte(ApiConfig.rsaPublicKey)));
            params.put("code", appGlobal.getUserCode());
            params.put("type", ApiConfig.merchantType);
            params.put("cardNum", cardNoInput.getText().toString());
            params.put("orderType", "0");
            params.put("price", amount);
            String strJson = new Gson().toJson(params);
            System.out.println(strJson);
            reqMap.put("data", AES.encrypt(strJson, keyStr));
            reqMap.put("key", encodeKeyStr);

        } catch (Exception e) {
            e.printStackTrace();
        }


        String url = ApiConfig.baseUrl + "app/order/wxPay.do";

        MapPostRequest mapPostRequest = new MapPostRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                JSONObject wxObject = response.getJSONObject("obj");
                                // The WeChat API object is created and registered with
                                // ApiConfig.wxAppId on every successful order, before the request
                                // is sent.
                                wxApi = WXAPIFactory.createWXAPI(context, null); //初始化微信api
                                wxApi.registerApp(ApiConfig.wxAppId); //注册appid
                                //发起请求
                                PayReq request = new PayReq();
                                request.appId = ApiConfig.wxAppId;
                                // Each PayReq field is copied from the matching key in obj; a
                                // missing key throws JSONException, which is printed, and no
                                // request is sent.
                                request.partnerId = wxObject.getString("partnerid");
                                request.prepayId = wxObject.getString("prepayid");
                                request.packageValue = wxObject.getString("package");
                                request.nonceStr = wxObject.getString("noncestr");
                                request.timeStamp = wxObject.getString("timestamp");
                                request.sign = wxObject.getString("sign");

                                // A true return only means the request was handed to WeChat; the
                                // activity then finishes, and no payment result is handled in this
                                // class.
                                if (wxApi.sendReq(request)) {
                                    context.finish();
                                }
                            } else {
                                if (!response.getBoolean("success")) {
                                    ToastUtil.show(context, response.getString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        appGlobal.dismissLoading();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(context, "网络错误，登录失败！", Toast.LENGTH_SHORT).show();
                        appGlobal.dismissLoading();
                    }
                }, reqMap);
        SystemGlobalVar.requestQueue.add(mapPostRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iccardrecharge);

        // The Application object is cast to SystemGlobalVar, so the app must declare that class as
        // its application or this cast throws.
        appGlobal = (SystemGlobalVar) this.getApplicationContext();
        context = this;


        // Must come before initView and setupPayChoice, which use the bound views.
        ButterKnife.bind(this);

        initView();
        setupPayChoice();

        //网格布局管理器
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        amountList.setLayoutManager(layoutManager);
        //充值金额适配器
        rechargeAdapter = new RechargeAmountAdapter(amounts);
        amountList.setAdapter(rechargeAdapter);

    }
}
