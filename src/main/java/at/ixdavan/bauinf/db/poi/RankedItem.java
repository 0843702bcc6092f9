/*
 * Gives items an integer order rank and offers two shared, stateless comparators that sort by it
 * ascending or descending.
 */
package at.ixdavan.bauinf.db.poi;

import java.util.Comparator;

public interface RankedItem {

    public static final int DEFAULT_ORDER_RANK = 0;

    public static final AscendingComparator COMPARATOR_ASC = new AscendingComparator();

    public static final DescendingComparator COMPARATOR_DESC = new DescendingComparator();

    public int getOrderRank();

    class AscendingComparator implements Comparator<RankedItem> {
        @Override
        public int compare(RankedItem rankedItem, RankedItem rankedItem2) {
            int rank1 = rankedItem.getOrderRank();
            int rank2 = rankedItem2.getOrderRank();
            // A three-way test avoids the overflow of subtracting ranks, e.g. Integer.MIN_VALUE
            // minus 1.
            return rank1 < rank2 ? -1 : (rank1 == rank2 ? 0 : 1);
        }
    }

    class DescendingComparator implements Comparator<RankedItem> {
        @Override
        public int compare(RankedItem rankedItem, RankedItem rankedItem2) {
            // Swapping the arguments reverses the order: ranks 1 and 3 are compared as 3 against
            // 1, giving 1, so rank 3 sorts first.
            int rank1 = rankedItem2.getOrderRank();
            int rank2 = rankedItem.getOrderRank();
            return rank1 < rank2 ? -1 : (rank1 == rank2 ? 0 : 1);
        }
    }

}
