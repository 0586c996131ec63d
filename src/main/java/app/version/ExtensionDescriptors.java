package app.version;

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;

import kotlin.reflect.jvm.internal.impl.protobuf.ExtensionRegistryLite;
import kotlin.reflect.jvm.internal.impl.protobuf.GeneratedMessageLite;
import kotlin.reflect.jvm.internal.impl.protobuf.WireFormat;

/**
 * Abstract and made only of static members, so it is not instantiated.
 */
public abstract class ExtensionDescriptors {

    /**
     * Static fields initialize in declaration order on first use of the class, so all are set
     * before registerAll reads them.
     */
    public static final GeneratedMessageLite.GeneratedExtension defaultInt = GeneratedMessageLite.newSingularGeneratedExtension(ProtoBuf.Package.getDefaultInstance(), 0, null, null, 151, WireFormat.FieldType.INT32, Integer.class);

    public static final GeneratedMessageLite.GeneratedExtension configMessage = GeneratedMessageLite.newRepeatedGeneratedExtension(ProtoBuf.Class.getDefaultInstance(), ProtoBuf.Annotation.getDefaultInstance(), null,
            150, WireFormat.FieldType.MESSAGE, false, ProtoBuf.Annotation.class);


    public static final GeneratedMessageLite.GeneratedExtension deviceInfo = GeneratedMessageLite.newRepeatedGeneratedExtension(ProtoBuf.Constructor.getDefaultInstance(), ProtoBuf.Annotation.getDefaultInstance(), null,
            150, WireFormat.FieldType.MESSAGE, false, ProtoBuf.Annotation.class);
    public static final GeneratedMessageLite.GeneratedExtension pageInfo = GeneratedMessageLite.newRepeatedGeneratedExtension(ProtoBuf.Function.getDefaultInstance(), ProtoBuf.Annotation.getDefaultInstance(), null,
            150, WireFormat.FieldType.MESSAGE, false, ProtoBuf.Annotation.class);
    public static final GeneratedMessageLite.GeneratedExtension bannerExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(ProtoBuf.Property.getDefaultInstance(), ProtoBuf.Annotation.getDefaultInstance(), null,
            150, WireFormat.FieldType.MESSAGE, false, ProtoBuf.Annotation.class);
    /**
     * Shares ProtoBuf.Property.getDefaultInstance() with bannerExtension, coverExtension and optionsExtension. Only the numeric
     * argument, and for optionsExtension the message class, tells them apart.
     */
    public static final GeneratedMessageLite.GeneratedExtension previewExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(ProtoBuf.Property.getDefaultInstance(), ProtoBuf.Annotation.getDefaultInstance(), null,
            152, WireFormat.FieldType.MESSAGE, false, ProtoBuf.Annotation.class);
    public static final GeneratedMessageLite.GeneratedExtension coverExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(ProtoBuf.Property.getDefaultInstance(), ProtoBuf.Annotation.getDefaultInstance(), null,
            153, WireFormat.FieldType.MESSAGE, false, ProtoBuf.Annotation.class);
    /**
     * Built with newSingularGeneratedExtension like defaultInt, not newRepeatedGeneratedExtension, and typed to ProtoBuf.Annotation.Argument.Value instead of ProtoBuf.Annotation.
     */
    public static final GeneratedMessageLite.GeneratedExtension optionsExtension = GeneratedMessageLite.newSingularGeneratedExtension(ProtoBuf.Property.getDefaultInstance(), ProtoBuf.Annotation.Argument.Value.getDefaultInstance(), ProtoBuf.Annotation.Argument.Value.getDefaultInstance(), null,
            151, WireFormat.FieldType.MESSAGE, ProtoBuf.Annotation.Argument.Value.class);

    public static final GeneratedMessageLite.GeneratedExtension userExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(ProtoBuf.EnumEntry.getDefaultInstance(), ProtoBuf.Annotation.getDefaultInstance(), null,
            150, WireFormat.FieldType.MESSAGE, false, ProtoBuf.Annotation.class);
    public static final GeneratedMessageLite.GeneratedExtension sessionExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(ProtoBuf.ValueParameter.getDefaultInstance(), ProtoBuf.Annotation.getDefaultInstance(), null,
            150, WireFormat.FieldType.MESSAGE, false, ProtoBuf.Annotation.class);
    public static final GeneratedMessageLite.GeneratedExtension settingsExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(ProtoBuf.Type.getDefaultInstance(), ProtoBuf.Annotation.getDefaultInstance(), null,
            150, WireFormat.FieldType.MESSAGE, false, ProtoBuf.Annotation.class);
    public static final GeneratedMessageLite.GeneratedExtension historyExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(ProtoBuf.TypeParameter.getDefaultInstance(), ProtoBuf.Annotation.getDefaultInstance(), null,
            150, WireFormat.FieldType.MESSAGE, false, ProtoBuf.Annotation.class);

    /**
     * Adds every descriptor above. A new field stays unregistered until it is added here too.
     */
    public static void registerAll(final ExtensionRegistryLite registry) {
        registry.add(defaultInt);

        registry.add(configMessage);

        registry.add(deviceInfo);
        registry.add(pageInfo);
        registry.add(bannerExtension);
        registry.add(previewExtension);
        registry.add(coverExtension);
        registry.add(optionsExtension);

        registry.add(userExtension);
        registry.add(sessionExtension);
        registry.add(settingsExtension);
        registry.add(historyExtension);
    }
}
