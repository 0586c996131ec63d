package query;

import android.net.Uri;

/**
 * Builds a query string, e.g. "?appid=a&product_id=b", encoding each value.
 */
public class UrlBuilder {

    private final Uri.Builder builder = new Uri.Builder();

    public UrlBuilder param(String name, String value) {
        builder.appendQueryParameter(name, value);
        return this;
    }

    public String build() {
        return builder.build().toString();
    }
}
