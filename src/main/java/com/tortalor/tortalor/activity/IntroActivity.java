/*
 * On creation it records the install referrer once, pads the root layout for system bars, marks
 * the window secure, shows the version label and starts fetching the Firebase token. It then
 * either asks for the notification permission on the first launch or goes straight to a 1 s
 * delayed start. The delayed start obtains the advertising id on a background scheduler and sends
 * it with the token through MainRequestTask, whose outcome returns through ProvisionListener into
 * the static handle methods. On success the provision info is stored on the application, its URL
 * may take the launch URI's path, and the step list is walked. When a dialog cannot be shown,
 * waitingForDialog makes the next onResume restart the delayed start.
 */
package com.tortalor.tortalor.activity;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import androidx.core.app.ActivityCompat;

import app.model.ProvisionInfo;
import app.notice.NoticeHistory;
import app.task.ApiRequestTask;
import app.task.MainRequestTask;
import app.util.DeviceInfo;
import app.util.PreferenceStore;

import dialog.MessageDialogFragment;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.tortalor.tortalor.R;
import com.tortalor.tortalor.screen.activity.TortalorWebViewActivity;
import com.tortalor.tortalor.view.TortalorTextView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * Intro screen: delays 1 s, fetches the provision info, runs the update and notice prompts in
 * order, then hands off to TortalorWebViewActivity and closes the task's activities.
 */
public class IntroActivity extends BaseActivity {

    private ProvisionInfo info;
    private FrameLayout container;
    /**
     * Raw list of Integer step codes, filled by initSteps with 100 then 101; entries are read back
     * with an Integer cast.
     */
    private ArrayList steps = new ArrayList();
    /**
     * Position of the current step in steps; startSteps resets it to 0 and nextStep pre-increments
     * it before reading.
     */
    private int stepIndex = 100;
    /**
     * Set when tryShow reports that a dialog was not shown; onResume then clears it and runs the
     * delayed start again.
     */
    private boolean waitingForDialog = false;
    /**
     * Filled asynchronously by fetchFirebaseToken; requestProvision sends whatever value it holds
     * at that moment, so the initial value goes out if the token callback has not run yet.
     */
    String instanceToken = "";
    /**
     * Launch intent data; it is only read in onProvisionSuccess, which runs after the 1 s delay
     * and the network request.
     */
    Uri dataUri;
    private TortalorTextView versionView;
    private TortalorTextView  titleView;

    /**
     * A missing key reads as true, so a fresh install counts as a first run until
     * trackInstallReferrer writes false. This file is separate from the "isFirst" preference used
     * in onCreate.
     */
    private boolean isFirstRun() {
        SharedPreferences pref = getSharedPreferences("TORTALOR_INTRO_PREFERENCE", MODE_PRIVATE);
        return pref.getBoolean("isFirstRunApp", true);
    }

    private void proceedAfterDelay() {
        scheduleDelayedStart();
    }

    /**
     * From API 33, a missing POST_NOTIFICATIONS grant shows an explanation dialog whose button
     * issues the system request with code 3; below API 33, or when already granted, the delayed
     * start is scheduled directly.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                String message = getString(R.string.notification_permission_message);
                MessageDialogFragment dialog = new MessageDialogFragment();
                dialog.setMessage(message);
                dialog.setNegativeButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(IntroActivity.this,
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                3);
                        dialog.dismiss();
                    }
                });
                dialog.show(getSupportFragmentManager(), null);
            } else {
                proceedAfterDelay();
            }
        } else {
            proceedAfterDelay();
        }
    }

    // 100: update prompt, 101: notice prompt
    private void dispatchStep(int step) {
        // Unknown codes fall through to nextStep, so they are skipped instead of stalling the
        // sequence.
        switch (step) {
            case 100:
                showUpdatePrompt();
                return;
            case 101:
                showNoticePrompt();
                return;
            default:
                nextStep();
        }
    }

    /**
     * Trace with steps [100, 101]: startSteps dispatches index 0 (update); with no update nextStep
     * raises the index to 1 (notice); the next call raises it to 2, which equals the size, so
     * openWebView runs.
     */
    private void nextStep() {
        int index = ++stepIndex;
        if (steps == null || index >= steps.size()) {
            openWebView();
            return;
        }
        dispatchStep((Integer) steps.get(stepIndex));
    }

    private void openWebView() {
        if (!isActivityResumed()) {
            finish();
        }
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, TortalorWebViewActivity.class);

        // The URL extra is added only when the provisioned URL is non-empty; otherwise the target
        // gets an empty bundle under the data bundle key.
        if ( (info != null && info.getUrl() != null && !info.getUrl().equals("")) ) {
            bundle.putString("com.dalmedia.EXTRA_URL", info.getUrl());
        }
        intent.putExtra("com.dalmedia.EXTRA_DATA_BUNDLE", bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishes this activity and the activities below it in the task that share its affinity,
        // so going back does not return to the intro.
        finishAffinity();
    }

