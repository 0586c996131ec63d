/*
 * A table indexed by SocialPlatform ordinal: INSTAGRAM holds 1, and every other platform holds 0.
 */
package share;

import social.SocialPlatform;

public abstract class SharePlatformSwitchMap {
    public static final int[] $SwitchMap$social$SocialPlatform = new int[SocialPlatform.values().length];

    static {
        $SwitchMap$social$SocialPlatform[SocialPlatform.INSTAGRAM.ordinal()] = 1;
    }
}
