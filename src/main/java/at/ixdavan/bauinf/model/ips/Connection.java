package at.ixdavan.bauinf.model.ips;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * All line pairs linking one pair of areas; the areas are read from the first pair.
 */
public class Connection implements Iterable<Connection.LinePair> {

    private List<LinePair> pairs;

    public Connection() {
        pairs = new ArrayList<>();
    }

    /** adds another pair of lines to this Connection */
    public void addPair(Line line1, Line line2, LinePair.PairType type) {
        LinePair pair = new LinePair(line1, line2, type);

        if (pairs.size() > 0) {
            LinePair check = pairs.get(0);
        }

        pairs.add(pair);
    }

    @Override
    public Iterator<LinePair> iterator() {
        return pairs.iterator();
    }

    /** returns the number of pairs connecting the two areas */
    public int pairs() {
        return pairs.size();
    }

    /** whether the lines and their parents
     * in this Connection's LinePair list link the given area segments */
    public boolean connectsAreas(Area a1, Area a2) {
        if (pairs.size() > 0) {
            LinePair pair = pairs.get(0);
            return pair.connectsAreas(a1, a2);
        }

        return false;
    }

    /** returns the LinePair inside this Connection, that links the given pair of lines.
     * Returns null if this Connection does not connect the given line pair */
    public LinePair getPairForLines (Line l1, Line l2) {
        for (LinePair pair : pairs) {
            if (pair.connectsLines(l1, l2)) {
                return pair;
            }
        }

        return null;
    }


    /**
     * References two lines of different areas, and defines the type of the pair.
     */
    public static class LinePair {

        public final Line line1;
        public final Line line2;
        public PairType type = PairType.getDefault();

        private LinePair(Line line1, Line line2, PairType type) {
            this.line1 = line1;
            this.line2 = line2;
            this.type = type;
        }

        public boolean connectsSameAreas(LinePair other) {
            return connectsAreas(other.line1.getParent(), other.line2.getParent());
        }

        /** returns true if the given Areas are the parents of the lines linked by this LinePair */
        private boolean connectsAreas(Area first, Area second) {
            Area a1 = line1.getParent();
            Area a2 = line2.getParent();
            return (
                    (a1.equals(first) && a2.equals(second))
                    || (a1.equals(second)) && a2.equals(first));
        }

        /** returns true if the given Lines match the links of this LinePair. */
        public boolean connectsLines(Line first, Line second) {
            return (
                    (line1.equals(first) && line2.equals(second))
                            || (line1.equals(second)) && line2.equals(first));
        }

        /**
         * Defines a PairType for a pair of line references.
         *
         */
        public enum PairType {
            GLUE, DOOR, WINDOW;

            /**
             * Getter for the type held in a string.
             *
             * @param str the string represented type
             * @return the converted to instance type
             */
            public static PairType fromString(String str) {
                PairType found = null;
                for (PairType type : values()) {
                    if (type.toString().equals(str)) {
                        found = type;
                        break;
                    }
                }
                if (found == null)
                    throw new RuntimeException("unknown type: '" + str + "'");
                return found;
            }

            public static PairType getDefault() {
                return GLUE;
            }

            public boolean isDefault() {
                return this == getDefault();
            }

            public static boolean isValidType(String str) {
                boolean isValid = false;
                for (PairType type : PairType.values()) {
                    if (type.toString().equals(str)) {
                        isValid = true;
                        break;
                    }
                }
                return isValid;
            }

            @Override
            public String toString() {
                return super.toString().replace('_', '-').toLowerCase(Locale.ENGLISH);
            }

        }
    }
}
