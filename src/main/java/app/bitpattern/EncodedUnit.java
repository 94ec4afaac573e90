/*
 * Groups up to two ZXing RSS data characters with the finder pattern read beside them. A unit
 * whose second character is null is single. Equality compares all three fields and accepts nulls
 * in any of them.
 */
package app.bitpattern;

import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;

import java.util.Objects;

final class EncodedUnit {

    private final FinderPattern marker;
    private final DataCharacter first;
    private final DataCharacter second;

    EncodedUnit(DataCharacter first, DataCharacter second, FinderPattern marker) {
        this.first = first;
        this.second = second;
        this.marker = marker;
    }

    FinderPattern getMarker() {
        return marker;
    }

    DataCharacter getFirst() {
        return first;
    }

    DataCharacter getSecond() {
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
        // XOR of the three hashes, where a null field adds 0. Swapping first and second gives the
        // same hash, which is allowed because equals still tells them apart.
        return Objects.hashCode(this.first) ^
                Objects.hashCode(this.second) ^
                Objects.hashCode(this.marker);
    }

    @Override
    public String toString() {
        // Only the marker's value is printed, or "null" when there is no marker.
        return "[ " + this.first + " , " + this.second + " : " + (this.marker == null ? "null" : this.marker.getValue()) + " ]";
    }

}
