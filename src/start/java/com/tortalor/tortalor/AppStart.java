/*
 * The single test method drives the launch flow: it starts a BackendStandIn from a JSON config,
 * finds the launcher intent or swaps in the intent the link's entry activity forwards, and builds
 * the intro activity from it. It then pumps the main looper until the intro finishes or 20 seconds
 * pass, answering each visible MessageDialogFragment and granting any permission request that
 * follows. Last it builds whatever activity the intro started and reports its web view. show and
 * printTexts do the capture and text dump; the shot counter and the remembered permission request
 * carry state between calls.
 */
package com.tortalor.tortalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tortalor.tortalor.activity.IntroActivity;

import dialog.MessageDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import standin.BackendStandIn;

/**
 * The start: runs the app in Robolectric from its launcher, beside the backend stand-in, as a user
 * would on a first launch. It answers each prompt the way that goes on (OK, and Cancel on an
 * update), saves a PNG of every screen and dialog it reaches in target/screens and prints what
 * each shows. Run: mvn -q test -Dtest=AppStart -Dtest.redirect=false (optionally
 * -Dbackend.config=path/to/backend.json, and -Dlink=tortalor://open/some/path to start from a deep link).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Incremented before each capture, so files are numbered 01, 02 and so on in capture order; a
     * hundredth shot gets three digits.
     */
    private int shot = 0;
    /**
     * The permission request already granted. getLastRequestedPermission can keep returning the
     * same request object on later dialogs, so comparing by identity grants each request once.
     */
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        // Defaults to a path relative to the working directory when -Dbackend.config is absent.
        String configPath = System.getProperty("backend.config", "stubs/backend/backend.json");
        // start() returns the same instance, so the server is running before any activity is
        // built.
        BackendStandIn backend = new BackendStandIn(BackendStandIn.readConfig(new File(configPath))).start();
        // The finally block stops the server even when a step below throws.
        try {
            // The intent the launcher would send: the package's main launcher activity.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            String link = System.getProperty("link");
            if (link != null) {
                // a link opened from outside: the activity that declares its scheme, which hands on to the intro
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                // Picks the activity whose intent filter accepts the link's scheme and path.
                ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
                // Making the intent explicit lets Robolectric build that exact class; setup() runs
                // it through create, start and resume, during which it forwards.
                Activity entry = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class),
                        view.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup().get();
                // The forwarded intent replaces the launcher one, so the intro gets the link data
                // the entry activity passed on.
                launch = shadowOf(entry).getNextStartedActivity();
                System.out.println("link " + link + " opened " + entry.getClass().getSimpleName() + ", which started: " + launch);
            }
            // Both the launcher and the link path are expected to lead to IntroActivity; any other
            // class fails the cast.
            IntroActivity intro = (IntroActivity) Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            show(intro, "intro", intro.getWindow().getDecorView());
            // A wall-clock limit, so a flow that never finishes the intro still ends after 20
            // seconds.
            long deadline = System.currentTimeMillis() + 20000;
            while (!intro.isFinishing() && System.currentTimeMillis() < deadline) {
                // Advances the main looper's clock 100 ms so timed posts fire; the short real
                // sleep lets background work such as requests to the backend progress between
                // rounds.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(20);
                // Checked every round; after a button is pressed the dialog closes, so the same
                // prompt is not answered twice.
                MessageDialogFragment prompt = shownDialog(intro);
                if (prompt != null) {
                    answer(intro, prompt);
                }
            }
            // The activity the intro handed off to, or null when it timed out without starting
            // one.
            Intent next = shadowOf(intro).getNextStartedActivity();
            System.out.println("intro closed; it started: " + next);
            // An intent without a component, such as one aimed at another app, names no class to
            // build, so it is skipped.
            if (next != null && next.getComponent() != null) {
                Activity screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // Runs what onCreate and onResume posted before the screen is captured.
                shadowOf(Looper.getMainLooper()).idle();
                show(screen, "webview", screen.getWindow().getDecorView());
                // The started screen is expected to contain a view with the webview id.
                WebView webView = screen.findViewById(R.id.webview);
                // Robolectric renders no web content; the shadow only records the last URL passed
                // to loadUrl.
                System.out.println("  loaded: " + shadowOf(webView).getLastLoadedUrl());
                System.out.println("  user agent: " + webView.getSettings().getUserAgentString());
            }
            System.out.println("backend saw " + backend.mainRequests.size() + " main request(s): " + backend.mainRequests);
        } finally {
            backend.stop();
        }
    }

    /**
     * Returns the first MessageDialogFragment whose dialog exists and is on screen, or null;
     * fragments whose dialog was dismissed or not yet created are skipped.
     */
    private static MessageDialogFragment shownDialog(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageDialogFragment && ((MessageDialogFragment) fragment).getDialog() != null
                    && ((MessageDialogFragment) fragment).getDialog().isShowing()) {
                return (MessageDialogFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Captures the dialog, then presses the positive button when it is visible and the negative
     * one otherwise; undeclared buttons are GONE, so visibility tells which were declared.
     */
    private void answer(IntroActivity intro, MessageDialogFragment prompt) throws Exception {
        Dialog dialog = prompt.getDialog();
        show(intro, "dialog", dialog.getWindow().getDecorView());
        boolean update = dialog.findViewById(R.id.dialogPositiveButton).getVisibility() == View.VISIBLE;
        View button = dialog.findViewById(update ? R.id.dialogPositiveButton : R.id.dialogNegativeButton);
        System.out.println("  pressing: " + ((TextView) button).getText());
        button.performClick();
        // Runs what the click posted, such as a permission request, before the shadow is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            System.out.println("  the app asks for " + String.join(", ", request.requestedPermissions) + "; the user allows it");
            // Granting on the application makes later permission checks return granted, as if the
            // user had allowed it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // Consumed so it is not mistaken, after the loop, for the activity the intro hands off
            // to.
            shadowOf(intro).getNextStartedActivity(); // the system's permission screen, answered here
            // Delivers the outcome directly, the way the system would after its permission screen
            // closes.
            intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    /**
     * Draws root into a bitmap, saves it as a numbered PNG and prints its visible texts. A root
     * with no size yet is measured with the display size as an upper bound and laid out first.
     */
    private void show(Activity activity, String name, View root) throws Exception {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        // At least 1 by 1, because createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example the third capture, named dialog, becomes target/screens/03-dialog.png.
        File file = new File("target/screens", String.format("%02d-%s.png", ++shot, name));
        // Creates target/screens on the first capture; later calls find it present.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + file + " (" + activity.getClass().getSimpleName() + ") shows:");
        printTexts(root);
    }

    /**
     * Depth-first walk that skips INVISIBLE and GONE views with their whole subtrees and prints
     * non-empty TextView text, which includes button labels.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
