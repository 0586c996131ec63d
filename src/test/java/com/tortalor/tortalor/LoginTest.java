/*
 * Drives the web page's social login buttons through the JavaScript interface of
 * TortalorWebViewActivity, then answers the sign-in screens they launch with prepared results.
 * Google and Facebook results go back through the activity's result path. The test then checks the
 * JavaScript evaluated in the web view or the toast shown. The Naver worker is run directly and
 * checked through the static view model. ProfileRequest's signed-in profile is static and is reset
 * after each test.
 */
package com.tortalor.tortalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.tortalor.tortalor.login.worker.NaverLoginWorker;
import com.tortalor.tortalor.screen.activity.TortalorWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;

import profile.ProfileRequest;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private TortalorWebViewActivity activity;
    private WebView webView;
    private TortalorWebViewActivity.AppInterface page;

    @Before
    public void setUp() {
        activity = TestSupport.openWebView("http://localhost/start").get();
        webView = activity.findViewById(R.id.webview);
        // This is the object the page calls as window.TortalorAndroid, so calling it here does
        // what a button click on the page does.
        page = (TortalorWebViewActivity.AppInterface) shadowOf(webView).getJavascriptInterface("TortalorAndroid");
    }

    @After
    public void tearDown() {
        // Clears the profile that naverProfileEmailLandsInTheViewModel signs in, so no later test
        // starts signed in.
        ProfileRequest.signIn(null);
    }

    /** The sign-in service answers the launched sign-in screen. */
    private void answer(int resultCode, Intent data) {
        // Takes the launched sign-in request and returns the result to the activity. It then idles
        // the main looper, so the result callback and any toast or JavaScript it triggers have run
        // before the asserts.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent googleAccount(String email) {
        // Builds an account with id 10769 and the given email, packed into a result Intent
        // together with a success status.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("10769", null, email, "Kim", null, null, null,
                Long.MAX_VALUE / 1000, "10769", Collections.emptySet());
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    @Test
    public void googleAccountReachesThePage() {
        page.clickGoogleLogin();
        answer(Activity.RESULT_OK, googleAccount("o'kim@example.com"));
        // The apostrophe in the email is escaped with a backslash so it cannot end the JavaScript
        // string literal. The call passes the email, the provider name and the account id.
        assertEquals("javascript:android_social_login( 'o\\'kim@example.com', 'google' ,'10769')",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void googleRefusalsShowToasts() {
        page.clickGoogleLogin();
        // A cancelled sign-in is silent: no script and no toast.
        answer(Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(0, ShadowToast.shownToastCount());

        page.clickGoogleLogin();
        // A successful result without an account gives the generic Google error toast.
        answer(Activity.RESULT_OK, new Intent());
        assertEquals(activity.getString(R.string.google_login_error), ShadowToast.getTextOfLatestToast());

        page.clickGoogleLogin();
        // A blank email is refused with its own message, and still nothing reaches the page.
        answer(Activity.RESULT_OK, googleAccount(" "));
        assertEquals("Google 로그인을 완료할 수 없습니다. Google 이메일을 확인해주세요.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    private void facebookLogin(int resultCode, boolean withToken) {
        page.clickFacebookLogin();
        // Idling lets the login request start FacebookActivity. Its launch intent carries the
        // LoginClient.Request that the answer must echo.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
        LoginClient.Request request = started.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        // The token grants exactly the requested permissions and expires far in the future.
        AccessToken token = new AccessToken("token", FacebookSdk.getApplicationId(), "4321", request.getPermissions(),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(Long.MAX_VALUE / 2), null, null);
        // withToken chooses between a granted token and a denied error result.
        LoginClient.Result result = withToken ? LoginClient.Result.Companion.createTokenResult(request, token)
                : LoginClient.Result.Companion.createErrorResult(request, "denied", "denied");
        answer(resultCode, new Intent().putExtra(LoginFragment.RESULT_KEY, result));
    }

    @Test
    public void facebookLoginAsksTheGraphApiForTheEmail() {
        facebookLogin(Activity.RESULT_OK, true);
        // The Graph API cannot be reached from here and takes no test's answer: its reply has no email.
        TestSupport.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("페이스북 로그인을 완료할 수 없습니다. 페이스북 이메일을 확인해주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookCancelAndErrorFollowTheCallback() {
        // A cancel with an error result shows nothing, while the same error with RESULT_OK shows
        // the retry message.
        facebookLogin(Activity.RESULT_CANCELED, false);
        assertEquals(0, ShadowToast.shownToastCount());
        facebookLogin(Activity.RESULT_OK, false);
        assertEquals("페이스북 로그인을 완료할 수 없습니다. 다시 시도해주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void naverProfileEmailLandsInTheViewModel() {
        // Runnable::run executes the worker's background work on the calling thread.
        NaverLoginWorker worker = TestWorkerBuilder.from(activity, NaverLoginWorker.class, Runnable::run).build();
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        shadowOf(Looper.getMainLooper()).idle();
        // Without a signed-in profile the worker still succeeds but leaves the email unset.
        assertNull(TortalorWebViewActivity.viewModel.email.getValue());

        // Signing in a profile whose map holds an email makes the next run publish that email to
        // the static view model.
        ProfileRequest.signIn(Collections.singletonMap("email", "kim@naver.com"));
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("kim@naver.com", TortalorWebViewActivity.viewModel.email.getValue());
    }
}
