/*
 * Social platforms the code can name; INSTAGRAM is the only one.
 */
package social;

public enum SocialPlatform {
    INSTAGRAM
}
