/*
 * Holds three values of independent types and compares them by value. equals checks each slot with
 * a null-safe comparison, and hashCode XORs the slot hashes, so a triple works as a map key when
 * its values do.
 */
package com.obdenex.dexdump.util;

/**
 * An immutable triple object.
 */
public class Triples<F, S, T> {
    public final F first;
    public final S second;
    public final T third;

    public Triples(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Triples)) {
            return false;
        }
        Triples<?, ?, ?> triple = (Triples<?, ?, ?>) o;
        return objectsEqual(triple.first, first) && objectsEqual(triple.second, second) && objectsEqual(triple.third, third);
    }

    /**
     * Two nulls count as equal, and a null never equals a non-null value.
     */
    private static boolean objectsEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    @Override
    public int hashCode() {
        // Null slots contribute 0. Because XOR ignores order, swapping values between slots keeps
        // the hash, e.g. (a, b, c) and (b, a, c) hash alike.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode()) ^ (third == null ? 0 : third.hashCode());
    }

    public static <A, B, C> Triples<A, B, C> create(A a, B b, C c) {
        return new Triples<>(a, b, c);
    }
}
