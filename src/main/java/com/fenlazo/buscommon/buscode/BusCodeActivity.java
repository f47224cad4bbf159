/*
 * Shows a bus ride code for the logged-in user and routes the code view's prompts to web pages or
 * to identity setup. onCreate adds a BusCodeView and starts getQrCodeToken; its response stores
 * token and calls loadQrcode, which hands carNo, userId and token to the view. Result codes in the
 * view's callbacks open BusCodeBridgeWebViewActivity pages, or start getUserIdentity. That lookup
 * leads to authHangZhou directly or through AuthIdentityActivity and onActivityResult, and a
 * successful authHangZhou loads the code again. The fields token, userId, realName and cardNumber
 * are shared between these callbacks, and loadQrcode needs token to be set first.
 */
package com.fenlazo.buscommon.buscode;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.dtchuxing.buscode.sdk.BusCodeView;
import com.dtchuxing.buscode.sdk.code.GetBusCodeResult;
import com.dtchuxing.buscode.sdk.manager.AuthBusCodeManager;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.R2;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.ApiRequest;
import com.fenlazo.utils.MapPostRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.BitmapSaver;
import com.fenlazo.utils.ToastUtil;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import app.config.ApiConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class BusCodeActivity extends AppCompatActivity {
	
	@BindView(R2.id.btn_mycard)
	Button btn_mycard;
	@BindView(R2.id.btn_help)
	Button btn_help;
	@BindView(R2.id.iv_head_photo)
	RoundedImageView iv_head_photo;
	@BindView(R2.id.tv_name)
	TextView tv_name;
	
	BusCodeView buscodeView;
	/**
	 * Stays "" everywhere in this class and is passed as the first argument of getBusCode.
	 */
	private String carNo = "";
	private String userId = "";
	private String token;
	ImageView fanhui;
	Button ok;
	TextView layout_title;
	SystemGlobalVar globalVar;
	BusCodeActivity context;
	private SharedPreferences sp;
	
	/**
	 * Matched in onActivityResult so that only the result of AuthIdentityActivity triggers
	 * authHangZhou.
	 */
	private static final int REQUESTCODE_AUTHIDENTITY = 100;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On API 21 and above the layout extends under a transparent status bar.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
		setContentView(R.layout.activity_bus_code);
		
		globalVar = (SystemGlobalVar) this.getApplication();
		context = this;
		// Must run after setContentView and before initViews, because initViews attaches listeners
		// to the bound btn_mycard and btn_help fields.
		ButterKnife.bind(this);
		
		initViews();
		
		buscodeView = new BusCodeView(this);
		((LinearLayout) this.findViewById(R.id.fl_content)).addView(buscodeView);
		// Concatenating with "" turns the user id into the string form the SDK calls expect.
		userId = globalVar.getUserInfo().getUserid() + "";
		
		LogUtil.log("userid " + userId);
		tv_name.setText(globalVar.getUserInfo().getName());
		
		// Starts the chain that ends in loadQrcode; onResume skips loading on this first pass
		// because token is still null.
		getQrCodeToken();
		loadHeadPhoto();
		
	}
	
	/**
	 * 获取token
	 */
	private void getQrCodeToken() {
		// The loading indicator is dismissed in both the success and error listeners, so every
		// finished request closes it.
		globalVar.showLoading(context);
		Map<String, Object> map = new HashMap<>();
		map.put("code", globalVar.getUserCode());
		ApiRequest request = new ApiRequest(ApiConfig.baseUrl + "app/dtdream/getQrCodeToken.do" + ApiRequest.buildQuery(map), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// If "obj" is missing, the JSONException is caught, token stays null and
					// onResume never reloads the code.
					token = response.getString("obj");
					loadQrcode();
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
	 * 获取用户认证身份信息
	 */
	private void getUserIdentity() {
		globalVar.showLoading(context);
		Map<String, Object> map = new HashMap<>();
		map.put("code", globalVar.getUserCode());
		// The response's "obj" decides the path: a null idNumber opens AuthIdentityActivity for a
		// result, otherwise the stored name and number are used at once.
		ApiRequest request = new ApiRequest(ApiConfig.baseUrl + "app/login/getUserIdentity.do" + ApiRequest.buildQuery(map), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject obj = response.getJSONObject("obj");
					if (obj.isNull("idNumber")) {
						Intent r = new Intent(context, AuthIdentityActivity.class);
						startActivityForResult(r, REQUESTCODE_AUTHIDENTITY);
					} else {
						realName = obj.getString("name");
						// The ID number is AES-encrypted with ApiConfig.aesKey before authHangZhou
						// passes it to the SDK; an encryption failure leaves it as "".
						cardNumber = encrypt(obj.getString("idNumber"), ApiConfig.aesKey);
						
						authHangZhou();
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
	 * Written by getUserIdentity or onActivityResult and read only by authHangZhou.
	 */
	private String realName = "";
	private String cardNumber = "";
	
	/**
	 * 设置实名认证信息
	 */
	public void authHangZhou() {
		// Passes the name, the encrypted ID number, the token and userId. On failure it shows the
		// code and message joined by "-". On success it calls loadQrcode, so the ride code is
		// fetched again once the identity is accepted.
		AuthBusCodeManager.getInstance().setAuthMessage(realName, cardNumber, token, userId,
				new AuthBusCodeManager.OnSetRealMessageResultListener() {
					
					@Override
					public void onFailure(GetBusCodeResult getBusCodeResult) {
						//返回的错误码
						String code = getBusCodeResult.getCode();
						//错误码所带的消息
						String message = getBusCodeResult.getMessage();
						ToastUtil.show(context, code + "-" + message);
					}
					
					@Override
					public void onSucess(String message) {
						//认证成功后加载乘车码
						loadQrcode();
					}
				});
	}
	
	/**
	 * 初始化views
	 */
	private void initViews() {
		fanhui = findViewById(R.id.fanhui);
		layout_title = findViewById(R.id.layout_title);
		
		fanhui.setVisibility(View.VISIBLE);
		fanhui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		layout_title.setText("乘车码");
		
		ok = findViewById(R.id.ok);
		// The button starts hidden; its click handler below builds the ride-record page URL from
		// the stored card number.
		ok.setVisibility(View.GONE);
		ok.setText("乘车记录");
		
		btn_mycard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
				intent.putExtra("title", "卡包");
				// The card number comes from config_user, written by loadQrcode's callbacks;
				// before the first code load it is "", so the URL ends in "cardno=".
				sp = getSharedPreferences("config_user", MODE_PRIVATE);
				String cardNo = sp.getString("cardNo","");
				String url = "";
				// When ApiConfig.env is neither 1 nor 2, url stays empty and the page is opened
				// with an empty "url" extra; the same holds in the other handlers.
				if (ApiConfig.env == 1) {//测试
					url = "https://transportpay-thirdapp-h5-test.ibuscloud.com/pages/index/cardList?cardno=" + cardNo;
				} else if (ApiConfig.env == 2) {//正式
					url = "https://transportpay-thirdapp-h5.ibuscloud.com/pages/index/cardList?cardno=" + cardNo;
				}
				intent.putExtra("url", url);
				startActivity(intent);
			}
		});
		
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
				intent.putExtra("title", "乘车记录");
				String url = "";

				sp = getSharedPreferences("config_user", MODE_PRIVATE);
				String cardNo = sp.getString("cardNo","");
				if (ApiConfig.env == 1) {//测试
					url = "https://transportpay-thirdapp-h5-test.ibuscloud.com/pages/busRecord/index?cardno=" + cardNo;
				} else if (ApiConfig.env == 2) {//正式
					url = "https://transportpay-thirdapp-h5.ibuscloud.com/pages/busRecord/index?cardno=" + cardNo;
				}
				intent.putExtra("url", url);
				startActivity(intent);
			}
		});
		
		btn_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
				intent.putExtra("title", "用户须知");
				String url = "";
				sp = getSharedPreferences("config_user", MODE_PRIVATE);
				String cardNo = sp.getString("cardNo","");
				if (ApiConfig.env == 1) {//测试
					url = "https://transportpay-thirdapp-h5-test.ibuscloud.com/pages/help/index?cardno=" + cardNo;
				} else if (ApiConfig.env == 2) {//正式
					url = "https://transportpay-thirdapp-h5.ibuscloud.com/pages/help/index?cardno=" + cardNo;
				}
				intent.putExtra("url", url);
				startActivity(intent);
			}
		});
		
	}
	
	private void loadQrcode() {
		LogUtil.log("加载乘车码");
		// The view reports through three callbacks: onSucess saves the card number, onFailure
		// saves it and may hide the buttons, and onButtonClick routes the user by the result code.
		buscodeView.getBusCode(carNo, userId, token, new AuthBusCodeManager.OnGetBusCodeResultListener() {

			@Override
			public void onButtonClick(GetBusCodeResult getBusCodeResult, String cardNo) {
				
				//获取服务端返回的错误码和错误信息
				String code = getBusCodeResult.getCode();
				String message = getBusCodeResult.getMessage();
				
				//根据错误码处理按钮点击
				Intent intent;
				String url = "";
				// Codes outside the five handled cases fall to default and do nothing; the message
				// read above is not used by any case.
				switch (code) {
					case "10001":
						//  开通服务
						intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
						intent.putExtra("title", "领取电子卡");
						if (ApiConfig.env == 1) {//测试
							intent.putExtra("url", "https://transportpay-thirdapp-h5-dev.ibuscloud.com/pages/index/getCardList");
						} else if (ApiConfig.env == 2) {//正式
							intent.putExtra("url", "https://transportpay-thirdapp-h5.ibuscloud.com/pages/index/getCardList");
						}
						startActivity(intent);
						break;
					case "10002":
						//卡充值
						intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
						intent.putExtra("title", "乘车码充值");
						if (ApiConfig.env == 1) {//测试
							// Here cardNo is the callback's argument, not the value stored in
							// config_user.
							url = "https://transportpay-thirdapp-h5-test.ibuscloud.com/pages/deposit/index?cardno=" + cardNo;
						} else if (ApiConfig.env == 2) {//正式
							url = "https://transportpay-thirdapp-h5.ibuscloud.com/pages/deposit/index?cardno=" + cardNo;
						}
						intent.putExtra("url", url);
						startActivity(intent);
						break;
					case "10005":
						//实名认证
						      getUserIdentity();
						break;
					case "10006":
						//乘车记录
						intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
						intent.putExtra("title", "乘车记录");
						if (ApiConfig.env == 1) {//测试
							url = "https://transportpay-thirdapp-h5-test.ibuscloud.com/pages/busRecord/index?cardno=" + cardNo;
						} else if (ApiConfig.env == 2) {//正式
							url = "https://transportpay-thirdapp-h5.ibuscloud.com/pages/busRecord/index?cardno=" + cardNo;
						}
						intent.putExtra("url", url);
						startActivity(intent);
						
						break;
					case "10007":
						//帮助
						intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
						intent.putExtra("title", "帮助");
						if (ApiConfig.env == 1) {//测试
							url = "https://transportpay-thirdapp-h5-test.ibuscloud.com/pages/help/index?cardno=" + cardNo;
						} else if (ApiConfig.env == 2) {//正式
							url = "https://transportpay-thirdapp-h5.ibuscloud.com/pages/help/index?cardno=" + cardNo;
						}
						intent.putExtra("url", url);
						startActivity(intent);
						break;
					default:
						break;
				}
			}
			
			@Override
			public void onFailure(GetBusCodeResult getBusCodeResult, String cardNOCode) {
				//获取服务端返回的错误码和错误信息
				String code = getBusCodeResult.getCode();
				String message = getBusCodeResult.getMessage();
				
				//保存返回的卡号；未开通或未实名时隐藏按钮
				if (!TextUtils.isEmpty(cardNOCode)) {
					saveOther("cardNo",cardNOCode);
					// Unlike onSucess, this path also posts the card number to the server through
					// saveCardNo.
					saveCardNo(cardNOCode);
				}
				// For these two codes the card-pack and help buttons are hidden; only onSucess
				// shows them again.
				if (code.equals("10005")||code.equals("10001")){
					btn_mycard.setVisibility(View.GONE);
					btn_help.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onSucess(String cardNo) {
				//乘车码加载成功，保存卡号并显示按钮
				saveOther("cardNo",cardNo);
				btn_mycard.setVisibility(View.VISIBLE);
				btn_help.setVisibility(View.VISIBLE);
			}
		});


	}
	
	
	/**
	 * 将cardNo保存服务器
	 * */
	private void saveCardNo(String cardNO) {
		Map<String, String> map = new HashMap<>();
		Map<String, Object> parm = new HashMap<>();
		try {
			// A UUID string has 32 hex digits once its hyphens are removed, and the first 16 form
			// a one-time key for the AES step.
			String aeskey =  UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
			// The one-time key is RSA-encrypted with the decoded ApiConfig.rsaPublicKey and sent
			// as "key" beside the encrypted "data".
			String encode = RSA.encode(aeskey, RSA.getPublikKey(BASE64.decoderByte(ApiConfig.rsaPublicKey)));
			map.put("code", globalVar.getUserCode());
			map.put("cardNo", cardNO);
			Gson gson = new Gson();
			// The payload is JSON holding the user code and card number, for example
			// {"code":…,"cardNo":…}, before AES encryption.
			String datas = gson.toJson(map);
			System.out.println(datas);
			parm.put("data", AES.encrypt(datas, aeskey));
			parm.put("key", encode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String urlname = ApiConfig.baseUrl + "app/card/save.do" ;
		MapPostRequest request = new MapPostRequest(urlname, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject s) {
				try {
					// A false "success" shows the server's msg to the user, and a true one only
					// logs it.
					if(s.getBoolean("success")){
						LogUtil.log(s.getString("msg"));
					}else  if(!s.getBoolean("success")){
						ToastUtil.show(context, s.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(context, "网络错误，请求失败！", Toast.LENGTH_SHORT).show();
			}
		}, parm);
		SystemGlobalVar.requestQueue.add(request);
		
	}
	
	/**
	 * @param key	存入sp的key
	 * @param value	存入sp的value
	 */
	private void saveOther(String key,String value) {
		
		sp = getSharedPreferences("config_user", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		
		edit.putString(key, value);
		// commit writes synchronously, so the card number is stored before any later button click
		// reads it.
		edit.commit();
	}
	
	
	public String encrypt(String str, String key) {
		//1、创建一个密码器
		String base64Encode = null;
		try {
			// CBC needs a 16-byte IV, and the key bytes are used as the IV. A key whose
			// default-charset bytes are not 16 long makes init throw, and the method then returns
			// "".
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			//2、初始化密码器
			byte[] raw = key.getBytes();
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(key.getBytes()));
			//3、加密
			
			byte[] bytes = cipher.doFinal(str.getBytes("utf-8"));
			
			// The ciphertext is returned Base64-encoded with the Apache Commons codec; any
			// exception in these steps yields "" instead of null.
			base64Encode = new String(org.apache.commons.codec.binary.Base64.encodeBase64(bytes));
			
		} catch (Exception e) {
			return "";
		}
		
		return base64Encode;
	}
	
	public void loadHeadPhoto() {
		// The photo is decoded at most 200×200 in RGB_565. Caching is off, so each visit downloads
		// it again.
		Request<Bitmap> request = new ImageRequest(globalVar.userInfo.getPhoto(), new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bitmap) {
				iv_head_photo.setImageBitmap(bitmap);
				// The downloaded bitmap is also stored under the app's external files directory in
				// AndroidPersonal_icon, with the name headPhoto.
				BitmapSaver.save(bitmap, context.getExternalFilesDir(null) + "/AndroidPersonal_icon", "headPhoto");
			}
		}, 200, 200, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On any download error the default avatar drawable is shown.
				iv_head_photo.setImageResource(R.drawable.icon_my_touxiang);
			}
		});
		request.setShouldCache(false);
		SystemGlobalVar.requestQueue.add(request);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or other results are ignored. On success the returned name and idNo extras go
		// through the same encryption as in getUserIdentity before authHangZhou runs.
		if (requestCode == REQUESTCODE_AUTHIDENTITY && resultCode == RESULT_OK) {
			realName = data.getStringExtra("name");
			cardNumber = encrypt(data.getStringExtra("idNo"), ApiConfig.aesKey);
			authHangZhou();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		// Each return to the screen reloads the code once a token exists, for example after a
		// recharge or card page closes.
		if (!TextUtils.isEmpty(token)) {
			loadQrcode();
		}
		super.onResume();
	}
}
