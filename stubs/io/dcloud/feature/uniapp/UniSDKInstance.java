// Stand-in for the app runtime's page instance (its SDK is served by no registry): the context and
// the path rewriting that the plug-ins call, no more.
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** A bare path becomes a file URI; a URI with a scheme is left as it is. */
    public Uri rewriteUri(Uri uri, String type) {
        if (uri.getScheme() == null) {
            return Uri.fromFile(new File(uri.getPath()));
        }
        return uri;
    }
}
