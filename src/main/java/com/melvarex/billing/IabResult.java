package com.melvarex.billing;

/**
 * Outcome of a billing operation: the response code of Google Play's billing service (0 is OK).
 */
public class IabResult {

	private int response;

	public IabResult(int response) {
		this.response = response;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
