package app.bitpattern;

import symbols.BitField;
import symbols.CodeWord;

import java.util.Objects;

/**
 * Holds a first and an optional second 12-bit field and a marker; second is null when the unit is
 * single.
 */
final class EncodedUnit {

    private final CodeWord marker;
    private final BitField first;
    private final BitField second;

    EncodedUnit(BitField first, BitField second, CodeWord marker) {
        this.first = first;
        this.second = second;
        this.marker = marker;
    }

    CodeWord getMarker() {
        return marker;
    }

    BitField getFirst() {
        return first;
    }

    BitField getSecond() {
        return second;
    }

    boolean isSingle() {
        return second == null;
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof EncodedUnit)) {
            return false;
        }

        final EncodedUnit unit = (EncodedUnit) obj;

        return Objects.equals(this.first, unit.first) &&
                Objects.equals(this.second, unit.second) &&
                Objects.equals(this.marker, unit.marker);
    }

    @Override
    public int hashCode() {
        // XOR of the three hashes stays consistent with equals, which compares the same three
        // fields with null allowed.
        return Objects.hashCode(this.first) ^
                Objects.hashCode(this.second) ^
                Objects.hashCode(this.marker);
    }

    @Override
    public String toString() {
        // The marker prints as its value, or "null" when absent.
        return "[ " + this.first + " , " + this.second + " : " + (this.marker == null ? "null" : this.marker.getValue()) + " ]";
    }

}
