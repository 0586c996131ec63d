package app.task;

import app.model.MainResponse;
import app.res.Strings;
import app.util.DeviceInfo;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tortalor.tortalor.TortalorApplication;

import org.json.JSONObject;

public class MainRequestTask extends ApiRequestTask {

    private MainResponse result;

    public MainRequestTask(android.content.Context context, TortalorApplication application) {
        super(context, application);
    }

    @Override
    protected String getEndpointPath() {
        return getContext().getString(Strings.mainPath);
    }

    /**
     * Builds the request URL from the base URL and appends device, app and install
     * details as encoded query parameters. params[0] is the push key, params[1] the advertising id.
     */
    @Override
    protected String buildRequestUrl(String... params) {
        for (String param : params) {
            Log.d("TEST", "makeRequestUrl: params " + param);
        }
        Context applicationContext = getApplication().getApplicationContext();

        String os;
        String model;
        String osVersion;
        int appCode;
        String appVersion;
        String imei;
        String mac;
        String pushkey;
        String sim;
        String mdn;
        String installer;

        String installerPackage = DeviceInfo.getInstallerPackage(applicationContext);
        // A null or empty installer is replaced, while the SIM operator below is replaced only
        // when null; an empty one is sent as is.
        if (TextUtils.isEmpty(installerPackage)) {
            installerPackage = "UNKNOWN_INSTALLER";
        }

        installer = installerPackage;
        String sim_operator = DeviceInfo.getSimOperator(applicationContext);
        if (sim_operator == null) {
            sim_operator = "UNKNOWN_SIM_OPERATOR";
        }
        sim = sim_operator;

        pushkey = params[0];
        os = getContext().getString(Strings.osName);
        model = DeviceInfo.getDeviceModel();
        osVersion = DeviceInfo.getOsVersion();
        appCode = DeviceInfo.getVersionCode(getContext());
        appVersion = DeviceInfo.getVersionName(getContext());
        imei = DeviceInfo.getAndroidId(getContext());
        // mdn and account are always sent empty.
        mdn = "";
        mac = DeviceInfo.getMacAddress(getContext());

        StringBuffer main_url_buff = new StringBuffer();
        // Relies on baseUrl and endpointPath, which are set in onPreExecute before this runs.
        main_url_buff.append(buildUrl());
        main_url_buff.append("&os=").append(Uri.encode(os));
        main_url_buff.append("&model=").append(Uri.encode(model));
        main_url_buff.append("&osVersion=").append(Uri.encode(osVersion));
        main_url_buff.append("&appCode=").append(appCode);
        main_url_buff.append("&appVersion=").append(Uri.encode(appVersion));
        main_url_buff.append("&imei=").append(Uri.encode(imei));
        main_url_buff.append("&mdn=").append(mdn);
        main_url_buff.append("&mac=").append(Uri.encode(mac));
        main_url_buff.append("&pushkey=").append(Uri.encode(pushkey));
        main_url_buff.append("&account=").append("");
        main_url_buff.append("&store=").append("google");
        main_url_buff.append("&sim=").append(Uri.encode(sim));

        main_url_buff.append("&googleAdId=").append(Uri.encode(params[1]));
        main_url_buff.append("&installer=").append(Uri.encode(installer));

        Log.d("makeRequestUrl", "makeRequestUrl: " + imei);
        Log.d("TESTURL", "makeRequestUrl: "+main_url_buff);
        return main_url_buff.toString();
    }

    @Override
    protected void onSuccess(JSONObject data) {
        // Set only on success and from the background thread. getResult stays null after a failure
        // or before the task completes.
        this.result = new MainResponse(data);
    }

    public MainResponse getResult() {
        return result;
    }
}