    /**
     * Clearing before adding keeps repeated calls from duplicating entries; the add order puts the
     * update prompt before the notice prompt.
     */
    private void initSteps() {
        if (steps == null) {
            steps = new ArrayList();
        }
        steps.clear();
        steps.add(100);
        steps.add(101);
    }

    /**
     * Runs on the computation thread that delivered the advertising id; the listener routes the
     * outcome back through the static handle methods.
     */
    private void requestProvision(String instanceId) {
        MainRequestTask task = new MainRequestTask(context, application);
        ApiRequestTask.executeWith(task, new ProvisionListener(this, task), instanceToken, instanceId);
    }

    private void runProvisionChecks() {
        doNothing();
        fetchProvision();
    }

    private void fetchProvision() {
        Log.d(IntroActivity.class.getSimpleName(), "REQUEST PROVISION");
        // Both the advertising id lookup and its delivery run on the computation scheduler; an
        // error is only logged.
        DeviceInfo.getAdvertisingIdAsync(context)
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.computation())
                .subscribe(instanceId -> requestProvision(instanceId), error -> IntroActivity.logError(error));
    }

    /**
     * The dialog's button finishes the activity. It is shown only while resumed; if tryShow fails,
     * waitingForDialog makes onResume rerun the whole delayed start, and when the activity is not
     * resumed the flag keeps its value.
     */
    private void showFailureDialog(MainRequestTask task) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setMessage(task.getResultMessage());
        dialog.setNegativeButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (isActivityResumed()) {
            waitingForDialog = !dialog.tryShow(getSupportFragmentManager(), null);
        }
    }

    private void onProvisionSuccess(MainRequestTask task) {
        info = task.getResult();
        application.setProvisionInfo(info);
        // For a launch URI with a path, the scheme, host, port and query come from the provisioned
        // URL and the path from the launch URI; the launch URI's host is not used.
        if (dataUri != null) {
            String urlHost = dataUri.getHost();
            String path = dataUri.getPath();
            Uri link = Uri.parse(info.getUrl());
            // When the launch URI has no path, the provisioned URL is kept unchanged.
            if (path != null)
                info.setUrl(link.buildUpon().path(path).build().toString());
        }
        // Steps start only after info is set, since both prompts read it.
        startSteps();
    }

    /**
     * Reruns the full chain from the 1 s delay and the provision request, not just the step whose
     * dialog failed.
     */
    private void resumeIfPending() {
        if (waitingForDialog) {
            waitingForDialog = false;
            proceed();
        }
    }

    private void populateVersionInfo() {
        titleView.setText(getString(R.string.intro_title));
        // The label is the version_label text followed by the version name and the code in
        // parentheses; name 2.1 with code 21 appends "2.1(21)".
        String version = getResources().getString(R.string.version_label) + DeviceInfo.getVersionName(this.context) + "(" + DeviceInfo.getVersionCode(this.context) + ")";
        versionView.setText(version);
        // Builds steps at creation so startSteps finds [100, 101].
        initSteps();
    }

    /**
     * The first-run flag is written false right after startConnection returns, before the setup
     * callback arrives, so the referrer is requested on one launch only, whatever the callback
     * later reports.
     */
    private void trackInstallReferrer() {
        if (isFirstRun()) {
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Other response codes are ignored.
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        ReferrerDetails response = null;
                        try {
                            response = referrerClient.getInstallReferrer();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            return;
                        } finally {
                            // Runs after a successful read and also on RemoteException; in that
                            // case the early return then skips the logging below.
                            referrerClient.endConnection();
                        }
                        // The referrer values are only written to the debug log.
                        String referrerUrl = response.getInstallReferrer();
                        long referrerClickTime = response.getReferrerClickTimestampSeconds();
                        long appInstallTime = response.getInstallBeginTimestampSeconds();
                        boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
                        Log.d(IntroActivity.class.getSimpleName(), "#Referrer Parameter#\n" +
                                "referrerUrl: " + referrerUrl + "\n" +
                                "referrerClickTime: " + referrerClickTime + "\n" +
                                "appInstallTime: " + appInstallTime + "\n" +
                                "instantExperienceLaunched: " + instantExperienceLaunched + "\n");
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {

                }
            });
            PreferenceStore.putPreference(this, "TORTALOR_INTRO_PREFERENCE", "isFirstRunApp", false);
        }
    }

    private void findViews() {
        versionView = (TortalorTextView) findViewById(R.id.text_version);
        titleView = (TortalorTextView) findViewById(R.id.text_title);
        container = (FrameLayout) findViewById(R.id.layout_container);
    }

    private void proceed() {
        scheduleDelayedStart();
    }

    private void scheduleDelayedStart() {
        // The Handler is bound to the calling thread's looper, here the main thread, so
        // runProvisionChecks starts there about 1000 ms later.
        new Handler().postDelayed(this::runProvisionChecks, 1000);
    }

    private void startSteps() {
        if (steps == null) {
            initSteps();
        }
        // Resetting to 0 makes every provision success restart from the update prompt.
        stepIndex = 0;
        dispatchStep((Integer) steps.get(0));
    }

    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        // Pads the root view by the combined system bar and display cutout insets on each side;
        // returning CONSUMED keeps these insets from reaching child views.
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    private void doNothing() {

    }

    /**
     * Package-level entry points for ProvisionListener, since the methods they call are private.
     */
    static void handleProvisionFailure(IntroActivity activity, MainRequestTask task) {
        activity.showFailureDialog(task);
    }

    static void handleProvisionSuccess(IntroActivity activity, MainRequestTask task) {
        activity.onProvisionSuccess(task);
    }

    private static void logError(Throwable t) {
        Log.d("IntroActivity", "requestProvision: error" + t.toString());
        t.printStackTrace();
    }

    /**
     * Read by the update dialog's click handlers to reach the provision info.
     */
    static ProvisionInfo getInfo(IntroActivity activity) {
        return activity.info;
    }

    static void nextStepFrom(IntroActivity activity) {
        activity.nextStep();
    }

    /**
     * The token arrives in the completion callback, which may run after the provision request is
     * already sent; failures and exceptions are only logged and leave instanceToken unchanged.
     */
    public void fetchFirebaseToken() {
        try {
            if (FirebaseInstanceId.getInstance() != null && FirebaseInstanceId.getInstance().getInstanceId() != null) {
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                instanceToken = task.getResult().getToken();
                                Log.d("Firebase", getString(R.string.firebase_token_log, instanceToken));
                            } else {
                                Log.w("Firebase", "getInstanceId failed", task.getException());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_intro);
        trackInstallReferrer();
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_root), (v, insets) -> applyWindowInsets(v, insets));
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        findViews();
        populateVersionInfo();
        fetchFirebaseToken();
        // A missing key reads as false, so the first launch stores true with a synchronous commit
        // and goes to the permission prompt; later launches go straight to the delayed start.
        SharedPreferences prefs = getSharedPreferences("isFirst", MODE_PRIVATE);
        boolean isFirst = prefs.getBoolean("isFirst", false);
        if (!isFirst) {
            // first launch
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isFirst", true);
            editor.commit();
            requestNotificationPermission();
        } else {
            proceed();
        }
        try {
            // Read while onCreate still holds the main thread, so it is set before the posted
            // delayed start can run.
            dataUri = getIntent().getData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1: a grant moves on to the notification permission check; a denial shows a
            // toast and finishes.
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    requestNotificationPermission();
                } else {
                    Toast.makeText(this, getString(R.string.permission_required_message), Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            // Code 2 schedules the delayed start either way, adding a toast on denial.
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    scheduleDelayedStart();
                } else {
                    Toast.makeText(this, getString(R.string.permission_denied_message), Toast.LENGTH_LONG).show();
                    scheduleDelayedStart();
                }
                return;
            case 3:
                // Code 3 comes from the notification dialog; the flow continues whether or not the
                // permission was granted.
                proceedAfterDelay();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        application.trackScreen(getString(R.string.screen_name_intro));
        // Tracks the screen first, then restarts the flow if a dialog failed to show while paused.
        resumeIfPending();
    }

    public void showNoticePrompt() {
        boolean alreadyShown = false;
        // An empty id never counts as shown.
        if (info != null && !info.getNoticeId().equals("")) {
            alreadyShown = NoticeHistory.isShown(this, info.getNoticeId());
        }

        // The notice shows only when info reports one and its id was not recorded; the id is
        // recorded as soon as the dialog is attempted, so later passes skip it.
        if (info != null && info.hasNotice(context) && !alreadyShown) {
            MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.setTitle(getString(R.string.notice_title));
            dialog.setMessage(info.getNoticeMessage());
            dialog.setNegativeButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Advances to the step after the notice, which with the two default steps
                    // opens the web view.
                    nextStepFrom(IntroActivity.this);
                }
            });
            waitingForDialog = !dialog.tryShow(getSupportFragmentManager(), null);
            if (!info.getNoticeId().equals("")) {
                NoticeHistory.markShown(this, info.getNoticeId());
            }
        } else {
           nextStep();
        }
    }

    public void showUpdatePrompt() {
        if (info != null && info.needsUpdate(context)) {
            MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.setTitle(getResources().getString(R.string.update_title));
            dialog.setMessage(info.getUpdateMessage(context));
            // Opens the update URI with ACTION_VIEW and finishes this activity, so the sequence
            // stops here.
            dialog.setNegativeButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(
                            IntroActivity.getInfo(IntroActivity.this).getUpdateUri(IntroActivity.this.context));
                    IntroActivity.this.startActivity(intent);
                    IntroActivity.this.finish();
                }
            });
            // With a forced update this button also finishes the activity; otherwise it dismisses
            // the dialog and advances to the notice step.
            dialog.setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (IntroActivity.getInfo(IntroActivity.this).isForceUpdate(IntroActivity.this.context)) {
                        IntroActivity.this.finish();
                    } else {
                        dialog.dismiss();
                        IntroActivity.nextStepFrom(IntroActivity.this);
                    }
                }
            });
            // While the dialog is shown, the sequence pauses until a button is pressed.
            waitingForDialog = !dialog.tryShow(getSupportFragmentManager(), null);
        } else {
            nextStep();
        }
    }
}
