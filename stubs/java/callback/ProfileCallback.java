package callback;

/**
 * Stand-in for the Naver login SDK's profile callback (the SDK is not served by any registry
 * here).
 */
public interface ProfileCallback {

    void onSuccess(Object result);

    void onError(int errorCode, String message);

    void onFailure(int errorCode, String message);
}
