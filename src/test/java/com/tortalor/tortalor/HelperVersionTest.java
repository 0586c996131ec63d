/*
 * Checks three things: the reader that turns a count-prefixed run of big-endian ints into a
 * SemanticVersion, that version's baseline check, and the registration of every extension in
 * ExtensionDescriptors into a protobuf extension registry.
 */
package com.tortalor.tortalor;

import static org.junit.Assert.*;
import static app.version.ExtensionDescriptors.*;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;

import app.version.ExtensionDescriptors;
import app.version.SemanticVersion;
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.*;
import kotlin.reflect.jvm.internal.impl.protobuf.ExtensionRegistryLite;
import kotlin.reflect.jvm.internal.impl.protobuf.MessageLite;

public class HelperVersionTest {

    /**
     * Writes each int big-endian. The first int is the number of parts that follow, so read(3, 1,
     * 0, 9) yields the version 1.0.9.
     */
    private static SemanticVersion read(int... ints) {
        ByteBuffer bytes = ByteBuffer.allocate(4 * ints.length);
        for (int i : ints) bytes.putInt(i);
        return SemanticVersion.READER.readFrom(new ByteArrayInputStream(bytes.array()));
    }

    @Test
    public void readsVersionAndChecksBaseline() {
        assertArrayEquals(new int[]{1, 0, 9}, read(3, 1, 0, 9).toArray());
        assertTrue(read(3, 1, 0, 9).isAtLeastBaseline());
        // Both 1.0.9 and 1.0 pass the baseline, while 1.1.0, 2.0 and 0.0.7 do not.
        assertTrue(read(2, 1, 0).isAtLeastBaseline());
        assertFalse(read(3, 1, 1, 0).isAtLeastBaseline());
        assertFalse(read(2, 2, 0).isAtLeastBaseline());
        assertFalse(read(3, 0, 0, 7).isAtLeastBaseline());
        // A count of 3 with only two parts behind it runs off the end of the stream and ends in
        // EOFException.
        assertThrows(EOFException.class, () -> read(3, 1, 0));
    }

    @Test
    public void registryKnowsAllExtensions() throws Exception {
        ExtensionRegistryLite registry = ExtensionRegistryLite.newInstance();
        ExtensionDescriptors.registerAll(registry);
        MessageLite p = Property.getDefaultInstance();
        // Read in threes: message default instance, field number, expected extension. Property
        // alone carries four extensions, numbered 150 to 153.
        Object[] expected = {ProtoBuf.Package.getDefaultInstance(), 151, packageFqName, ProtoBuf.Class.getDefaultInstance(), 150,
                classAnnotation, Constructor.getDefaultInstance(), 150, constructorAnnotation, Function.getDefaultInstance(), 150, functionAnnotation,
                p, 150, propertyAnnotation, p, 151, compileTimeValue, p, 152, propertyGetterAnnotation, p, 153, propertySetterAnnotation,
                EnumEntry.getDefaultInstance(), 150, enumEntryAnnotation, ValueParameter.getDefaultInstance(), 150, parameterAnnotation,
                Type.getDefaultInstance(), 150, typeAnnotation, TypeParameter.getDefaultInstance(), 150, typeParameterAnnotation};
        for (int i = 0; i < expected.length; i += 3) {
            assertSame(expected[i + 2], registry.findLiteExtensionByNumber((MessageLite) expected[i], (Integer) expected[i + 1]));
        }
        byte[] field151 = {(byte) 0xB8, 0x09, 42};
        // The same bytes give 42 for packageFqName only when parsed with the filled registry. With
        // an empty registry the extension stays unset.
        assertEquals(42, ProtoBuf.Package.parseFrom(new ByteArrayInputStream(field151), registry).getExtension(packageFqName));
        assertFalse(ProtoBuf.Package.parseFrom(new ByteArrayInputStream(field151), ExtensionRegistryLite.getEmptyRegistry()).hasExtension(packageFqName));
    }
}
