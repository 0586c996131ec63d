/*
 * Checks MessageDialogFragment, ImageDialogFragment and the custom text views, each hosted in a
 * bare AppCompatActivity built anew for every test. withButtons declares buttons whose listeners
 * append their ids to clicks, and show commits the fragment and idles the looper so the dialog
 * exists before it is inspected. The cases cover texts, custom view reuse across reshows, which
 * buttons appear and how they split the row's weight, what cancel triggers, refusal to show after
 * state is saved, image loading with a link tap, and the button's asset font.
 */
package com.tortalor.tortalor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.tortalor.tortalor.screen.activity.TortalorWebViewActivity.*;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.*;
import android.os.Bundle;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AppCompatActivity;

import com.tortalor.tortalor.screen.activity.TortalorWebViewActivity;
import com.tortalor.tortalor.view.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.ByteArrayOutputStream;
import java.util.*;

import dialog.*;
import okhttp3.mockwebserver.*;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    /**
     * Short aliases so button sets can be written as arrays such as {P, N}.
     */
    private static final int P = R.id.dialogPositiveButton, N = R.id.dialogNegativeButton, U = R.id.dialogNeutralButton;
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    /**
     * Ids in the order their listeners ran; cleared by tests that reuse it across cases.
     */
    private final List<Integer> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
    }

    /**
     * tryShow must succeed; the idle runs the fragment transaction so getDialog returns the
     * created dialog.
     */
    private Dialog show(MessageDialogFragment fragment) {
        assertTrue(fragment.tryShow(activity.getSupportFragmentManager(), null));
        ShadowLooper.idleMainLooper();
        return fragment.getDialog();
    }

    /**
     * Every fragment gets the same message; ids other than P, N and U are ignored, and no ids
     * gives a dialog without buttons.
     */
    private MessageDialogFragment withButtons(int... ids) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setMessage("내용");
        for (int id : ids) {
            View.OnClickListener listener = v -> clicks.add(id);
            if (id == P) fragment.setPositiveButton(listener);
            if (id == N) fragment.setNegativeButton(listener);
            if (id == U) fragment.setNeutralButton(listener);
        }
        return fragment;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Assumes the button sits in a LinearLayout, whose layout params carry the weight.
     */
    private static float weight(View button) {
        return ((LinearLayout.LayoutParams) button.getLayoutParams()).weight;
    }

    @Test
    public void showsTextsCustomViewAndButtons() {
        MessageDialogFragment fragment = withButtons(P, N, U);
        fragment.setTitle("알림");
        TextView custom = new TextView(activity);
        fragment.setCustomView(custom);
        Dialog dialog = show(fragment);
        assertEquals("알림", text(dialog, R.id.dialogTitle));
        assertEquals("내용", text(dialog, R.id.dialogMessage));
        assertSame(dialog.findViewById(R.id.dialogContent), custom.getParent());
        for (int id : new int[]{P, N, U}) {
            // Three shown buttons get weight 2 each, 6 in total.
            assertEquals(2f, weight(dialog.findViewById(id)), 0f);
            dialog.findViewById(id).performClick();
        }
        // Each click ran only its own listener, in click order.
        assertEquals(List.of(P, N, U), clicks);
        fragment.dismiss();
        ShadowLooper.idleMainLooper();
        // After dismissing and showing again, the same custom view is attached to the new dialog's
        // content.
        assertSame(show(fragment).findViewById(R.id.dialogContent), custom.getParent());
    }

    @Test
    public void onlyDeclaredButtonsShowAndCancelActsAsFirst() {
        // Each set has at most two ids, so its first and last ids are exactly the declared ones.
        // Shown buttons split weight 6 evenly: 3 each for two, 6 for one. Cancel runs the first
        // declared button in P, N, U order: P, N, then U.
        for (int[] declared : new int[][]{{P, N}, {N, U}, {U}}) {
            clicks.clear();
            Dialog dialog = show(withButtons(declared));
            // No title was set, so the title view is hidden.
            assertEquals(View.GONE, dialog.findViewById(R.id.dialogTitle).getVisibility());
            for (int id : new int[]{P, N, U}) {
                View button = dialog.findViewById(id);
                boolean has = id == declared[0] || id == declared[declared.length - 1];
                assertEquals(has ? View.VISIBLE : View.GONE, button.getVisibility());
                if (has) assertEquals(6f / declared.length, weight(button), 0f);
            }
            dialog.cancel();
            ShadowLooper.idleMainLooper();
            assertEquals(List.of(declared[0]), clicks);
        }
        clicks.clear();
        MessageDialogFragment none = withButtons();
        // Cancelling a dialog without buttons calls no listener and still removes the fragment.
        show(none).cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(clicks.isEmpty());
        assertFalse(none.isAdded());
    }

    @Test
    public void tryShowFailsAfterStateSaved() {
        // Once the host has saved its state a fragment commit is not allowed, and tryShow reports
        // false instead of showing.
        controller.pause().stop().saveInstanceState(new Bundle());
        assertFalse(new MessageDialogFragment().tryShow(activity.getSupportFragmentManager(), null));
    }

    @Test
    public void imageDialogLoadsImageAndTapOpensLink() throws Exception {
        // With neither image nor link set, a tap on the image starts nothing.
        show(new ImageDialogFragment()).findViewById(R.id.imageDialogFragment_ImageView).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG served once as the response body; the server answers queued responses
        // whatever the path.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        server.start();
        try {
            ImageDialogFragment fragment = new ImageDialogFragment();
            fragment.setImageUrl(server.url("/popup.png").toString());
            fragment.setLinkUrl("https://a.kr/e");
            Dialog dialog = show(fragment);
            ImageView image = dialog.findViewById(R.id.imageDialogFragment_ImageView);
            // The progress bar going GONE marks that loading finished, after which the image must
            // hold a drawable.
            TestSupport.waitUntil(() -> dialog.findViewById(R.id.imageDialogFragment_ProgressBar).getVisibility() == View.GONE);
            assertNotNull(image.getDrawable());
            image.performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The tap opens TortalorWebViewActivity with the link under EXTRA_URL inside the
            // EXTRA_DATA_BUNDLE extra.
            assertEquals(TortalorWebViewActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("https://a.kr/e", next.getBundleExtra(EXTRA_DATA_BUNDLE).getString(EXTRA_URL));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void viewsInflateAndButtonUsesAssetFont() {
        // Inflated without a parent; only its views are checked.
        View root = activity.getLayoutInflater().inflate(R.layout.message_dialog, null);
        assertTrue(root.findViewById(R.id.dialogTitle) instanceof TortalorTextView);
        TortalorButton button = root.findViewById(P);
        // Asking for serif bold yields the asset font's family while keeping the bold style.
        button.setTypeface(Typeface.SERIF, Typeface.BOLD);
        ShadowTypeface.FontDesc font = shadowOf(button.getTypeface()).getFontDescription();
        assertEquals("fonts/NanumGothic.mp3", font.getFamilyName());
        assertEquals(Typeface.BOLD, font.getStyle());
    }
}
