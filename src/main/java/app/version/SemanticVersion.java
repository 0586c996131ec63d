package app.version;

import Z4.F_2;
import Z4.n_2;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import k5.l_2;

import p5.f_2;

import T5.a_2;

/**
 * Version made of integer components, readable from a binary stream.
 */
public final class SemanticVersion extends a_2 {
    public static final VersionReader READER = new VersionReader();

    /**
     * isAtLeastBaseline passes this to the inherited e.
     */
    public static final SemanticVersion CURRENT = new SemanticVersion(1, 0, 7);
    /**
     * Has zero components.
     */
    public static final SemanticVersion EMPTY = new SemanticVersion();

    public SemanticVersion(int... numbers) {
        // Copies the caller's array, so later changes to it don't reach this version.
        // numbers.length is read before the l_2.e check, so a null array fails there.
        super(Arrays.copyOf(numbers, numbers.length));

        l_2.e(numbers, "numbers");
    }

    public boolean isAtLeastBaseline() {
        return e(CURRENT);
    }

    public static final class VersionReader {
        private VersionReader() {
        }

        public final SemanticVersion readFrom(final InputStream stream) {
            try {
                l_2.e(stream, "stream");
                final DataInputStream dataStream = new DataInputStream(stream);

                // The first int is the number of components that follow.
                Iterable range = new f_2(1, dataStream.readInt());
                Collection components = new ArrayList<>(n_2.r(range, 10));
                Iterator iterator = range.iterator();
                while (iterator.hasNext()) {
                    ((F_2) iterator).b();
                    // A stream that ends early throws EOFException, which reaches the caller
                    // through sneakyThrow.
                    components.add(dataStream.readInt());
                }
                final int[] values = n_2.w0(components);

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
