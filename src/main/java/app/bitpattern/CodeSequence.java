/*
 * Holds a list of items, copied when constructed, plus a separate size value. Equality, hashing
 * and `matches` compare only the item lists, element by element and in order. Two sequences with
 * equal items but different sizes are therefore equal.
 */
package app.bitpattern;

import java.util.ArrayList;
import java.util.List;

final class CodeSequence {

    private final List items;
    private final int size;

    CodeSequence(List items, int size) {
        this.items = new ArrayList<>(items);
        this.size = size;
    }

    List getItems() {
        return this.items;
    }

    int getSize() {
        return this.size;
    }

    boolean matches(List units) {
        return this.items.equals(units);
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof CodeSequence)) {
            return false;
        }

        final CodeSequence sequence = (CodeSequence) obj;

        return this.items.equals(sequence.items);
    }

    @Override
    public int hashCode() {
        return this.items.hashCode();
    }

    @Override
    public String toString() {
        return "{ " + this.items + " }";
    }

}
