package profile;

import callback.ProfileCallback;

import com.navercorp.nid.profile.data.NidProfileMap;

import java.util.Map;

/**
 * Stand-in for the Naver login service's profile request (the SDK is not served by any registry
 * here). No one is signed in until a test or run calls signIn; until then every request fails
 * with 401.
 */
public class ProfileRequest {

    private static Map<String, Object> signedInProfile;

    public static void signIn(Map<String, Object> profile) {
        signedInProfile = profile;
    }

    public void requestProfile(ProfileCallback callback) {
        if (signedInProfile == null) {
            callback.onFailure(401, "no signed-in Naver account");
        } else {
            callback.onSuccess(new NidProfileMap(signedInProfile));
        }
    }
}
