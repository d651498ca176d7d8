/*
 * Tests the passes p and r the way a caller joins them. An f is filled with seeded random longs
 * through reflection, a pass is built on it and called through h, and the fields are read back.
 * The helpers set, values and after all use the sorted FIELDS array, so index i means the same
 * field in every array the tests build or compare. The tests check fixed SHA-256 hashes of the end
 * state and that each bit position is handled on its own. They also check which fields p keeps or
 * disregards, that a second call changes the state again, that the byte arguments stay untouched,
 * and that a pass acts on the object it was given.
 */
package com.google.android.gms.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.Function;
import org.junit.Test;

/**
 * Runs the passes as a caller joins them: one f, the passes built on it, called through h.
 */
public class PassTest {
    /**
     * Constructor references let each test build a fresh pass over whatever f it has prepared.
     */
    private static final List<Function<f, h>> PASSES = List.of(p::new, r::new);

    // Every field of f, sorted by name so that the order does not rest on reflection.
    private static final Field[] FIELDS = Arrays.stream(f.class.getDeclaredFields())
            .sorted(Comparator.comparing(Field::getName)).toArray(Field[]::new);

    /**
     * The same seed always yields the same values, so two calls with one seed start from identical
     * states.
     */
    private static long[] random(long seed) {
        Random random = new Random(seed);
        long[] values = new long[FIELDS.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = random.nextLong();
        }
        return values;
    }

    /**
     * Returns the object it was given, which lets set(new f(), start) build and fill a state in
     * one expression.
     */
    private static f set(f cipherState, long[] values) throws Exception {
        for (int i = 0; i < FIELDS.length; i++) {
            FIELDS[i].setLong(cipherState, values[i]);
        }
        return cipherState;
    }

    private static long[] values(f cipherState) throws Exception {
        long[] values = new long[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            values[i] = FIELDS[i].getLong(cipherState);
        }
        return values;
    }

    /**
     * A new f is built from start on every call, so separate runs never share state; calls is how
     * often the one built pass runs on it.
     */
    private static long[] after(Function<f, h> pass, long[] start, int calls) throws Exception {
        f cipherState = set(new f(), start);
        h built = pass.apply(cipherState);
        for (int i = 0; i < calls; i++) {
            built.ʿﹶ(null, null);
        }
        return values(cipherState);
    }

    /**
     * An unknown name fails at once with an AssertionError naming it, so the caller never reads a
     * wrong index.
     */
    private static int index(String name) {
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i].getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * ByteBuffer writes big-endian by default, so the hash depends on both the values and their
     * FIELDS order; each byte becomes two hex digits, 64 in all.
     */
    private static String digest(long[] values) throws Exception {
        ByteBuffer bytes = ByteBuffer.allocate(values.length * Long.BYTES);
        bytes.asLongBuffer().put(values);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes.array())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void pLeavesTheRecordedState() throws Exception {
        // A field added or removed would shift every index and change the digests, so the count is
        // checked first.
        assertEquals(179, FIELDS.length);
        assertEquals("eba4364b1e8b14552831288b2139be791d936eb5089672e8535f1636228f6e9b",
                digest(after(p::new, random(1), 1)));
    }

    @Test
    public void rLeavesTheRecordedState() throws Exception {
        assertEquals("5ae21fc89a1a8d6d08a94cf4ac8da605bab71b274b37b0b53c8c1b2ebd6343fe",
                digest(after(r::new, random(1), 1)));
    }

    @Test
    public void eachBitLaneIsHandledOnItsOwn() throws Exception {
        long[] first = random(2);
        long[] second = random(3);
        long mask = new Random(4).nextLong();
        long[] mixed = new long[FIELDS.length];
        for (int i = 0; i < mixed.length; i++) {
            // Each bit comes from first where mask is 1 and from second where it is 0; e.g. mask
            // 1010, first 1100, second 0011 give 1000 | 0001 = 1001.
            mixed[i] = first[i] & mask | second[i] & ~mask;
        }
        for (Function<f, h> pass : PASSES) {
            long[] firstAfter = after(pass, first, 1);
            long[] secondAfter = after(pass, second, 1);
            long[] mixedAfter = after(pass, mixed, 1);
            // Holding for every field shows that each output bit depends only on the same bit
            // position of the starting fields.
            for (int i = 0; i < mixed.length; i++) {
                assertEquals(FIELDS[i].getName(),
                        firstAfter[i] & mask | secondAfter[i] & ~mask, mixedAfter[i]);
            }
        }
    }

    @Test
    public void pKeepsItsFixedInputsAndIgnoresWhatItFirstAssigns() throws Exception {
        long[] start = random(5);
        long[] result = after(p::new, start, 1);
        // These two fields come out exactly as they went in.
        for (String name : new String[] {"ʿ", "יﹳ"}) {
            assertEquals(name, start[index(name)], result[index(name)]);
        }
        long[] other = start.clone();
        Random random = new Random(6);
        // Replacing these five starting values leaves the whole result equal, so p's result does
        // not rest on them.
        for (String name : new String[] {"ʽי", "ـʻ", "ᵢᴵ", "ʼﾞ", "ʻˏ"}) {
            other[index(name)] = random.nextLong();
        }
        assertArrayEquals(result, after(p::new, other, 1));
    }

    @Test
    public void twoCallsLeaveAnotherStateThanOne() throws Exception {
        for (Function<f, h> pass : PASSES) {
            // Both runs start from seed 7, so any difference comes from the second call alone.
            assertFalse(Arrays.equals(after(pass, random(7), 1), after(pass, random(7), 2)));
        }
    }

    @Test
    public void neitherArgumentIsReadOrWritten() throws Exception {
        for (Function<f, h> pass : PASSES) {
            byte[] input = {1, 2, 3, 4};
            byte[] output = {5, 6, 7, 8};
            f cipherState = set(new f(), random(8));
            pass.apply(cipherState).ʿﹶ(input, output);
            // The reference run passes null for both arrays, so equal states show the arrays
            // played no part.
            assertArrayEquals(after(pass, random(8), 1), values(cipherState));
            assertArrayEquals(new byte[] {1, 2, 3, 4}, input);
            assertArrayEquals(new byte[] {5, 6, 7, 8}, output);
        }
    }

    @Test
    public void passesWorkOnTheCallersObject() throws Exception {
        f cipherState = new f();
        h first = new p(cipherState);
        h second = new r(cipherState);
        long[] start = random(9);
        set(cipherState, start);
        first.ʿﹶ(null, null);
        long[] afterFirst = values(cipherState);
        second.ʿﹶ(null, null);
        assertFalse(Arrays.equals(start, afterFirst));
        assertArrayEquals(after(p::new, start, 1), afterFirst);
        assertFalse(Arrays.equals(afterFirst, values(cipherState)));
        assertArrayEquals(after(r::new, afterFirst, 1), values(cipherState));
    }

    @Test
    public void aPassOnNullThrowsOnlyWhenCalled() {
        for (Function<f, h> pass : PASSES) {
            // Building on null succeeds; the NullPointerException comes only from the call.
            h built = pass.apply(null);
            assertThrows(NullPointerException.class, () -> built.ʿﹶ(null, null));
        }
    }
}
