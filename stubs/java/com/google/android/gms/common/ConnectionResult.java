// Stand-in for Play services' ConnectionResult: the error code handed to OnConnectionFailedListener.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
