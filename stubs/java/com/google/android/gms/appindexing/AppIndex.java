/*
 * Lets a GoogleApiClient add App Indexing through API, whose builder makes an IndexClient. Its
 * AppIndexApi start and end calls send nothing to Google Play services.
 */
package com.google.android.gms.appindexing;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Stand-in for App Indexing (play-services-appindexing is not served by any registry here). API is
 * a real Api that the real GoogleApiClient accepts; AppIndexApi only logs the actions it is given
 * under the tag "AppIndex" and reports success.
 */
public final class AppIndex {

    private static final Api.ClientKey<IndexClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("AppIndex.API",
            new Api.AbstractClientBuilder<IndexClient, Api.ApiOptions.NoOptions>() {
                @Override
                public IndexClient buildClient(Context context, Looper looper, ClientSettings settings,
                                               Api.ApiOptions.NoOptions options,
                                               GoogleApiClient.ConnectionCallbacks callbacks,
                                               GoogleApiClient.OnConnectionFailedListener listener) {
                    return new IndexClient(context, looper, settings, callbacks, listener);
                }
            }, CLIENT_KEY);

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }

    public static final class AppIndexApi {

        /**
         * Unlike the real API, nothing reaches Google Play services, so success is reported
         * whether or not the client is connected.
         */
        public PendingResult<Status> start(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "start " + action);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        public PendingResult<Status> end(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "end " + action);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }

    static final class IndexClient extends GmsClient<IInterface> {

        IndexClient(Context context, Looper looper, ClientSettings settings,
                    GoogleApiClient.ConnectionCallbacks callbacks,
                    GoogleApiClient.OnConnectionFailedListener listener) {
            super(context, looper, 0, settings, callbacks, listener);
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            // Wraps no service binder: any binder gives null here.
            return null;
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.appindexing.internal.IAppIndexService";
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.icing.INDEX_SERVICE";
        }
    }
}
