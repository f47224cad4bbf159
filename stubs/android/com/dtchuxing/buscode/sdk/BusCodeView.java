/*
 * Stand-in for the bus-code payment-credential SDK (com.dtchuxing.buscode.sdk), which no registry serves.
 * It answers as the service does for a rider with no balance: no code is ever shown. A user whose real
 * name is not set gets "10005" and no card; a user whose real name is set gets "10002" (top up first)
 * with the electronic card number of that user. The view shows the message and one button, whose click
 * reports the same result and card.
 */
package com.dtchuxing.buscode.sdk;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dtchuxing.buscode.sdk.code.GetBusCodeResult;
import com.dtchuxing.buscode.sdk.manager.AuthBusCodeManager;

public class BusCodeView extends LinearLayout {

	private final TextView messageView;
	private final Button actionButton;
	private GetBusCodeResult result;
	private String cardNo;
	private AuthBusCodeManager.OnGetBusCodeResultListener listener;

	public BusCodeView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		messageView = new TextView(context);
		actionButton = new Button(context);
		actionButton.setVisibility(GONE);
		addView(messageView);
		addView(actionButton);
		actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null && result != null) {
					listener.onButtonClick(result, cardNo);
				}
			}
		});
	}

	public void getBusCode(String carNo, String userId, String token,
			AuthBusCodeManager.OnGetBusCodeResultListener listener) {
		this.listener = listener;
		if (AuthBusCodeManager.getInstance().isRealNameChecked(userId)) {
			result = new GetBusCodeResult("10002", "乘车码账户余额不足，请先充值");
			cardNo = cardNumberOf(userId);
			actionButton.setText("去充值");
		} else {
			result = new GetBusCodeResult("10005", "使用乘车码前请先完成实名认证");
			cardNo = null;
			actionButton.setText("去实名认证");
		}
		messageView.setText(result.getMessage());
		actionButton.setVisibility(VISIBLE);
		listener.onFailure(result, cardNo);
	}

	/** The electronic card number the service gives a user: 3301 and the user id's digits, 16 digits in all. */
	private static String cardNumberOf(String userId) {
		String digits = userId.replaceAll("\\D", "");
		StringBuilder number = new StringBuilder("3301");
		for (int i = digits.length(); i < 12; i++) {
			number.append('0');
		}
		return number.append(digits).toString();
	}
}
