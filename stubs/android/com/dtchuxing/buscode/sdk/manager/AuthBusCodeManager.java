/*
 * Stand-in for the bus-code payment-credential SDK (com.dtchuxing.buscode.sdk), which no registry serves.
 * It keeps in memory, by user id, the users whose real name has been set; a real-name setting with an
 * empty name or card number fails.
 */
package com.dtchuxing.buscode.sdk.manager;

import android.text.TextUtils;

import com.dtchuxing.buscode.sdk.code.GetBusCodeResult;

import java.util.HashMap;
import java.util.Map;

public class AuthBusCodeManager {

	public interface OnSetRealMessageResultListener {
		void onFailure(GetBusCodeResult getBusCodeResult);

		void onSucess(String message);
	}

	public interface OnGetBusCodeResultListener {
		void onButtonClick(GetBusCodeResult getBusCodeResult, String cardNo);

		void onFailure(GetBusCodeResult getBusCodeResult, String cardNo);

		void onSucess(String cardNo);
	}

	private static AuthBusCodeManager instance;

	private final Map<String, String> realNames = new HashMap<>();

	public static synchronized AuthBusCodeManager getInstance() {
		if (instance == null) {
			instance = new AuthBusCodeManager();
		}
		return instance;
	}

	public void setAuthMessage(String realName, String cardNumber, String token, String userId,
			OnSetRealMessageResultListener listener) {
		if (TextUtils.isEmpty(realName) || TextUtils.isEmpty(cardNumber)) {
			listener.onFailure(new GetBusCodeResult("10005", "姓名和证件号不能为空"));
			return;
		}
		synchronized (realNames) {
			realNames.put(userId, realName);
		}
		listener.onSucess("实名认证成功");
	}

	public boolean isRealNameChecked(String userId) {
		synchronized (realNames) {
			return realNames.containsKey(userId);
		}
	}
}
