/*
 * The two social sign-in providers a login can name.
 */
package login;

public enum SocialProvider {
    Google,
    Facebook
}
