// Stand-in for Tag Manager's TagManager: loads the bundled default container from the raw
// resource it is given (there is no saved or network version) and owns the data layer.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class TagManager {
    /** Any positive code is a failure; this one says the default container could not be read. */
    private static final int NOT_LOADED = 8;

    private static TagManager instance;

    private final Context context;
    private final DataLayer dataLayer = new DataLayer();
    boolean verboseLogging;

    private TagManager(Context context) {
        this.context = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TagManager(context.getApplicationContext());
        }
        return instance;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    public void setVerboseLoggingEnabled(boolean enable) {
        verboseLogging = enable;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        try (InputStream in = context.getResources().openRawResource(defaultContainerResourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            Container container = new Container(containerId, new String(out.toByteArray(), StandardCharsets.UTF_8));
            return new PendingResult<>(new ContainerHolder(new Status(0), container));
        } catch (IOException | Resources.NotFoundException e) {
            return new PendingResult<>(new ContainerHolder(new Status(NOT_LOADED), null));
        }
    }
}
