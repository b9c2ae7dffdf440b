/*
 * A mutable two-value holder whose equality, hash and text form follow both components, and either
 * component may be null.
 */
package com.cyvivio.utilities;

import java.util.Objects;

/**
 * Because the pair is mutable, changing a component after using the pair as a hash key or set
 * element changes its hash, and lookups will then miss it.
 */
public class Pair<A, B> {
    private A first;
    private B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public void setFirst(A first) {
        this.first = first;
    }

    public B getSecond() {
        return second;
    }

    public void setSecond(B second) {
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The raw instanceof test ignores type arguments, so a Pair<Integer, String> of (1, a)
        // equals a Pair<Object, Object> holding the same values.
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> pair = (Pair<?, ?>) o;
        return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        // Null components print as null, for example (null, 2).
        return String.format("(%s, %s)", first, second);
    }
}
