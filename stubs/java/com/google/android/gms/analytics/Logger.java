// Stand-in for Play services analytics' Logger: the log level of the analytics library.
package com.google.android.gms.analytics;

public final class Logger {
    int logLevel;

    Logger() {
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
