/*
 * Hosts the app's main WebView screen and links its pages to native features: social login, in-app
 * and card payments, launching outside apps, and analytics events. onCreate binds the views,
 * builds the handlers and reads the start URL from the intent bundle. It then registers the Google
 * sign-in launcher and configures the WebView with its clients and JavaScript bridges before
 * loading the start page. Bridge methods run off the UI thread, so they return to it through
 * runOnUiThread, the handler field or mainHandler before touching views. Payment flows keep state
 * between calls: purchaseCoin stores userId and callbackUrl for notifyPaymentResult, and
 * launchMISP sets ispStatus so that onRestart can read the launchUri held by the application. A
 * second WebView in multiWebViewContainer serves page popups, and the back key closes it before
 * walking the main page's history.
 */
package com.tortalor.tortalor.screen.activity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import androidx.core.graphics.Insets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import java.util.Objects;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import com.tortalor.tortalor.login.LoginViewModel;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;
import app.util.DeviceInfo;
import app.util.EventLogger;
import dialog.MessageDialogFragment;

import com.adjust.sdk.webbridge.AdjustBridge;
import com.tortalor.tortalor.TortalorApplication;
import com.tortalor.tortalor.activity.BaseActivity;
import com.tortalor.tortalor.iap.Caller;
import com.tortalor.tortalor.iap.ErrorType;
import com.tortalor.tortalor.iap.PurchaseRequestData;
import com.tortalor.tortalor.iap.PurchasedResultListener;
import login.SocialProvider;
import query.UrlBuilder;
import payment.PaymentResult;
import install.AppInstallChecker;
import com.facebook.GraphResponse;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TortalorWebViewActivity extends BaseActivity implements PurchasedResultListener {

    /**
     * Created in setupWebView and also read by onActivityResult for its Facebook callback manager,
     * so it must exist before any activity result arrives; onCreate ensures this by running
     * setupWebView.
     */
    private AppInterface appInterface;

    private final String TAG = "TortalorWebViewActivity";
    /**
     * shouldOverrideUrlLoading sends web URLs that contain either of these constants to
     * handleExternalUrl instead of loading them in the WebView.
     */
    private static final String URL_AHNLAB_V3CHINESE = "http://m.ahnlab.com/kr/site/download";
    private static final String URL_MARKET_ANDROID_COM = "http://market.android.com";

    /**
     * Key of the Bundle extra read in setDefaultData; EXTRA_URL is the key inside that bundle that
     * holds the start URL.
     */
    public static final String EXTRA_DATA_BUNDLE = "com.dalmedia.EXTRA_DATA_BUNDLE";
    public static final String EXTRA_URL = "com.dalmedia.EXTRA_URL";

    /**
     * Log tag shared by the analytics bridge events and testLog.
     */
    private static final String EVENT_LOG_TAG = "EventLoggingWebBridge";

    /**
     * Static, so it is not tied to one activity instance; setDefaultData replaces it with a fresh
     * LoginViewModel on every onCreate.
     */
    public static LoginViewModel viewModel;

    private WebView webView;
    /**
     * loadingView is shown whenever no network is connected (see reloadHomePage and
     * onPageFinished) and is hidden after a page finishes while online; multiWebViewContainer
     * holds the popup WebView.
     */
    private FrameLayout multiWebViewContainer, loadingView;
    private FrameLayout reloadView;

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the activity, the
     * main thread; bridge and dialog code posts UI work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Built in setupListeners on the main looper; the messages it receives are handled by
     * handleWebMessage.
     */
    private Handler mainHandler;
    private Uri homeUri;
    /**
     * startUrl starts out empty and is replaced only when the intent carries EXTRA_DATA_BUNDLE;
     * reloadHomePage loads whatever it holds.
     */
    private String actionName, description, startUrl = "";
    private GoogleApiClient appIndexClient;

    /**
     * Null while no popup exists; onCreateWindow replaces it, and onCloseWindow nulls it.
     */
    private WebView multiWebView = null;
    /**
     * Starts at 1, becomes 2 when launchMISP hands off to the card app, and becomes 3 once
     * handleIspResult reads a result; handleIspReturn processes results only while it is 2.
     */
    public int ispStatus = 1;
    /**
     * Set in onResume and cleared only in onDestroy; JavaScript alert and confirm dialogs are
     * added only while it is true.
     */
    boolean wasResumed = false;
    /**
     * Set when a popup window is created and cleared by the back-key handling; onCloseWindow
     * leaves it set, so onKeyDown probes multiWebView before it relies on the flag.
     */
    boolean multiWebViewOpen = false;
    /**
     * Stored by purchaseCoin and later read by notifyPaymentResult to build the callback sent back
     * to the page.
     */
    private String userId, callbackUrl;
    private MessageDialogFragment alertDialog;
    /**
     * Registered in registerGoogleLogin and launched by the clickGoogleLogin bridge.
     */
    private androidx.activity.result.ActivityResultLauncher<Intent> googleSignInLauncher;

    /**
     * Result page loaded by handleIspReturn when the card app reports code 0000, with result=OK
     * and the returned a parameter appended.
     */
    public static final String URL_LDS = "http://testpay.kcp.co.kr/lds/smart_phone_linux_jsp/sample/card/samrt_res.jsp";

    /**
     * Dispatches mainHandler messages by their what code: 100 logs the payload as a warning
     * (sendPurchaseMessage sends the built purchase URL here), 101 and 102 report payment success
     * and failure to the page, and 200 shows the payload in a dialog. For 101 and 102, a null obj
     * throws NullPointerException before anything is reported. Unknown codes are ignored.
     */
    private void handleWebMessage(android.os.Message msg) {
        if (msg.what == 100) {
            EventLogger.logWarning(this.getLocalClassName(), (String) msg.obj);
        } else if (msg.what == 101) {
            Objects.requireNonNull(msg.obj);
            notifyPaymentResult(true, null);
        } else if (msg.what == 102) {
            Objects.requireNonNull(msg.obj);
            notifyPaymentResult(false, null);
        } else if (msg.what == 200) {
            showAlert((String) msg.obj);
        }
    }

    /**
     * Runs on the UI thread through failureIAP. The toast appears only for sync failures. The
     * fallback URL loads only when callLoadingUrl is set, the URL is non-empty and the WebView
     * still exists; after onDestroy has nulled it, nothing loads.
     */
    private void handleIapFailure(boolean sync, ErrorType type, boolean callLoadingUrl, String url) {
        if (sync) {
            Toast.makeText(getApplicationContext(), type.msg, Toast.LENGTH_SHORT).show();
        }

        if (callLoadingUrl) {
            if (url != null && !url.isEmpty() && webView != null) {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Must run while the activity is still in onCreate, because the Activity Result API rejects
     * registration once the activity has started. Results arrive in handleGoogleSignInResult.
     */
    private void registerGoogleLogin() {
        googleSignInLauncher = this.registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::handleGoogleSignInResult);
    }

    /**
     * Appends a fixed token to the current user agent so that pages can detect this app. Two
     * seconds later it reads navigator.userAgent back from the main WebView and logs it. The
     * delayed check reads webView even when the method was called for the popup's settings.
     */
    private void initUserAgent(WebSettings webSettings) {
        try {
            webSettings.setUserAgentString(webSettings.getUserAgentString() + " TortalorAppAndroidGoogle");
            Log.d("TortalorWebViewActivity", "initUserAgent: userAgent == " + webSettings.getUserAgentString());
            // delay runs its timer on the computation scheduler, and observeOn moves the callback
            // to the main thread, which evaluateJavascript requires.
            Single.just("")
                    .delay(2000L, TimeUnit.MILLISECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.computation())
                    .subscribe(this::fetchUserAgent, TortalorWebViewActivity::logWebViewError);
        } catch (Exception e) {
            Log.d("TortalorWebViewActivity", "initUserAgent: error == " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns the active network's isConnected value; a missing ConnectivityManager or no active
     * network gives false. It is static, so onPageFinished and reloadHomePage share it without
     * needing the instance.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;

        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager != null) {
            NetworkInfo ni = manager.getActiveNetworkInfo();
            if (ni != null) {
                isConnected = ni.isConnected();
                ni.isAvailable();
                ni.isConnectedOrConnecting();
            }
        }

        return isConnected;
    }

    /**
     * Ignores any result code other than RESULT_OK, such as a cancelled account picker. If sign-in
     * failed, getResult throws ApiException, which lands in the catch and shows the error toast.
     * On success, the account's email and id go to the page through sendSocialLogin, which rejects
     * a null or blank value.
     */
    private void handleGoogleSignInResult(androidx.activity.result.ActivityResult result) {
        Log.d("TortalorWebViewActivity", "registerForActivityResult: " + result.toString());
        int resultCode = result.getResultCode();
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            Intent data = result.getData();
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data)
                    .getResult(com.google.android.gms.common.api.ApiException.class);
            sendSocialLogin(SocialProvider.Google, account.getEmail(), account.getId());
        } catch (Exception e) {
            Toast.makeText(TortalorWebViewActivity.this, StringRes.google_login_error, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "google login : error" + e.toString());
            e.printStackTrace();
        }
    }

    private static void logUserAgent(String userAgent) {
        Log.d("TortalorWebViewActivity", "onReceiveValue: get javascript userAgent == " + userAgent);
    }

    /**
     * The argument is the dummy item emitted by the Single in initUserAgent and is ignored.
     */
    private void fetchUserAgent(String result) {
        webView.evaluateJavascript("navigator.userAgent", TortalorWebViewActivity::logUserAgent);
    }

    private static void logWebViewError(Throwable error) {
        Log.d("TortalorWebViewActivity", "makeWebView: error == " + error.toString());
        error.printStackTrace();
    }

    /**
     * Called through runOnUiThread from loadingIAP, because loadUrl must run on the UI thread;
     * showPendingUrl and showSuccessUrl do the same for their callbacks.
     */
    private void loadStoreUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Pads the root view by the combined system bar and display cutout insets so that web content
     * is not drawn under them. It returns CONSUMED so child views do not apply the same insets
     * again.
     */
    private static WindowInsetsCompat windowInsetsListener(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    private void showPendingUrl(String url) {
        webView.loadUrl(url);
    }

    private static void logPostComplete(String s) {
        Log.d("TortalorWebViewActivity", "postEmailToServer: evaluateJavascript complete");
    }

    /**
     * Posts the request JSON to the application's base URL plus the one_store_purchase_path string
     * and parses the reply body as JSON. execute() blocks, so the call must not run on the UI
     * thread; createPurchaseRequest wraps it in a Single for this reason. A network failure raises
     * IOException and a body that is not JSON raises JSONException; both surface as errors of the
     * Single.
     */
    private JSONObject postOneStorePurchaseData(JSONObject request) throws JSONException, IOException {
        String uri = ((TortalorApplication) getApplication()).getBaseUrl() + this.getString(StringRes.one_store_purchase_path);
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), request.toString());
        Request.Builder builder = new Request.Builder().url(uri).post(body);
        Log.d("TortalorWebViewActivity", "postOneStorePurchaseData: body == " + body.toString());
        Response response = client.newCall(builder.build()).execute();
        Log.d("TortalorWebViewActivity", "postOneStorePurchaseData: response == " + response.toString());
        JSONObject result = new JSONObject(response.body().string());
        Log.d("TortalorWebViewActivity", "postOneStorePurchaseData: parsing result == " + result);
        return result;
    }

    private void showSuccessUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Changes and returns the same JSONObject, adding sim, installer and googleAdId. A null SIM
     * operator becomes UNKNOWN_SIM_OPERATOR, and a null or empty installer becomes
     * UNKNOWN_INSTALLER. An empty SIM string is kept as it is, because only the installer goes
     * through TextUtils.isEmpty.
     */
    private JSONObject addDeviceInfo(JSONObject request, String googleAdId) throws JSONException {
        Context context = getApplicationContext();
        String simNumber = DeviceInfo.getSimOperator(context);
        String installer = DeviceInfo.getInstallerPackage(context);
        request.put("sim", simNumber != null ? simNumber : "UNKNOWN_SIM_OPERATOR");
        request.put("installer", TextUtils.isEmpty(installer) ? "UNKNOWN_INSTALLER" : installer);
        request.put("googleAdId", googleAdId);
        return request;
    }

    /**
     * Shared by setupWebView and the reload view's click listener. When offline it reveals
     * loadingView and still tries the load; onPageFinished later shows or hides the view again
     * based on the connection state.
     */
    private void reloadHomePage() {
        if (!isNetworkConnected(context)) {
            loadingView.setVisibility(View.VISIBLE);
        }

        try {
            webView.loadUrl(startUrl);
            Log.d("Logdd", "loadUrl: " + startUrl);
        } catch (Exception e) {
            Log.d("TortalorWebViewActivity", "loadUrl: road error");
            e.printStackTrace();
        }
    }

    /**
     * Builds a query from appid, product_id and product_name. The second argument fills
     * product_name; sendPurchaseMessage passes the product name there.
     */
    private String buildPurchaseUrl(String productId, String url) {
        UrlBuilder builder = new UrlBuilder();

        builder.param("appid", getString(StringRes.app_id))
                .param("product_id", productId)
                .param("product_name", url);

        return builder.build();
    }

    /**
     * Configures the main WebView and loads the start page. It is called from onCreate and again
     * from onRenderProcessGone on a freshly created WebView, so each step must be safe to repeat;
     * a repeat replaces appInterface and registers every bridge again. Clients and bridges are
     * attached before reloadHomePage so that the first page already sees them.
     */
    private void setupWebView() {
        // webview 설정
        webView.setWebViewClient(new TortalorWebViewClient());
        webView.setWebChromeClient(new TortalorChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Image loading, DOM storage and JavaScript are all needed by the bridge-driven pages
        // loaded here.
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        // Both settings are needed for window.open and target=_blank links to reach
        // TortalorChromeClient.onCreateWindow instead of loading in place.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDisplayZoomControls(false);

        // 웹뷰의 User Agent 에 구글 앱(google store) 이라는 특정 키워드 추가
        initUserAgent(webSettings);

        // java 객체와 javascript 간의 브릿지 설정
        appInterface = new AppInterface(context);
        // Each object becomes a global JavaScript name in every page loaded into this WebView.
        // Only methods marked with JavascriptInterface can be called from the page, and they run
        // on a WebView background thread, not the UI thread.
        webView.addJavascriptInterface(new OneStoreInterface(context), "TortalorOneStore");
        webView.addJavascriptInterface(appInterface, "TortalorAndroid");
        webView.addJavascriptInterface(new KcpPayInterface(), "KCPPayApp");
        webView.addJavascriptInterface(new PaypinInterface(), "KCPPayPinInfo");
        webView.addJavascriptInterface(new KcpPayPinRetInterface(), "KCPPayPinRet");
        webView.addJavascriptInterface(new AnalyticsInterface(), "GoogleAnalytics");

        // Attaches the Adjust SDK's web bridge to this WebView instance; a recreated WebView is
        // registered again when setupWebView repeats.
        AdjustBridge.registerAndGetInstance(getApplication(), webView);

        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are accepted for this process, and onPause and onPageFinished flush them to
        // storage.
        cookieManager.setAcceptCookie(true);

        // Lets HTTPS pages load HTTP subresources, and lets third-party frames inside this WebView
        // set cookies.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        reloadHomePage();
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again; for example, a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Calls the page's android_social_login(email, provider, userId) with the provider name in
     * lower case, so Google becomes 'google'. A null or blank email or id is thrown as an
     * exception so that validation failures share the catch path, which shows a toast naming the
     * provider. evaluateJavascript must be called on the UI thread.
     */
    private void sendSocialLogin(SocialProvider provider, String email, String userId) {
        try {
            if (email == null || email.trim().isEmpty()
                    || userId == null || userId.trim().isEmpty()) {

                throw new Exception("email, token is null or empty");
            }

            webView.evaluateJavascript(
                    "javascript:android_social_login( '" + escapeJs(email) + "', '" + provider.name().toLowerCase() + "' ,'" + escapeJs(userId) + "')",
                    TortalorWebViewActivity::logPostComplete
            );

        } catch (Exception e) {
            Log.d("TortalorWebViewActivity", "postEmailToServer Exception: " + e.toString());
            Toast.makeText(context,
                    provider.name() + " 로그인을 완료할 수 없습니다. " + provider.name() + " 이메일을 확인해주세요.",
                    Toast.LENGTH_SHORT
            ).show();
            e.printStackTrace();
        }
    }

    /**
     * Lazy: the POST runs only when something subscribes, on the thread the chain in
     * getOneStorePurchaseData provides.
     */
    private Single<JSONObject> createPurchaseRequest(JSONObject request) {
        return Single.fromCallable(() -> postOneStorePurchaseData(request));
    }

    /**
     * Removes the popup from its container. With detachOnly, the reference is dropped without
     * destroying the view. Otherwise the view is destroyed but multiWebView still points at it
     * until onCreateWindow or onCloseWindow replaces or clears it. Every call in this class passes
     * false.
     */
    private void closeMultiWebView(boolean detachOnly) {
        multiWebViewContainer.removeView(multiWebView);
        if (detachOnly) {
            multiWebView = null;
        } else {
            multiWebView.destroy();
        }
    }

    /**
     * Builds the purchase URL and posts it to mainHandler as code 100, which handleWebMessage only
     * logs; it returns true in every case.
     */
    private boolean sendPurchaseMessage(String productId, String productName) {
        String urlPath = buildPurchaseUrl(productId, productName);
        mainHandler.obtainMessage(100, urlPath).sendToTarget();
        return true;
    }

    /**
     * Runs from onRestart, when the user returns from another app such as the card app. It reads
     * the application's launchUri and loads URL_LDS when isp_res_cd is 0000. It then runs
     * handleIspResult only if launchMISP set ispStatus to 2. launchUri is cleared last, after
     * handleIspResult has read it, so each stored URI is handled once.
     */
    private void handleIspReturn() {

        TortalorApplication app = (TortalorApplication) getApplication();
        Uri uri = app.launchUri;

        if (uri != null) {
            // A missing isp_res_cd becomes an empty string so equals cannot throw; only an exact
            // 0000 loads the result page.
            String isp_res_cd = (uri.getQueryParameter("isp_res_cd") == null ? "" : app.launchUri.getQueryParameter("isp_res_cd"));
            if (isp_res_cd.equals("0000")) {
                String lds_url = URL_LDS + "?result=OK&a=" + app.launchUri.getQueryParameter("a");
                webView.loadUrl(lds_url);
            }
        }

        // Clearing initialized here also makes the next KCPPayPinRet.getConfirm call return false.
        if (ispStatus == 2) {
            handleIspResult();
            app.initialized = false;
        }

        app.launchUri = null;
    }

    /**
     * Needs bindViews first because it hides loadingView, and must run before setupWebView because
     * reloadHomePage loads the startUrl set here. A bundle without EXTRA_URL sets startUrl to null
     * instead of keeping the empty default.
     */
    private void setDefaultData() {
        Bundle bundle = getIntent().getParcelableExtra(EXTRA_DATA_BUNDLE);

        if (bundle != null) {
            startUrl = bundle.getString(EXTRA_URL);
            Log.d(TAG, "setDefaultData: mUrl == " + startUrl);
        }

        loadingView.setVisibility(View.GONE);
        // Prepares the app-indexing client and the name, description and URI that buildViewAction
        // reports when the activity starts and stops.
        appIndexClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        homeUri = Uri.parse("http://m.anytooon.co.kr");
        actionName = "Tortalor";
        description = "Tortalor";
        viewModel = new LoginViewModel();
    }

    /**
     * Also creates mainHandler, which must exist before any bridge call reaches
     * sendPurchaseMessage.
     */
    private void setupListeners() {
        reloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadHomePage();
            }
        });

        mainHandler = new android.os.Handler(getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                handleWebMessage(msg);
            }
        };
    }

    /**
     * Must run before setupListeners and setDefaultData, which use reloadView and loadingView.
     */
    private void bindViews() {
        webView = (WebView) findViewById(IdRes.webview);
        multiWebViewContainer = (FrameLayout) findViewById(IdRes.multi_webview_container);
        loadingView = (FrameLayout) findViewById(IdRes.loading_view);
        reloadView = (FrameLayout) findViewById(IdRes.reload_view);
    }

    /**
     * Non-cancelable dialog used for message code 200; only the negative button is set, and it
     * just dismisses the dialog.
     */
    private void showAlert(String message) {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle("확인");
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setNegativeButton(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Paired with stopAppIndexing through onStart and onStop. Both build the same Action from the
     * fields set in setDefaultData, so the start and end events describe the same thing.
     */
    private void startAppIndexing() {
        appIndexClient.connect();
        AppIndex.AppIndexApi.start(appIndexClient, buildViewAction());
    }

    private Action buildViewAction() {
        Thing thing = new Thing.Builder().setName(actionName).setDescription(description).setUrl(homeUri).build();
        return new Action.Builder("http://schema.org/ViewAction")
                .setObject(thing)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();
    }

    /**
     * Lazy like createPurchaseRequest; addDeviceInfo runs when the chain in
     * getOneStorePurchaseData subscribes.
     */
    private Single<JSONObject> createDeviceInfoTask(JSONObject request, String googleAdId) {
        return Single.fromCallable(() -> addDeviceInfo(request, googleAdId));
    }

    public TortalorWebViewActivity() {
    }

    /**
     * The last four characters of approval_key are a result code, and the rest is the key passed
     * on. For example, ABCD0000 gives code 0000 and key ABCD, which is then loaded into the
     * payment gateway URL. A missing key, or one of four characters or fewer, ends the activity
     * with an error result. Code 3001 ends it as a user cancel, and any other code ends it as
     * another error. With no launchUri nothing happens, and ispStatus stays 2.
     */
    private void handleIspResult() {
        try {
            Uri uri = ((TortalorApplication) getApplication()).launchUri;

            if (uri != null) {
                ispStatus = 3;

                String approval_key = uri.getQueryParameter("approval_key");
                String res_cd = "";

                if (approval_key == null || approval_key.length() <= 4) {
                    finishWithResult("ISP 결제 오류");
                    return;
                }

                res_cd = approval_key.substring(approval_key.length() - 4);
                if (res_cd.equals("0000")) {
                    approval_key = approval_key.substring(0, approval_key.length() - 4);
                    // 결제 데이터 셋팅
                    String requestUrl = "https://devpggw.kcp.co.kr:8100/app.do?ActionResult=app&AppUrl=paysample&approval_key=" + approval_key;
                    webView.loadUrl(requestUrl);
                } else if (res_cd.equals("3001")) {
                    finishWithResult("ISP 결제 사용자 취소");
                } else {
                    finishWithResult("ISP 결제 기타 오류");
                }
            }
        } catch (Exception e) {

        }
    }

    private void stopAppIndexing() {
        AppIndex.AppIndexApi.end(appIndexClient, buildViewAction());
        appIndexClient.disconnect();
    }

    /**
     * Reports a payment outcome to the page by loading callbackUrl, the value purchaseCoin stored.
     * callbackUrl is overwritten with the built URL, and product_type is filled from the app_id
     * string.
     */
    private void notifyPaymentResult(boolean paymentResult, PaymentResult result) {
        JSONObject object = new JSONObject();
        String product_type = getString(StringRes.app_id);

        try {
            throw null;
        } catch (Exception e) {
            e.printStackTrace();
            // For a javascript: callback ending in ");", the closing is removed and nine quoted
            // arguments are appended. For example, javascript:done(); becomes
            // javascript:done('true', '<app_id>', '', '', '', '', '', '0.0', '<userId>'); while
            // any other URL gets ?success=true followed by param= and the empty JSON object {}.
            if (callbackUrl.startsWith("javascript") && callbackUrl.endsWith(");")) {
                callbackUrl = callbackUrl.replace(");", "");
                callbackUrl += "'" + paymentResult + "', '" + product_type + "', '', '', '', '', '', '" + 0.0 + "', '" + userId + "');";
            } else {
                callbackUrl = callbackUrl + "?success=" + paymentResult + "param=" + object;
            }
            webView.loadUrl(callbackUrl);
        }
    }

    /**
     * Decides how a URL that leaves the WebView is opened; true tells the caller the URL was
     * handled. For intent: URIs, the component and selector are cleared so the system resolves the
     * intent only by its action, data and category. The intent starts if its package has a
     * launcher entry; otherwise the store page for that package opens. A parse or launch error
     * returns false.
     */
    public boolean handleExternalUrl(WebView view, String url) {
        if (url != null && url.startsWith("intent")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);

                if (getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
                    startActivity(intent);
                } else {
                    // 설치 안되있을경우 market으로 연결
                    Intent intentmarket = new Intent(Intent.ACTION_VIEW);
                    intentmarket.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    startActivity(intentmarket);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (url != null && url.startsWith("market://")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);

                startActivity(intent);
                return true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }
        } else if (url != null && url.startsWith("mpocket.online.ansimclick")) {
            if (!new AppInstallChecker(this).isInstalled("kr.co.samsungcard.mpocket")) {
                Toast.makeText(this, "어플을 설치 후 다시 시도해 주세요.", Toast.LENGTH_LONG).show();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.samsungcard.mpocket")));

                return true;
            }
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "해당 어플을 설치해 주세요.", Toast.LENGTH_LONG).show();
            if (url.contains("tstore://")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ends the activity. A non-null message is returned with RESULT_OK under the ActivityResult
     * extra; null returns RESULT_CANCELED with no data. Callers can therefore tell a failure that
     * carries text from a bare cancel.
     */
    public void finishWithResult(String strResult) {

        Intent resultInt = new Intent();
        if (strResult != null) {
            resultInt.putExtra("ActivityResult", strResult);
            setResult(RESULT_OK, resultInt);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void failureIAP(ErrorType errorType, boolean sync, boolean callLoadingUrl, String url) {
        Log.d(TAG, "failureIAP: type == " + errorType + ", url == " + url);

        runOnUiThread(() -> handleIapFailure(sync, errorType, callLoadingUrl, url));
    }

    @Override
    public void loadingIAP(String url, Caller caller) {
        Log.d(TAG, "loadingIAP: url == " + url);
        if (webView != null && url != null && !url.isEmpty() && caller == Caller.store) {
            runOnUiThread(() -> loadStoreUrl(url));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        appInterface.callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10) {
            Log.d("TortalorWebViewActivity", "onActivityResult: " + resultCode + ", data: " + data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Time of the last back press that showed the exit toast. Zero means no press yet, so the
     * first press only warns.
     */
    private long lastBackPressTime = 0;

    @Override
    public void onBackPressed() {

        Log.d(TAG, "onBackPressed: ");
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, StringRes.back_press_exit, Toast.LENGTH_SHORT).show();

        } else {
            super.onBackPressed();
            System.exit(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_webview);
        // Sets the inherited context field used by isNetworkConnected, the bridge objects and
        // several toasts.
        context = this;

        View topView = findViewById(IdRes.root_view);

        ViewCompat.setOnApplyWindowInsetsListener(topView, TortalorWebViewActivity::windowInsetsListener);
        // FLAG_SECURE keeps this window out of screenshots, screen recordings and the recent-apps
        // preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        bindViews();
        setupListeners();
        setDefaultData();
        registerGoogleLogin();
        setupWebView();
        TortalorApplication.inAppPurchase.create(this);

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: 호출????");
        TortalorApplication.inAppPurchase.destroy();
        if (this.webView != null) {
            ((ViewGroup) findViewById(IdRes.root_view)).removeView(this.webView);
            this.webView.removeAllViews();
            this.webView.clearHistory();
            this.webView.clearCache(true);
            this.webView.destroy();
            this.webView = null;
        }
        if (this.multiWebView != null) this.multiWebView.destroy();
        this.wasResumed = false;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 안드로이드 백버튼 처리
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // These logs are diagnostic only. They throw when multiWebView is null, which is
            // normal with no popup, and the catch just logs.
            try {
                Log.d(TAG, "onKeyDown: call  isAliveMultipleWebview: " + this.multiWebViewOpen);
                Log.d(TAG, "onKeyDown: call  mTortalorWebview.canGoBack(): " + this.webView.canGoBack());
                Log.d(TAG, "onKeyDown: call  mTortalorMultipleWebView.canGoBack(): " + this.multiWebView.canGoBack());
            } catch (Exception e) {
                Log.d(TAG, "onKeyDown catch error : " + e.toString());
            }

            // web view history back 실행
            try {

                // Probes the popup. After onCloseWindow, multiWebView is null, so canGoBack throws
                // and the catch clears the stale open flag; back then falls through to the main
                // WebView.
                if (this.multiWebViewOpen) {
                    this.multiWebView.canGoBack();
                }
            } catch (Exception e) {
                this.multiWebViewOpen = false;
            }

            if (this.multiWebViewOpen) {
                if (this.multiWebView.canGoBack()) {
                    // For these two popup pages, the popup is closed outright instead of going
                    // back. Other pages step back through the popup's own history, and a popup
                    // with no history is closed. Back is consumed in every case.
                    if (this.multiWebView.getOriginalUrl().equals(
                            "https://asp.pointpark.com/ASP/Trade/Init.html") ||
                            this.multiWebView.getOriginalUrl().matches(".*ocb.wepay.*"))
                    {
                        this.closeMultiWebView(false);
                        if (this.multiWebViewOpen) this.multiWebViewOpen = false;
                    } else {
                        this.multiWebView.goBack();
                    }
                } else {
                    this.closeMultiWebView(false);
                    if (this.multiWebViewOpen) this.multiWebViewOpen = false;
                }

                return true;
            }

            // On the main page, history entries matching these two patterns step back twice,
            // skipping one extra entry; any other page steps back once. With no history, the key
            // goes to super, which leads to onBackPressed's double-press exit.
            if (this.webView.canGoBack()) {
                if (this.webView.getOriginalUrl().matches(".*dongbufire.*") ||
                        this.webView.getOriginalUrl().equals("http://tortalor.oorionefm.com/m/main/main.asp")) {
                    webView.goBack();
                }
                webView.goBack();
                return true;
            }

        } // end if
        return super.onKeyDown(keyCode, event);
    } // end onKeyDown()

    @Override
    protected void onPause() {
        super.onPause();

        if (this.webView != null) {
            this.webView.pauseTimers();
        }
        CookieManager.getInstance().flush();
        TortalorApplication.inAppPurchase.pause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        handleIspReturn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.webView != null) this.webView.resumeTimers();
        this.wasResumed = true;


        ScreenTracker.track(getString(StringRes.screen_name));
        Log.d(TAG, "onResume: call?????????????");
        TortalorApplication.inAppPurchase.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        startAppIndexing();
    }

    @Override
    public void onStop() {
        stopAppIndexing();
        super.onStop();
    }


    @Override
    public void pendingIAP(String url, Caller caller) {
        Log.d(TAG, "pendingIAP: caller(" + caller + "), url == " + url);
        if (webView != null && url != null && !url.isEmpty() && caller == Caller.store) {
            runOnUiThread(() -> showPendingUrl(url));
        }
    }

    @Override
    public void successIAP(String url, Caller caller) {
        Log.d(TAG, "successIAP: caller(" + caller + "), url == " + url);
        if (webView != null && url != null && !url.isEmpty() && caller == Caller.store) {
            runOnUiThread(() -> showSuccessUrl(url));
        }
    }

    /**
     * Client for the main WebView and, through an anonymous subclass, for popups. It keeps web
     * URLs inside the WebView and hands other schemes to handleExternalUrl. Its handlers use the
     * outer webView and loadingView fields, not only the view passed in.
     */
    private class TortalorWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!isNetworkConnected(context)) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);

            }
            CookieManager.getInstance().flush();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(TAG, "mTortalorWebview TortalorWebViewClient onPageStarted url == " + url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.d(TAG, "onReceivedError:  == " + error.getDescription());
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Log.d(TAG, "onReceivedHttpError:  == " + errorResponse);
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // 인증서가 정상적이지 않을경우 핸들러 추가
            AlertDialog.Builder builder = new AlertDialog.Builder(TortalorWebViewActivity.this);
            builder.setMessage("이 사이트의 보안 인증서는 신뢰하는 보안 인증서가 아닙니다.");
            builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Log.d(TAG, "======================onRenderProcessGone==============================");
            Log.d(TAG, "detail.didCrash() :" + detail);
            // Log whether or not the render process crashed
            if (!detail.didCrash()) {
                // Renderer was killed because the system ran out of memory.
                Log.e("MY_APP_TAG", "System killed the WebView rendering " +
                        "process to reclaim memory. Recreating...");

                if (webView != null) {
                    ((ViewGroup) findViewById(IdRes.root_view)).removeView(webView);
                    webView.destroy();
                    webView = new WebView(TortalorWebViewActivity.this);
                    ((ViewGroup) findViewById(IdRes.root_view)).addView(webView, 0);
                    setupWebView();
                }

                return true; // The app continues executing.
            }

            // Renderer crashed because of an internal error, such as a memory
            // access violation.
            Log.e("MY_APP_TAG", "The WebView rendering process crashed!");

            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String sUrl) {
            Log.d(TAG, "mTortalorWebview TortalorWebViewClient shouldOverrideUrlLoading: " + sUrl);

            if (sUrl == null || sUrl.equals("about:blank")) {
                return true;
            }

            if (sUrl.startsWith("http://") || sUrl.startsWith("https://")) {
                if (sUrl.contains(URL_MARKET_ANDROID_COM)
                        || sUrl.contains(URL_AHNLAB_V3CHINESE)
                        || sUrl.endsWith(".apk")) {
                    return handleExternalUrl(webView, sUrl);
                }
                Log.d(TAG, "shouldOverrideUrlLoading:  ==== " + sUrl);
                webView.loadUrl(sUrl);
                return true;
            } else if (sUrl.startsWith("mailto:")) {
                return false;
            } else if (sUrl.startsWith("tel:")) {
                return false;
            }
            return handleExternalUrl(webView, sUrl);
        }
    }

    /**
     * Chrome client shared by the main WebView and every popup, so JavaScript dialogs and nested
     * window.open calls from popups also come here. At most one popup lives in
     * multiWebViewContainer at a time.
     */
    private class TortalorChromeClient extends WebChromeClient {
        // onCreateWindow 를 구현할 땐 아래 3가지를 반드시 설정해 주어야 함
        // 1. 팝업을 생성한다.
        // 2. 팝업 Webview 를 Transport 메세지로 전송한다.
        // 3. Transport 메세지를 전송한다.
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            multiWebViewContainer.removeView(window);
            window.destroy();
            multiWebView = null;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {
            Log.d(TAG, "onConsoleMessage: message " + msg.message());
            Log.d(TAG, "onConsoleMessage: toString " + msg.toString());
            Log.d(TAG, "onConsoleMessage: messageLevel " + msg.messageLevel());
            return super.onConsoleMessage(msg);
        }

        /**
         * Each new window replaces the previous popup: the container is emptied, and any old popup
         * other than the requesting view is destroyed. The requesting view is spared because its
         * script is the one asking for the window. The new view gets JavaScript, DOM storage,
         * nested-window support, the user-agent token and, of the bridges, only GoogleAnalytics.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (multiWebViewOpen == false) {
                multiWebViewOpen = true;
            }
            multiWebViewContainer.removeAllViews();
            if (multiWebView != null && multiWebView != view) multiWebView.destroy();
            multiWebView = new WebView(TortalorWebViewActivity.this);
            multiWebView.setWebViewClient(new TortalorWebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d(TAG, "mTortalorMultipleWebView shouldOverrideUrlLoading: " + url);

                    try {
                        if (url != null && url.startsWith("intent")) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                            return true;
                        } else if (url != null && url.startsWith("appreview:")) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                            startActivity(i);
                            closeMultiWebView(false);
                            return true;
                        }

                    } catch (Exception e) {
                        if (!e.getClass().getSimpleName().equals("ActivityNotFoundException")) {
                            Toast.makeText(TortalorWebViewActivity.this, getString(StringRes.app_open_error), Toast.LENGTH_SHORT).show();
                        }
                        e.printStackTrace();
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    return false;
                }
            });

            // Sharing this chrome client lets the popup open further windows and raise dialogs
            // through the same handlers.
            multiWebView.setWebChromeClient(this);

            WebSettings webSettings = multiWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            multiWebView.addJavascriptInterface(new AnalyticsInterface(), "GoogleAnalytics");
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDomStorageEnabled(true);

            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setSupportMultipleWindows(true);

            // 웹뷰의 User Agent 에 구글 앱(google store) 이라는 특정 키워드 추가
            initUserAgent(webSettings);

            multiWebViewContainer.addView(multiWebView);   // 새창 띄우기

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(multiWebView);

            resultMsg.sendToTarget();
            return true;
        }


        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
            EventLogger.logInfo(TortalorWebViewActivity.class.getSimpleName(), "onJsAlert() message >>> " + message);

            alertDialog = new MessageDialogFragment();
            alertDialog.setTitle("알림");
            alertDialog.setMessage(message);
            alertDialog.setNegativeButtonWithText(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    result.confirm();
                    alertDialog.dismiss();
                    alertDialog = null;
                }

            }, getString(android.R.string.ok));
            // Committed later on the main thread with commitAllowingStateLoss, so adding the
            // fragment does not throw if state was already saved; the fragment is added only once
            // wasResumed is true.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (wasResumed) {
                        try {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.add(alertDialog, null);
                            transaction.commitAllowingStateLoss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
            EventLogger.logInfo(TortalorWebViewActivity.class.getSimpleName(), "onJsConfirm() message >>> " + message);


            alertDialog = new MessageDialogFragment();
            alertDialog.setTitle("알림");
            alertDialog.setMessage(message);
            alertDialog.setNegativeButtonWithText(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    result.confirm();
                    alertDialog.dismiss();
                    alertDialog = null;
                }

            }, getString(android.R.string.ok));
            alertDialog.setPositiveButtonWithText(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    result.cancel();
                    alertDialog.dismiss();
                    alertDialog = null;
                }

            }, getString(android.R.string.no));
            // Posted for the same reason as in onJsAlert: the fragment is committed on the main
            // thread, and only after the activity has resumed.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (wasResumed) {
                        try {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.add(alertDialog, null);
                            transaction.commitAllowingStateLoss();
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                }
            });
            return true;
        }
    }

    /**
     * Registered as TortalorOneStore on the main WebView only.
     */
    public class OneStoreInterface {

        private Context context;

        public OneStoreInterface(Context context) {
            this.context = context;
        }

        /**
         * Runs on the bridge thread, so it moves to the UI thread before writing userId and
         * callbackUrl. Those writes then happen on the same thread that later reads them in
         * notifyPaymentResult through mainHandler.
         */
        @JavascriptInterface
        public void purchaseCoin(String productId, String productName, String userId, String callbackUrl) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TortalorWebViewActivity.this.userId = userId;
                    TortalorWebViewActivity.this.callbackUrl = callbackUrl;
                    TortalorWebViewActivity.this.sendPurchaseMessage(productId, productName);
                }
            });
        }
    }

    /**
     * Registered as TortalorAndroid. It exposes login, in-app purchase, device data and browser
     * hand-off to pages. Its callbackManager is the one onActivityResult feeds, so Facebook logins
     * registered here complete only while that forwarding stays in place.
     */
    public class AppInterface {
        private Context context;
        public CallbackManager callbackManager = CallbackManager.Factory.create();

        public AppInterface(Context context) {
            this.context = context;
            Log.d(TAG, "TortalorAppInterface: 초기화");
        }



        private static void clickLoginButton(LoginButton loginButton) {
            loginButton.performClick();
        }

        private void showUnknownError() {
            Toast.makeText(TortalorWebViewActivity.this, ErrorType.unknown.msg, Toast.LENGTH_SHORT).show();
        }

        /**
         * Adapters that let the flatMap steps in getOneStorePurchaseData return the outer class's
         * lazy Singles.
         */
        private SingleSource<JSONObject> buildDeviceInfoWithAdId(JSONObject request, String googleAdId) {
            return createDeviceInfoTask(request, googleAdId);
        }

        private SingleSource<JSONObject> buildPurchaseInfo(JSONObject request) {
            return createPurchaseRequest(request);
        }

        private static void logRequestResult(JSONObject result) {
            Log.d("TortalorWebViewActivity", "request: result == " + result);
        }

        private static void logRequestError(Throwable error) {
            Log.d("TortalorWebViewActivity", "request: result == " + error.toString());
            error.printStackTrace();
        }

        /**
         * Needs the email field of the Graph "me" response. A user who shares no email makes
         * getString throw JSONException, and a null object throws as well; both end in the email
         * toast.
         */
        private void handleFacebookResponse(AccessToken loginResult, JSONObject object, GraphResponse response) {
            try {
                Log.d("TortalorWebViewActivity", "response: " + response.toString()
                        + ", object: " + object);
                String email = object.getString("email");
                sendSocialLogin(SocialProvider.Facebook, email, loginResult.getUserId());
            } catch (Exception e) {
                Log.d("TortalorWebViewActivity", "onCompleted: try catch에서 걸림");
                Toast.makeText(context,
                        "페이스북 로그인을 완료할 수 없습니다. 페이스북 이메일을 확인해주세요.",
                        Toast.LENGTH_SHORT
                ).show();
                e.printStackTrace();
            }
        }

        /**
         * Asks the Graph API, asynchronously, for only the email field of the signed-in user. The
         * callback passes the token's user id together with the email to sendSocialLogin. Only
         * whether a token is present is logged, never its value.
         */
        private void requestFacebookEmailAndNextFlow(AccessToken loginResult) {
            Log.d("TortalorWebViewActivity", "requestFacebookEmailAndNextFlow: getToken: "
                    + (loginResult.getToken() != null ? "[redacted]" : null));
            Log.d("TortalorWebViewActivity", "requestFacebookEmailAndNextFlow: getUserId: " + loginResult.getUserId());
            GraphRequest request = GraphRequest.newMeRequest(loginResult, (object, response) -> handleFacebookResponse(loginResult, object, response));
            Bundle parameters = new Bundle();
            parameters.putString("fields", "email");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @JavascriptInterface
        public void clickFacebookLogin() {
            Log.d("TortalorWebViewActivity", "clickFacebookLogin: call 초기 로그아웃");
            LoginManager.getInstance().logOut();
            LoginButton loginButton = findViewById(IdRes.facebook_login_button);
            loginButton.setPermissions(Arrays.asList("email"));
            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    handleLoginSuccess(result);
                }

                @Override
                public void onCancel() {
                    Log.d("TortalorWebViewActivity", "onCancel: ");
                }

                @Override
                public void onError(com.facebook.FacebookException error) {
                    Toast.makeText(context,
                            "페이스북 로그인을 완료할 수 없습니다. 다시 시도해주세요.",
                            Toast.LENGTH_SHORT
                    ).show();

                    Log.d("TortalorWebViewActivity", "onError: error " + error.getMessage());
                }

                public void handleLoginSuccess(LoginResult loginResult) {
                    requestFacebookEmailAndNextFlow(loginResult.getAccessToken());
                }

            });

            runOnUiThread(() -> clickLoginButton(loginButton));
        }

        @JavascriptInterface
        public void clickGoogleInAppPurchase(String jsonString) {
            Log.d("TortalorWebViewActivity", "JavascriptInterface clickGoogleInAppPurchase jsonString == " + jsonString);
            try {
                PurchaseRequestData data = new PurchaseRequestData(jsonString);
                TortalorApplication.inAppPurchase.onClickPurchase(TortalorWebViewActivity.this, data);
            } catch (Exception e) {
                runOnUiThread(() -> showUnknownError());
            }
        }

        @JavascriptInterface
        public void clickGoogleLogin() {
            Log.d(TAG, "clickGoogleLogin: call");
            GoogleSignInOptions gso = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestId()
                    .requestEmail()
                    .build();

            googleSignInLauncher.launch(GoogleSignIn.getClient(context, gso).getSignInIntent());
        }

        @JavascriptInterface
        public String getImei() {
            return DeviceInfo.getPhoneFeature(context);
        }

        @JavascriptInterface
        public void showBrowser(String url) {
            Log.d("TortalorWebViewActivity", "showBrowser: url == " + url);
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Log.d("TortalorWebViewActivity", "showBrowser: error == " + e.toString());
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void queryGoogleInAppPurchase() {
            Log.d("TortalorWebViewActivity", "JavascriptInterface queryGoogleInAppPurchase: ");
            try {
                TortalorApplication.inAppPurchase.queryPurchased(Caller.server);
            } catch (Exception e) {
                Log.d("TortalorWebViewActivity", "JavascriptInterface queryGoogleInAppPurchase: error == " + e.toString());
            }

        }

        /**
         * 요청시 기기정보를 수집합니다.
         */
        @JavascriptInterface
        public void getOneStorePurchaseData(String jsonString) {
            Log.d("TortalorWebViewActivity", "request: " + jsonString);
            try {
                Context context = getApplicationContext();
                JSONObject jsonObject = new JSONObject(jsonString);
                // The chain fetches the advertising id, adds SIM, installer and that id to the
                // page's JSON, and POSTs the result through postOneStorePurchaseData. The server
                // reply is only logged; nothing is returned to the page. Malformed input JSON
                // throws before the chain starts and is caught below.
                DeviceInfo.getAdvertisingIdAsync(context)
                        .flatMap(googleAdId -> buildDeviceInfoWithAdId(jsonObject, googleAdId))
                        .flatMap(object -> buildPurchaseInfo(object))
                        .observeOn(Schedulers.computation())
                        .subscribeOn(Schedulers.computation())
                        .subscribe(result -> logRequestResult(result), error -> logRequestError(error));
            } catch (Exception e) {
                Log.d("TortalorWebViewActivity", "request: try error == " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Registered as KCPPayApp. launchMISP posts to handler so the launch runs on the main thread
     * instead of the bridge thread.
     */
    private class KcpPayInterface {
        @JavascriptInterface
        public void launchMISP(final String ispAppId) {
            handler.post(new Runnable() {
                public void run() {
                    Log.d(TAG, "run: call isp 결제 arg: " + ispAppId);

                    AppInstallChecker checker = new AppInstallChecker(TortalorWebViewActivity.this);

                    // The argument is either the literal Install or a URL for the card app. If the
                    // app is not installed, any argument becomes Install, which opens its store
                    // page. ispStatus becomes 2 just before leaving so that handleIspReturn
                    // processes the result when the activity restarts.
                    String url = ispAppId;
                    if (!url.equals("Install") && !checker.isInstalled("kvp.jjy.MispAndroid")) {
                        url = "Install";
                    }

                    // ISP 앱이 없으면 마켓 설치 화면으로 연결
                    String target = url.equals("Install") ? "market://details?id=kvp.jjy.MispAndroid320" : url;

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                    ispStatus = 2;
                    startActivity(intent);
                }
            });
        }
    }

    private class PaypinInterface {
        @JavascriptInterface
        public void getPaypinInfo(final String http_url) {
            handler.post(new Runnable() {
                public void run() {

                    AppInstallChecker appInstallChecker = new AppInstallChecker(TortalorWebViewActivity.this);
                    if (appInstallChecker.isPackageInstalled("com.skp.android.paypin") == false) {
                        paypinConfim();
                    } else {
                        handleExternalUrl(null, http_url);
                    }
                }
            });
        }

        @JavascriptInterface
        public void paypinConfim() {
            final MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.setTitle("확인");
            dialog.setMessage("PayPin 어플리케이션이 설치되어 있지 않습니다. \n설치를 눌러 진행 해 주십시요.\n취소를 누르면 결제가 취소 됩니다.");
            dialog.setCancelable(false);
            dialog.setNegativeButtonWithText(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // 설치 선택
                    if (!handleExternalUrl(null, "tstore://PRODUCT_VIEW/0000284061/0")) {
                        handleExternalUrl(null, "market://details?id=com.skp.android.paypin&feature=search_result#?t=W251bGwsMSwxLDEsImNvbS5za3AuYW5kcm9pZC5wYXlwaW4iXQ.k");
                    }
                }
            }, "설치");
            dialog.setPositiveButtonWithText(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Toast.makeText(TortalorWebViewActivity.this, "결제를 취소 하셨습니다.", Toast.LENGTH_SHORT).show();
                }
            }, "취소");
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    private class KcpPayPinRetInterface {
        @JavascriptInterface
        public String getConfirm() {
            TortalorApplication app = (TortalorApplication) getApplication();

            if (app.initialized == true) {
                app.initialized = false;
                return "true";
            } else {
                return "false";
            }
        }
    }

    /**
     * Registered as GoogleAnalytics on both the main WebView and popups. Each event sends the ID
     * and a device-local timestamp to Firebase Analytics and also logs them through EventLogger
     * under EVENT_LOG_TAG.
     */
    private class AnalyticsInterface {
        /**
         * Get Current Device Date
         * @return String
         */
        private String formatCurrentDate() {
            long now = System.currentTimeMillis();
            Date date = new Date(now);
            // A new SimpleDateFormat per call means no formatter instance is shared between bridge
            // calls. The pattern uses 24-hour time in the device's default time zone.
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            return sdfDate.format(date);
        }

        @JavascriptInterface
        public void appJoinEvent(String id) {
            Bundle param = new Bundle();
            param.putString("ID", id);
            String date = formatCurrentDate();
            param.putString("DATE", date);
            FirebaseAnalytics.getInstance(TortalorWebViewActivity.this).logEvent("APP_JOIN", param);

            EventLogger.logWarning(EVENT_LOG_TAG, "[:: Called appJoinEvent ::]" + " - ID: " + id + " DATE: " + date);
        }

        @JavascriptInterface
        public void appSimpleAuthEvent(String id) {
            Bundle param = new Bundle();
            param.putString("ID", id);
            String date = formatCurrentDate();
            param.putString("DATE", date);
            FirebaseAnalytics.getInstance(TortalorWebViewActivity.this).logEvent("APP_SIMPLE_AUTH", param);

            EventLogger.logWarning(EVENT_LOG_TAG, "[:: Called appSimpleAuthEvent ::]" + " - ID: " + id + " DATE: " + date);
        }

        @JavascriptInterface
        public void appAdultAuthEvent(String id) {
            Bundle param = new Bundle();
            param.putString("ID", id);
            String date = formatCurrentDate();
            param.putString("DATE", date);
            FirebaseAnalytics.getInstance(TortalorWebViewActivity.this).logEvent("APP_ADULT_AUTH", param);

            EventLogger.logWarning(EVENT_LOG_TAG, "[:: Called appAdultAuthEvent ::]" +" - ID: " + id + " DATE: " + date);
        }

        @JavascriptInterface
        public void appPurchaseEvent(String id, String pg, String account) {
            Log.d("TortalorWebViewActivity", "appPurchaseEvent: ");
            Bundle param = new Bundle();
            param.putString("ID", id);
            String date = formatCurrentDate();
            param.putString("DATE", date);
            param.putString("PG", pg);
            param.putString("ACCOUNT", account);
            FirebaseAnalytics.getInstance(TortalorWebViewActivity.this).logEvent("APP_PURCHASE", param);

            EventLogger.logWarning(EVENT_LOG_TAG, "[:: Called appPurchaseEvent ::]" +" - ID: " + id + " DATE: " + date + " PG: " + pg + " ACCOUNT: " + account);
        }

        @JavascriptInterface
        public void testLog(String info) {
            Log.d(EVENT_LOG_TAG, info);
        }
    }
}
