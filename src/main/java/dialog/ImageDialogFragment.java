/*
 * Shows an image loaded from a URL inside the parent message dialog, with a progress bar until the
 * image is ready, and opens a web page when the image is tapped. Both URLs are set before showing.
 * onCreateView builds the image layout and passes it to the parent as its custom view, and
 * onViewCreated then starts the Glide load.
 */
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

public class ImageDialogFragment extends MessageDialogFragment {

    /**
     * Page opened on tap; if it is null or empty, taps do nothing.
     */
    private String linkUrl;
    /**
     * Read in onViewCreated, so it must be set before the dialog is shown; if it is null or empty,
     * loading is skipped.
     */
    private String imageUrl;

    private ImageView imageView;
    private ProgressBar progressBar;

    private void openLink() {
        if (linkUrl == null || linkUrl.equals("")) return;

        // The URL goes inside a nested bundle under the data-bundle extra. CLEAR_TOP is set, then
        // finish() is called on getActivity().
        Intent intent = new Intent(getActivity(), TortalorWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("com.dalmedia.EXTRA_URL", linkUrl);
        intent.putExtra("com.dalmedia.EXTRA_DATA_BUNDLE", bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
        // Ending the hosting activity keeps it and this dialog from staying behind the opened
        // page.
        getActivity().finish();
    }

    private void loadImage() {
        if (imageUrl == null || imageUrl.equals("")) return;

        // The progress bar is hidden only when this target's onResourceReady callback runs. With no URL it stays
        // visible.
        Glide.with(getContext()).load(imageUrl).into(new GlideDrawableImageViewTarget(imageView) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation transition) {
                super.onResourceReady(resource, transition);
                progressBar.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Zero padding lets the image reach the edges of the parent's content area.
     */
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
        // Inflated with no parent because the parent dialog adds it to its own content layout.
        View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutRes.message_dialog_image, null);
        bindViews(view);
        setImageClickListener();
        // showProgress and setCustomView must run before the super call, which reads
        // paddingEnabled and customView while it builds the dialog.
        showProgress();
        setCustomView(view);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has bound imageView and progressBar, so both are set when the
        // load starts.
        loadImage();
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
