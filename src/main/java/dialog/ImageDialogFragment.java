package dialog;

import resources.IdRes;
import resources.LayoutRes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tortalor.tortalor.screen.activity.TortalorWebViewActivity;

import u1.c_2;

public class ImageDialogFragment extends MessageDialogFragment {

    private String linkUrl;
    private String imageUrl;

    private ImageView imageView;
    private ProgressBar progressBar;

    private void openLink() {
        // Null or empty link makes a tap do nothing.
        if (linkUrl == null || linkUrl.equals("")) return;

        // The URL goes inside a nested bundle under the data-bundle extra. CLEAR_TOP is set, then
        // finish() is called on m().
        Intent intent = new Intent(m(), TortalorWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("com.dalmedia.EXTRA_URL", linkUrl);
        intent.putExtra("com.dalmedia.EXTRA_DATA_BUNDLE", bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        m().startActivity(intent);
        m().finish();
    }

    private void loadImage() {
        if (imageUrl == null || imageUrl.equals("")) return;

        // The progress bar is hidden only when this target's q callback runs. With no URL it stays
        // visible.
        V0.g_2.q(t()).t(imageUrl).n(new v1.b_2(imageView) {
            @Override
            public void q(l1.b_2 resource, c_2 transition) {
                super.q(resource, transition);
                progressBar.setVisibility(View.GONE);
            }

        });
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        disablePadding();
    }

    private void setImageClickListener() {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink();
            }
        });
    }

    private void bindViews(View view) {
        imageView = view.findViewById(IdRes.imageDialogFragment_ImageView);
        progressBar = view.findViewById(IdRes.imageDialogFragment_ProgressBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, because the superclass adds it to its content layout.
        View view = ((LayoutInflater) m().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutRes.message_dialog_image, null);
        bindViews(view);
        setImageClickListener();
        // Both setCustomView and disablePadding must happen before super.onCreateView, which reads
        // them during inflation.
        showProgress();
        setCustomView(view);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading waits until the views are bound and the dialog view exists.
        loadImage();
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
