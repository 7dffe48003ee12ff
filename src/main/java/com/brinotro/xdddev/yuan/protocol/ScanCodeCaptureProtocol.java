/*
 * Sends the steps of a QR-code scan: reporting that the scan finished, confirming it, cancelling
 * it, or polling its state. Each static factory fixes the step, and the step picks the URL and
 * method: polling uses GET and the other steps POST. Every request carries the uuid, and only the
 * finish report adds the domain. Polling parses data.state into mState for getState.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;

import java.util.Map;

import org.json.JSONObject;

public class ScanCodeCaptureProtocol extends JSONProtocol {

    private static final int CANCEL_CODE_SCAN = 2;

    private static final int PULL_CODE_STATE = 3;

    private static final int REPORT_CONFIRM_SCAN_STATE = 1;

    private static final int SCAN_CODE_FINISH = 0;

    private String mUuId;

    private String mDomain;

    private String CANCEL_SCAN_CODE = "s/qrcode/cancel";

    private String CONFIRM_SCAN_STATE = "s/qrcode/confirm";

    private String REPORT_SCAN_CODE_FINISH = "s/qrcode/scan";

    private String PULL_SCAN_STATE = "s/qrcode/pull";

    private int mCurrentState;

    /**
     * Stays 0 unless a poll response has been handled.
     */
    private int mState = 0;

    private ScanCodeCaptureProtocol(String uuid, String domain, int currentState) {
        this.mUuId = uuid;
        this.mDomain = domain;
        this.mCurrentState = currentState;
        // Only polling is a GET; every other step is a POST.
        if (mCurrentState == PULL_CODE_STATE) {
            method = Method.GET;
        } else {
            method = Method.POST;
        }
    }

    public static ScanCodeCaptureProtocol reportScanFinishState(String uuid, String domain) {
        return new ScanCodeCaptureProtocol(uuid, domain, SCAN_CODE_FINISH);
    }

    public static ScanCodeCaptureProtocol reportScanConfirmState(String uuid) {
        return new ScanCodeCaptureProtocol(uuid, "", REPORT_CONFIRM_SCAN_STATE);
    }

    public static ScanCodeCaptureProtocol cancelScanCode(String uuid) {
        return new ScanCodeCaptureProtocol(uuid, "", CANCEL_CODE_SCAN);
    }

    public static ScanCodeCaptureProtocol pullScanState(String uuid) {
        return new ScanCodeCaptureProtocol(uuid, "", PULL_CODE_STATE);
    }

    @Override
    protected String getURL() {
        String url = "";
        if (mCurrentState == SCAN_CODE_FINISH) {
            url = REPORT_SCAN_CODE_FINISH;
        } else if (mCurrentState == REPORT_CONFIRM_SCAN_STATE) {
            url = CONFIRM_SCAN_STATE;
        } else if (mCurrentState == CANCEL_CODE_SCAN) {
            url = CANCEL_SCAN_CODE;
        } else if (mCurrentState == PULL_CODE_STATE) {
            url = PULL_SCAN_STATE;
        }
        return XddApp.SYSTEM_HOST + url;
    }

    @Override
    protected boolean isGetParamsForPostMethodOnly() {
        return false;
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        if (mCurrentState == SCAN_CODE_FINISH) {
            // The domain is sent only with the scan-finished report; the other factories pass an
            // empty string for it.
            params.put("domain", mDomain);
        }
        params.put("uuid", mUuId);
    }

    @Override
    protected void handleJson(JSONObject json) throws Exception {
        JSONObject object = json.optJSONObject("data");
        if (mCurrentState == PULL_CODE_STATE) {
            // The state arrives as a string and is parsed to int; a non-numeric value throws
            // NumberFormatException.
            mState = Integer.parseInt(object.getString("state"));
        }
    }

    public int getState() {
        return mState;
    }
}
