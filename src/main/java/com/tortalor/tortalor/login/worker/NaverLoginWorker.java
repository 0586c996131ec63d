/*
 * Runs as a WorkManager job that asks the Naver login library for the signed-in user's profile and
 * hands the email from it to the web view screen's shared view model. doWork starts the request
 * with an anonymous callback and returns success as soon as requestProfile returns, so the job
 * result only says whether starting the request threw. onError logs and then calls onFailure,
 * which logs too, so onFailure holds the failure handling for both paths.
 */
package com.tortalor.tortalor.login.worker;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import callback.ProfileCallback;

import com.tortalor.tortalor.screen.activity.TortalorWebViewActivity;
import com.navercorp.nid.profile.data.NidProfileMap;

import java.util.Map;

import profile.ProfileRequest;

public class NaverLoginWorker extends Worker {

    private final Context context;

    public NaverLoginWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;

    }

    @Override
    public Result doWork() {
        try {
            new ProfileRequest().requestProfile(new ProfileCallback() {

                @Override
                public void onSuccess(Object result) {
                    // The result is cast to NidProfileMap before its profile map is read.
                    handleProfile((NidProfileMap) result);
                }

                @Override
                public void onError(final int errorCode, final String message) {
                    Log.e("NaverProfile", "onError: code=" + errorCode + ", msg=" + message);
                    onFailure(errorCode, message);
                }

                @Override
                public void onFailure(final int errorCode, final String message) {
                    Log.e("NaverProfile", "onFailure: status=" + errorCode + ", msg=" + message);
                }

                public void handleProfile(NidProfileMap result) {
                    Map<String, Object> profileJson = result.getProfile();

                    // Only a non-null profile map updates the view model. If the map has no
                    // "email" key, the null email is still passed to setEmail.
                    if (profileJson != null) {
                        String email;
                        email = (String) profileJson.get("email");
                        TortalorWebViewActivity.viewModel.setEmail(email);
                        Log.d("NaverLoginWorker", "email: " + email);
                    }
                }
            });

            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }
    }


}
