package app.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.util.DeviceInfo;

import com.tortalor.tortalor.R;

/**
 * What the backend provisions the app with: the start URL, the app versions it expects and the
 * notice to show.
 */
public class ProvisionInfo {

    protected String url = "";
    protected int latestVersion;
    protected int minVersion;
    protected String updateMessage = "";
    protected String updateUri = "";
    protected String noticeId = "";
    protected String noticeMessage = "";

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNoticeId() {
        return noticeId;
    }

    public boolean hasNotice(Context context) {
        return !TextUtils.isEmpty(noticeMessage);
    }

    public String getNoticeMessage() {
        return noticeMessage;
    }

    /**
     * True when the backend's newest version code is above the installed one.
     */
    public boolean needsUpdate(Context context) {
        return latestVersion > DeviceInfo.getVersionCode(context);
    }

    public String getUpdateMessage(Context context) {
        return TextUtils.isEmpty(updateMessage) ? context.getString(R.string.update_message) : updateMessage;
    }

    /**
     * Falls back to the app's own store page.
     */
    public Uri getUpdateUri(Context context) {
        return Uri.parse(TextUtils.isEmpty(updateUri) ? "market://details?id=" + context.getPackageName() : updateUri);
    }

    /**
     * True when the installed version code is below the backend's minimum.
     */
    public boolean isForceUpdate(Context context) {
        return minVersion > DeviceInfo.getVersionCode(context);
    }
}
