/*
 * Image downloader for Universal Image Loader that refuses URIs held in a shared block set and
 * serves application icons for URI schemes the base class does not handle itself. getStream
 * returns null for a blocked URI and otherwise logs and defers to BaseImageDownloader, which sends
 * unrecognised schemes to getStreamFromOtherSource. That method reads the URI's authority as a
 * MIME type, finds the first activity, or failing that the first broadcast receiver, that can view
 * a file of that type, and opens that application's icon as a raw resource stream.
 */
package com.teltario.sharerim.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;

public final class ShareLinkImageDownloader extends BaseImageDownloader {

    /**
     * a blacklist filter for uri, if a uri is in this list, leave its task alone, no others tasks will get this uri
     *
     */
    public static HashSet<String> blockedUris = new HashSet<String>();

    public ShareLinkImageDownloader(final Context context) {
        super(context);
    }

    /**
     * Lookups and additions both synchronize on blockedUris itself, so checks from loader threads
     * and block calls from other threads don't interleave.
     */
    private static boolean isBlocked(final String uri) {
        synchronized(blockedUris)
        {
            if(blockedUris.contains(uri))
                return true;
            else
                return false;
        }
    }

    /**
     * Stores a new String with the same characters only when the uri is absent; nothing in this
     * class removes it again, so a blocked URI keeps returning null from getStream.
     */
    public static void block(final String uri)
    {
        synchronized(blockedUris)
        {
            if(!blockedUris.contains(uri))
                blockedUris.add(new String(uri));
        }
    }

    @Override
    protected InputStream getStreamFromOtherSource(final String uri, final Object extra) {
        // A malformed URI is logged and gives a null stream.
        URI u = null;
        try {
            u = new URI(uri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            u = null;
        }
        if (u == null) {
            return null;
        } else {
            // The authority is used as the MIME type of the lookup intent; a URI without an
            // authority falls through to null.
            final String filePath = u.getAuthority();
            if (filePath != null) {
                Resources rm = null;

                final PackageManager pm = context.getPackageManager();
                final Intent intent = new Intent("android.intent.action.VIEW");
                // The intent asks which components can VIEW a file URI of that type; the file URI
                // itself has an empty path.
                intent.setDataAndType(Uri.fromParts("file", "", null), filePath);
                final List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                // fall back to broadcast receivers when no activity handles the type
                final List<ResolveInfo> adapterInfoList = pm.queryBroadcastReceivers(intent, PackageManager.MATCH_DEFAULT_ONLY);

                // Activities take precedence over receivers, and in either branch only the first
                // match is used; if its package cannot be found, the result is null rather than an
                // exception.
                if (resolveInfoList != null && resolveInfoList.size() > 0) {
                    ApplicationInfo application = resolveInfoList.get(0).activityInfo.applicationInfo;

                    try {
                        rm = pm.getResourcesForApplication(application);
                    } catch (PackageManager.NameNotFoundException e1) {
                        e1.printStackTrace();
                        rm = null;
                    }

                    return rm == null ? null : rm.openRawResource(application.icon);
                } else if (adapterInfoList != null && adapterInfoList.size() > 0) {
                    ApplicationInfo application = adapterInfoList.get(0).activityInfo.applicationInfo;


                    try {
                        rm = pm.getResourcesForApplication(application);
                    } catch (PackageManager.NameNotFoundException e1) {
                        e1.printStackTrace();
                        rm = null;
                    }

                    return rm == null ? null : rm.openRawResource(application.icon);
                }
            }
        }

        return null;
    }
    @Override
    public InputStream getStream(final String imageUri, final Object extra) throws IOException {
        // A blocked URI returns null before any logging or access to the source.
        if(ShareLinkImageDownloader.isBlocked(imageUri))
            return null;
        else
        {
            Log.d("ShareLinkImageDownloader", "get stream for uri = " + imageUri);
            return super.getStream(imageUri, extra);
        }
    }
}
