package com.sydelix.lcm.sdk;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sydelix.lcm.common.Const;

import org.json.JSONObject;

/**
 * Classes that represent possible errors.
 * 
 */
public class LCMError {

	private static final String TAG = LCMError.class.getSimpleName();
	
	/** Indicate the error code. */
	private int errorCode;
	/** Indicate the error message. */
	private String errorMsg;
	/** Indicate the error type. */
	private ErrorType errorType;
	
	/**
	 * Instantiates a new LCMError.
	 */
	public LCMError() {
	}
	
	/**
	 * Instantiates a new LCMError.
	 * @param errorType
	 * 		Error type.
	 */
	public LCMError(ErrorType errorType) {
		// Code and message come from the type, so they always agree with it.
		this.errorCode = errorType.getErrorCode();
		this.errorMsg = errorType.getErrorMsg();
		this.errorType = errorType;
	}
	
	/**
	 * Instantiates a new LCMError.
	 * 
	 * @param error
	 * 		VolleyError.
	 * @param errorType
	 * 		Error type.
	 */
	public LCMError(VolleyError error, ErrorType errorType) {
			
		// With no HTTP response the code is 903, from NETWORK_ERROR, and the message comes from
		// the VolleyError. Otherwise the code is the HTTP status, for example 500.
		this.errorCode = (error.networkResponse == null ? ErrorType.NETWORK_ERROR.getErrorCode() : error.networkResponse.statusCode);
		
		String errorMsg = null;
		if(error.networkResponse == null) {
			errorMsg = error.getMessage();
		} else {
			try {
				// The body is decoded with the charset named in the response headers, or Volley's
				// default when none is given.
				String jsonString = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
				JSONObject messageObj = new JSONObject(jsonString);
				// optString returns an empty string when the key is missing, so errorMsg can be
				// empty rather than null.
				errorMsg = messageObj.optString(Const.LCM_ERROR_MESSAGE);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		this.errorMsg = errorMsg;
		
		// The type comes from the caller and may not match the code. For example,
		// BANK_CREATE_ORDER_ERROR can arrive with code 500.
		this.errorType = errorType;
	}
	
	/**
	 * Instantiates a new LCMError.
	 * 
	 * @param errorCode
	 * 		Error code.
	 * @param errorMsg
	 * 		Error message.
	 * @param errorType
	 * 		Error type.
	 */
	public LCMError(int errorCode, String errorMsg, ErrorType errorType) {
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
		this.errorType = errorType;
	}

	/**
	 * Get error code.
	 * 
	 * @return
	 * 		Error code.
	 * 
	 * @see com.sydelix.lcm.sdk.LCMError#errorCode
	 * 
	 */
	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Get error message.
	 * 
	 * @return
	 * 		Error message.
	 * 
	 * @see com.sydelix.lcm.sdk.LCMError#errorMsg
	 * 
	 */
	public String getErrorMsg() {
		return errorMsg;
	}
	
	/**
	 * Get error type.
	 * 
	 * @return
	 * 		Error type.
	 * 
	 * @see com.sydelix.lcm.sdk.LCMError#errorType
	 * @see com.sydelix.lcm.sdk.LCMError.ErrorType
	 *  
	 */
	public ErrorType getErrorType() {
		return errorType;
	}

	@Override
	public String toString() {
		// Values are written unquoted, so this output is not valid JSON.
		return "{"
				+ "errorCode:" + errorCode
				+ ", errorMsg:" + errorMsg
				+ ", errorType:" + errorType
				+ "}";
	}


	/**
	 *
	 * An Enum of ErrorType.
	 *
	 *
	 */
	public static enum ErrorType {
		/**
		 * Codes are grouped by hundreds: 1xx auth, 2xx bank, 3xx update, 4xx announcement and 9xx
		 * general. These ranges overlap HTTP statuses stored by the VolleyError constructor, for
		 * example 401, so check errorType rather than the code alone.
		 */
		AUTH_STORE_CREDENTIAL_ERROR(100,"Get store credentiale error"),
		AUTH_STORE_TYPE_ERROR(101, "Get store type error"),
		AUTH_SESSION_ERROR(102, "Update or create session error"),
		AUTH_SOCIAL_ACCOUNT_ERROR(103, "Get social account error"),
		AUTH_STORE_ACCOUNT_ERROR(104, "Get store account error"),
		AUTH_GET_LINK_INFO_ERROR(105, "Get link info error"),
		AUTH_LINK_ACCOUNT_ERROR(106, "Link account error"),
		AUTH_LOAD_ACCOUNT_ERROR(107, "Load account error"),
		AUTH_SESSION_OCCUPIED(108, "Session occupied by other devices"),
		AUTH_STORE_PROVIDER_ERROR(109, "Instantiate store provider error"),
		AUTH_PUSH_MESSAGE_PROVIDER_ERROR(110, "Instantiate push message provider error"),
		AUTH_UNLINK_ACCOUNT_ERROR(111, "Unlink account error"),
		AUTH_GET_ALL_USER_IDS_ERROR(112, "Get all user ids error"),
		AUTH_RESET_USER_ERROR(113, "Reset user error"),
		AUTH_SWITCH_USER_ERROR(114, "Switch user error"),

		BANK_CREATE_ORDER_ERROR(200, "Create order error"),
		BANK_GET_VCBUNDLE_ERROR(201, "Get vcbundle error"),
		BANK_NOTIFY_ERROR(202, "Notify error"),
		BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR(203, "Purchase success but notify error"),
		BANK_PURCHASE_FAILURE_WITH_NOTIFY_ERROR(204, "Purchase failure and notify error"),
		BANK_PURCHASE_FAILURE_WITH_NOTIFY_SUCCESS(205, "Purchase failure and notify success"),
		BANK_PURCHASE_CANCEL_WITH_NOTIFY_ERROR(206, "Purchase canceled and notify error"),
		BANK_PURCHASE_CANCEL_WITH_NOTIFY_SUCCESS(207, "Purchase canceled and notify success"),
		BANK_GET_CURRENT_BALANCE_ERROR(208, "Get current balance error"),
		BANK_GET_PAY_WAY_ERROR(209, "Get pay way error"),

		UPDATE_DOWNLOAD_ERROR(301, "Download encounter error"),

		ANNOUNCEMENT_ERROR(401, "Check announcement error"),

		UNKNOWN_ERROR(900, "Unknown error"),
		PARAMETER_ERROR(901, "Parameter error"),
		LCM_ERROR(902, "LCM error"),
		NETWORK_ERROR(903, "Network error"),
		INIT_SOCIAL_PROVIDER_ERROR(904, "Init social provider error");

		private int code;
		private String errorMsg;
		
		ErrorType(int code, String errorMsg) {
			this.code = code;
			this.errorMsg = errorMsg;
		}
		
		/**
		 * Get error code.
		 * 
		 * @return
		 * 		Error code.
		 */
		public int getErrorCode() {
			return code;
		}
		
		/**
		 * Get error message.
		 * 
		 * @return
		 * 		Error message.
		 */
		public String getErrorMsg() {
			return errorMsg;
		}
		
	}

}
