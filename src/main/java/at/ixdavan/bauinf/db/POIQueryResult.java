/*
 * Pairs a POI with an interest score and a text. Equality and hashing use only the POI, so two
 * results for the same POI with different interest are equal and collapse to one entry in a set.
 */
package at.ixdavan.bauinf.db;

public class POIQueryResult
{
    public final POI poi;
    /**
     * Not part of equals, so it can change without affecting hash-based collections.
     */
    public int interest;
    /**
     * a textual description
     */
    public String resultText;

    public POIQueryResult(POI poi, int interest, String resultText) {
        this.poi = poi;
        this.interest = interest;
        this.resultText = resultText;
    }

    /**
     * the equality of the POI is used
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof POIQueryResult)
            return this.poi.equals(((POIQueryResult) obj).poi);
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        return this.poi.hashCode();
    }

    @Override
    public String toString()
    {
        return "query result: '" + this.poi.toString() + "' interest=" + this.interest;
    }
}
