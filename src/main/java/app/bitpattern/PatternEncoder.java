/*
 * Packs the data characters of a list of units into one bit array, 12 bits per value, most
 * significant bit first, in unit order. The first unit contributes only its second value. Callers
 * must pass at least one unit, and that first unit needs a second value.
 */
package app.bitpattern;

import com.google.zxing.common.BitArray;

import java.util.List;

abstract class PatternEncoder {

    // Writes the 12-bit values of all units, most significant bit first; the last unit may have no second value.
    static BitArray encode(List<EncodedUnit> units) {
        final int slots = 2 * units.size();
        // For example, three units with a full last unit give slots 6, space 5 and 60 bits: one
        // value from unit 0 and two each from units 1 and 2. With a single last unit, space is 4
        // and there are 48 bits.
        final int space = units.get(units.size() - 1).getSecond() == null ? slots - 2 : slots - 1;
        final int width = 12;
        final BitArray data = new BitArray(space * width);
        int offset = 0;

        int left = units.get(0).getSecond().getValue();
        // Only bits 11 down to 0 are tested, so any higher bits of a value are dropped.
        for (int i = width - 1; i >= 0; --i, ++offset) {
            if ((left & (1 << i)) != 0) {
                data.set(offset);
            }
        }

        for (int index = 1; index < units.size(); ++index) {
            final EncodedUnit unit = units.get(index);
            int code = unit.getFirst().getValue();

            for (int i = width - 1; i >= 0; --i, ++offset) {
                if ((code & (1 << i)) != 0) {
                    data.set(offset);
                }
            }

            if (unit.getSecond() != null) {
                code = unit.getSecond().getValue();

                for (int i = width - 1; i >= 0; --i, ++offset) {
                    if ((code & (1 << i)) != 0) {
                        data.set(offset);
                    }
                }
            }
        }

        return data;
    }

}
