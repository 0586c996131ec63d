/*
 * Turns an Android resource id into a readable reference such as "@type/name" or
 * "@package:type/name". When no lookup is possible, it falls back to '#' followed by the id in
 * hex. getResourceName resolves the parts through the given Resources. getResourceNameSafe wraps
 * it so that an unknown id yields the hex form instead of an exception.
 */
package app.resname;

import android.content.res.Resources;

public final class ResourceNameFormatter {
    public static final ResourceNameFormatter instance = new ResourceNameFormatter();

    private ResourceNameFormatter() {
    }

    /**
     * Example: id 0x7f010002 becomes "#7f010002". Integer.toHexString drops leading zeros and
     * writes a negative id as its unsigned 32-bit value.
     */
    private final String toHexString(int resourceId) {
        return '#' + Integer.toHexString(resourceId);
    }

    public static final String getResourceName(Resources r, int resourceId) {
        // With no Resources to query, the hex form is the only name that can be built.
        if (r == null) {
            return instance.toHexString(resourceId);
        }

        String packageName;
        String separator;

        // 0x7f is the app's own package id; its names are written without a package prefix
        if (instance.getPackageId(resourceId) == 127) {
            packageName = "";
            separator = "";
        } else {
            packageName = r.getResourcePackageName(resourceId);
            separator = ":";
        }

        String type = r.getResourceTypeName(resourceId);
        String name = r.getResourceEntryName(resourceId);

        // The capacity counts the '@' and '/' characters plus the three parts, so the builder
        // never has to grow.
        int totalLength = 1 + packageName.length() + separator.length()
                + type.length() + 1 + name.length();

        String resultString = new StringBuilder(totalLength)
                .append('@')
                .append(packageName)
                .append(separator)
                .append(type)
                .append('/')
                .append(name)
                .toString();

        return resultString;
    }

    /**
     * Only Resources.NotFoundException is caught, so any other runtime failure still propagates to
     * the caller.
     */
    public static final String getResourceNameSafe(Resources r, int resourceId) {
        String result;
        try {
            result = getResourceName(r, resourceId);
        } catch (Resources.NotFoundException ex) {
            result = instance.toHexString(resourceId);
        }
        return result;
    }

    private final int getPackageId(int resourceId) {
        // The unsigned shift keeps the top byte: 0x7f010002 >>> 24 is 0x7f, which is 127, so that
        // id takes the branch with no package prefix.
        return (resourceId >>> 24) & 0xFF;
    }
}
