/*
 * Stand-in for the bus-code payment-credential SDK (com.dtchuxing.buscode.sdk), which no registry serves.
 * A result code of the SDK with its message.
 */
package com.dtchuxing.buscode.sdk.code;

public class GetBusCodeResult {

	private String code;
	private String message;

	public GetBusCodeResult(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
