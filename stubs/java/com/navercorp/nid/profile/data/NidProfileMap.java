package com.navercorp.nid.profile.data;

import java.util.Map;

/**
 * Stand-in for the Naver login SDK's profile answer (the SDK is not served by any registry here).
 */
public class NidProfileMap {

    private final Map<String, Object> profile;

    public NidProfileMap(Map<String, Object> profile) {
        this.profile = profile;
    }

    public Map<String, Object> getProfile() {
        return profile;
    }
}
