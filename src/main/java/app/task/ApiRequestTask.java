package app.task;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;

import app.res.Strings;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tortalor.tortalor.TortalorApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Raw AsyncTask: doInBackground casts its argument to String[]. That holds because executeWith
 * passes String varargs.
 */
public abstract class ApiRequestTask extends AsyncTask {
    private TortalorApplication application;
    private ApiRequestListener listener;

    private Context context;

    /**
     * Replaced in onPreExecute by the application's getBaseUrl, which buildUrl puts at the front
     * of the URL.
     */
    private String baseUrl = "";
    private String endpointPath = "";
    private int statusCode = 0;
    private String resultCode = "";
    /**
     * Holds the default message before the request, then the server's result_msg or an error
     * message afterwards.
     */
    private String resultMessage = "";
    private int httpStatus = 0;

    private HashMap responseMap;

    public ApiRequestTask(Context context, TortalorApplication application) {
        this.context = context;

        this.application = application;
    }

    /**
     * The listener is set before execute, so onStart in onPreExecute already sees it. AsyncTask
     * allows execute only once per instance.
     */
    public static void executeWith(ApiRequestTask task, ApiRequestListener listener, String... params) {
        task.setListener(listener);
        task.execute(params);
    }

    private String loadDefaultMessage() {
        return context.getString(Strings.defaultMessage);
    }

    private String postJson(String url, String json) throws IOException {
        // The body is always empty; all data travels in the URL query.
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(JSON, json);

        Response response = client.newCall(new Request.Builder()
                .url(url)
                .post(body)
                .build()).execute();

        // Saved so performRequest can copy it into the parsed JSON.
        httpStatus = response.code();
        return response.body().string();
    }

    private void setListener(ApiRequestListener listener) {
        this.listener = listener;
    }

    protected abstract String getEndpointPath();

    protected abstract String buildRequestUrl(String... params);

    protected boolean isSuccess() {
        return resultCode != null && resultCode.equalsIgnoreCase("SUCCESS");
    }

    protected abstract void onSuccess(JSONObject data);

    protected Boolean performRequest(String... params) {

        try {
            String urlStr = buildRequestUrl(params);
            // A body that is not JSON throws JSONException, which ends up in the -100 branch.
            JSONObject response = new JSONObject(postJson(urlStr, ""));
            // Overwrites any server field with the same name.
            response.put("HTTP_STATUS_CODE", httpStatus);

            Log.d("TortalorAsyncTask", "doInBackground: " + response.toString());

            if (this.responseMap == null) {
                this.responseMap = new HashMap();
            }
            this.responseMap.clear();

            String key;
            String value;

            this.statusCode = 0;

            Iterator<?> it = response.keys();
            if (it != null) {
                while (it.hasNext()) {
                    key = (String) it.next();
                    // getString turns numbers and nested objects into text, which is why the
                    // status is parsed back with parseInt below.
                    value = response.getString(key);
                    this.responseMap.put(key, value);
                }
            }

            if (this.responseMap != null) {
                try {
                    this.statusCode = Integer.parseInt((String) this.responseMap.get("HTTP_STATUS_CODE"));
                } catch (Exception ex) {
                    this.statusCode = -102;
                }

                // Any other HTTP status, 404 or 500 included, is judged by the "result" field.
                // Example: a 500 with no "result" gives resultCode "500" and the message "[500]"
                // followed by the server error text.
                if (this.statusCode == -102
                        || this.statusCode == 0) {
                    this.resultCode = String.valueOf(-102);
                    this.resultMessage = context.getString(Strings.serverErrorMessage);
                } else if (this.statusCode == -1) {
                    this.resultCode = String.valueOf(-102);
                    this.resultMessage = context.getString(Strings.requestFailedMessage);
                } else {
                    this.resultCode = (String) this.responseMap.get("result");
                    this.resultMessage = (String) this.responseMap.get("result_msg");

                    // Only "SUCCESS", in any case, counts. onSuccess runs on the background thread
                    // before true is returned.
                    if (isSuccess()) {
                        onSuccess(response);
                        return true;
                    } else {
                        if (this.resultCode == null || this.resultCode.equals("")) {
                            this.resultCode = String.valueOf(statusCode);
                        }

                        if (this.resultMessage == null || this.resultMessage.equals("")) {
                            this.resultMessage = "[" + String.valueOf(this.statusCode) + "]"
                                    + context.getString(Strings.serverErrorMessage);
                        }
                    }
                }
            } else {
                this.statusCode = -101;
                this.resultCode = String.valueOf(-101);
                this.resultMessage = context.getString(Strings.emptyResponseMessage);
            }

        } catch (Exception e) {
            e.printStackTrace();
            this.statusCode = -100;
            this.resultCode = String.valueOf(-100);
            this.resultMessage = context.getString(Strings.requestErrorMessage);
        }
        return false;
    }

    protected TortalorApplication getApplication() {
        return application;
    }

    protected String getBaseUrl() {
        return this.application.getBaseUrl();
    }

    protected Context getContext() {
        return context;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        String[] paramArray = (String[]) objects;
        return performRequest(paramArray);
    }

    public String getResultMessage() {
        return resultMessage;
    }

    /**
     * Example: baseUrl "X" and endpoint "/main" give "X/main?isApp=Y". Subclasses append further
     * parameters with "&".
     */
    protected String buildUrl() {
        StringBuffer urlBuff = new StringBuffer();
        urlBuff.append(baseUrl).append(endpointPath).append("?isApp=Y");
        return urlBuff.toString();
    }

    /**
     * Runs on the main thread. onSuccess or onFailure always comes before onFinish. performRequest
     * never returns null, so the unboxing holds.
     */
    protected void finishRequest(Boolean result) {
        super.onPostExecute(result);
        if(result) {
            if (this.listener != null) {
                this.listener.onSuccess();
            }
        } else {
            if (this.listener != null) {
                this.listener.onFailure();
            }
        }

        if (this.listener != null) {
            this.listener.onFinish();
        }
    }

    /**
     * A cancelled task reports only onFinish.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.listener != null) {
            this.listener.onFinish();
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        finishRequest((Boolean) o);
    }

    /**
     * Runs on the main thread before doInBackground, so baseUrl and endpointPath are set before
     * buildUrl runs in the background.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        baseUrl = getBaseUrl();
        endpointPath = getEndpointPath();
        resultMessage = loadDefaultMessage();

        if (this.listener != null) {
            this.listener.onStart();
        }
    }

    public interface ApiRequestListener {
        void onSuccess();

        void onFailure();

        void onFinish();

        void onStart();
    }
}
