package app.version;

import kotlin.collections.IntIterator;
import kotlin.collections.CollectionsKt;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.IntRange;

import kotlin.reflect.jvm.internal.impl.metadata.deserialization.BinaryVersion;

/**
 * Version made of integer components, readable from a binary stream.
 */
public final class SemanticVersion extends BinaryVersion {
    public static final VersionReader READER = new VersionReader();

    /**
     * isAtLeastBaseline passes this to the inherited isCompatibleTo.
     */
    public static final SemanticVersion CURRENT = new SemanticVersion(1, 0, 7);
    /**
     * Has zero components.
     */
    public static final SemanticVersion EMPTY = new SemanticVersion();

    public SemanticVersion(int... numbers) {
        // Copies the caller's array, so later changes to it don't reach this version.
        // numbers.length is read before the Intrinsics.checkNotNullParameter check, so a null array fails there.
        super(Arrays.copyOf(numbers, numbers.length));

        Intrinsics.checkNotNullParameter(numbers, "numbers");
    }

    public boolean isAtLeastBaseline() {
        return isCompatibleTo(CURRENT);
    }

    public static final class VersionReader {
        private VersionReader() {
        }

        public final SemanticVersion readFrom(final InputStream stream) {
            try {
                Intrinsics.checkNotNullParameter(stream, "stream");
                final DataInputStream dataStream = new DataInputStream(stream);

                // The first int is the number of components that follow.
                Iterable range = new IntRange(1, dataStream.readInt());
                Collection components = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
                Iterator iterator = range.iterator();
                while (iterator.hasNext()) {
                    ((IntIterator) iterator).nextInt();
                    // A stream that ends early throws EOFException, which reaches the caller
                    // through sneakyThrow.
                    components.add(dataStream.readInt());
                }
                final int[] values = CollectionsKt.toIntArray(components);

                return new SemanticVersion(Arrays.copyOf(values, values.length));
            } catch (Throwable thrown) {
                // Rethrows the original throwable unwrapped, checked ones included, though
                // readFrom declares none.
                throw sneakyThrow(thrown);
            }
        }

        /** Rethrows a checked exception without declaring it. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast is erased at runtime, so any throwable passes through unchanged.
            throw (T) thrown;
        }
    }
}
