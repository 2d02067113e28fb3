/*
 * Process-wide singleton that holds the outcome of a license check. setLicenseSerialKey takes the
 * app's package name and the key, rejects unusable keys at once, and otherwise starts
 * checkLicense, which runs LicenseCheckRequest on a new thread and stores the result through
 * resultHandler. Both entry points return early once the status has left UNKNOWN.
 */
package com.draberel.license_manager;

import android.content.Context;
import android.util.Log;

public class LicenseManager {
    private static final String LOG_TAG = "LicenseManager";

    public enum CheckStatus {
        // Result of network check
        UNKNOWN, VALID, NOT_VALID
    }

    public interface Delegate {
        void onRecieveLicenseStatus();
    }

    private static LicenseManager ourInstance = new LicenseManager();

    private CheckStatus licenseCheckingStatus = CheckStatus.UNKNOWN;
    private String serialKey = null;
    private String appId = null;

    public static LicenseManager getInstance() {
        return ourInstance;
    }

    private LicenseManager() {}

    public void setLicenseSerialKey(Context context, String serialKey) {
        if (licenseCheckingStatus != CheckStatus.UNKNOWN) {
            return;
        }

        if (context != null) {
            appId = context.getApplicationContext().getPackageName();
        }

        // A null, empty or exactly Demo key is marked NOT_VALID with no network request and
        // without storing the key.
        if (serialKey == null || serialKey.length() == 0 || serialKey.equals("Demo")) {
            licenseCheckingStatus = CheckStatus.NOT_VALID;
        } else {
            this.serialKey = serialKey;
            checkLicense(null);
        }
    }

    public CheckStatus getLicenseCheckingStatus() {
        return licenseCheckingStatus;
    }

    public void checkLicense(final Delegate delegate) {
        // Needs both values from setLicenseSerialKey; if that was called with a null context,
        // appId stays null and nothing happens.
        if (appId == null || serialKey == null) {
            return;
        }

        if (licenseCheckingStatus != CheckStatus.UNKNOWN) {
            return;
        }

        Log.i(LOG_TAG, "License checking... appId=" + appId);
        new Thread(new Runnable() {
            @Override
            public void run() {

                LicenseManager.CheckStatus r = LicenseCheckRequest.licenseCheck(appId, serialKey);

                resultHandler(r, delegate);
            }
        }).start();
    }

    private void resultHandler(CheckStatus checkStatus, Delegate delegate) {
        switch (checkStatus) {
            case UNKNOWN:
                Log.i(LOG_TAG, "Online check failed with error. Skipping..");
                break;
            case VALID:
                Log.i(LOG_TAG, "Valid key");
                break;
            case NOT_VALID:
                Log.i(LOG_TAG, "Network check not passed. Invalid key.");
                break;
        }

        // An UNKNOWN result leaves the status retryable, so a later checkLicense call queries
        // again; this write happens on the worker thread.
        licenseCheckingStatus = checkStatus;

        // The delegate is invoked on the worker thread, not the UI thread.
        if (delegate != null) {
            delegate.onRecieveLicenseStatus();
        }
    }
}
