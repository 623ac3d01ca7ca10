package com.renrilin.tree;

import com.renrilin.utils.Pair;

/**
 * Presents a (value, digest) pair as a {@link Digestable}.
 *
 * @param <T> type of the value
 */
public class DigestablePairDecorator<T> implements Digestable {

    private final Pair<T, String> pair;

    public DigestablePairDecorator(Pair<T, String> pair) {
        this.pair = pair;
    }

    public DigestablePairDecorator(T one, String digest) {
        this(new Pair<T, String>(one, digest));
    }

    public T getOne() {
        return pair.getOne();
    }

    public String getDigest() {
        return pair.getTwo();
    }
}
