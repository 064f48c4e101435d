/*
 * Content provider that forwards each call to a plugin provider. The incoming URI carries the real
 * target in its "uri" query parameter. The provider whose authority matches that target receives
 * the same operation with the decoded URI. Plugin providers come from
 * ProviderHelper.providersByContext, which maps a context to its ProviderInfo list. With no match,
 * getType, query and insert return null and delete, update and bulkInsert return 0.
 */
package com.iqiyi.iflex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.iqiyi.iflex.helper.ProviderHelper;

import java.util.List;
import java.util.Set;

public class RemoteContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        Log.d("RemoteContentProvider", "onCreate, current thread:" + Thread.currentThread().getName());
        // iFlex.loadPlugin runs at provider creation, before any forwarded call reaches this
        // provider.
        iFlex.loadPlugin();
        return true;
    }

    /**
     * Scans each context's list in map order. The first provider whose authority equals the URI's
     * and that loads through that context's class loader is built new, attached to iFlex's context
     * (attachInfo runs its onCreate) and returned. Nothing is cached, so each call gets a fresh
     * instance. Failures are logged and the scan goes on.
     */
    private ContentProvider getContentProvider(Uri uri) {
        if (uri == null || ProviderHelper.providersByContext == null || ProviderHelper.providersByContext.size() == 0) {
            return null;
        }
        Set<Context> it = ProviderHelper.providersByContext.keySet();
        for (Context context : it) {
            List<ProviderInfo> providersList = ProviderHelper.providersByContext.get(context);
            for (ProviderInfo info : providersList) {
                if (uri.getAuthority().equals(info.authority)) {
                    try {
                        ContentProvider provider = (ContentProvider) Class.forName(info.name, true, context.getClassLoader()).newInstance();
                        provider.attachInfo(iFlex.getContext(), info);
                        return provider;
                    } catch (Exception e) {
                        Log.d("RemoteContentProvider", "RemoteContentProvider getContentProvider,  e = " + e);
                        e.printStackTrace();
                        continue;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        final String remoteUri = uri.getQueryParameter("uri");
        Uri customUri = Uri.parse(remoteUri);
        ContentProvider provider = getContentProvider(customUri);
        if (provider != null) {
            return provider.getType(customUri);
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        final String remoteUri = uri.getQueryParameter("uri");
        Uri customUri = Uri.parse(remoteUri);
        ContentProvider provider = getContentProvider(customUri);
        if (provider != null) {
            // The decoded URI, not the wrapper URI, is what the plugin provider receives.
            return provider.query(customUri, projection, selection, selectionArgs, sortOrder);
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final String remoteUri = uri.getQueryParameter("uri");
        Uri customUri = Uri.parse(remoteUri);
        ContentProvider provider = getContentProvider(customUri);
        if (provider != null) {
            return provider.insert(customUri, values);
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final String remoteUri = uri.getQueryParameter("uri");
        Uri customUri = Uri.parse(remoteUri);
        ContentProvider provider = getContentProvider(customUri);
        if (provider != null) {
            return provider.delete(customUri, selection, selectionArgs);
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        final String remoteUri = uri.getQueryParameter("uri");
        Uri customUri = Uri.parse(remoteUri);
        ContentProvider provider = getContentProvider(customUri);
        if (provider != null) {
            return provider.update(customUri, values, selection, selectionArgs);
        }
        return 0;
    }
    
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final String remoteUri = uri.getQueryParameter("uri");
        Uri customUri = Uri.parse(remoteUri);
        ContentProvider provider = getContentProvider(customUri);
        if (provider != null) {
            // Forwarding bulkInsert whole runs the plugin's own bulkInsert instead of the base
            // class looping over insert here.
            return provider.bulkInsert(customUri, values);
        }
        return 0;
    }

}
