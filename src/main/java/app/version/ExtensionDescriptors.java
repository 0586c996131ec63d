package app.version;

import R5.c_2;
import R5.d_2;
import R5.g_2;
import R5.l_2;
import R5.n_2;
import R5.q_2;
import R5.s_2;
import R5.u_2;

import Y5.i_2;
import Y5.y_2;

/**
 * Abstract and made only of static members, so it is not instantiated.
 */
public abstract class ExtensionDescriptors {

    /**
     * Static fields initialize in declaration order on first use of the class, so all are set
     * before registerAll reads them.
     */
    public static final i_2.f_2 defaultInt = i_2.o(l_2.K(), 0, null, null, 151, y_2.b_2.INT32, Integer.class);

    public static final i_2.f_2 configMessage = i_2.n(c_2.i0(), R5.b_2.z(), null,
            150, y_2.b_2.MESSAGE, false, R5.b_2.class);


    public static final i_2.f_2 deviceInfo = i_2.n(d_2.H(), R5.b_2.z(), null,
            150, y_2.b_2.MESSAGE, false, R5.b_2.class);
    public static final i_2.f_2 pageInfo = i_2.n(R5.i_2.S(), R5.b_2.z(), null,
            150, y_2.b_2.MESSAGE, false, R5.b_2.class);
    public static final i_2.f_2 bannerExtension = i_2.n(n_2.Q(), R5.b_2.z(), null,
            150, y_2.b_2.MESSAGE, false, R5.b_2.class);
    /**
     * Shares n_2.Q() with bannerExtension, coverExtension and optionsExtension. Only the numeric
     * argument, and for optionsExtension the message class, tells them apart.
     */
    public static final i_2.f_2 previewExtension = i_2.n(n_2.Q(), R5.b_2.z(), null,
            152, y_2.b_2.MESSAGE, false, R5.b_2.class);
    public static final i_2.f_2 coverExtension = i_2.n(n_2.Q(), R5.b_2.z(), null,
            153, y_2.b_2.MESSAGE, false, R5.b_2.class);
    /**
     * Built with i_2.o like defaultInt, not i_2.n, and typed to R5.b_2.b_3.c_2 instead of R5.b_2.
     */
    public static final i_2.f_2 optionsExtension = i_2.o(n_2.Q(), R5.b_2.b_3.c_2.L(), R5.b_2.b_3.c_2.L(), null,
            151, y_2.b_2.MESSAGE, R5.b_2.b_3.c_2.class);

    public static final i_2.f_2 userExtension = i_2.n(g_2.D(), R5.b_2.z(), null,
            150, y_2.b_2.MESSAGE, false, R5.b_2.class);
    public static final i_2.f_2 sessionExtension = i_2.n(u_2.I(), R5.b_2.z(), null,
            150, y_2.b_2.MESSAGE, false, R5.b_2.class);
    public static final i_2.f_2 settingsExtension = i_2.n(q_2.Y(), R5.b_2.z(), null,
            150, y_2.b_2.MESSAGE, false, R5.b_2.class);
    public static final i_2.f_2 historyExtension = i_2.n(s_2.K(), R5.b_2.z(), null,
            150, y_2.b_2.MESSAGE, false, R5.b_2.class);

    /**
     * Adds every descriptor above. A new field stays unregistered until it is added here too.
     */
    public static void registerAll(final Y5.g_2 registry) {
        registry.a(defaultInt);

        registry.a(configMessage);

        registry.a(deviceInfo);
        registry.a(pageInfo);
        registry.a(bannerExtension);
        registry.a(previewExtension);
        registry.a(coverExtension);
        registry.a(optionsExtension);

        registry.a(userExtension);
        registry.a(sessionExtension);
        registry.a(settingsExtension);
        registry.a(historyExtension);
    }
}
