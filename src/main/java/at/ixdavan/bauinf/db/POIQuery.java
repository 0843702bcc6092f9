/*
 * Models a point-of-interest search as a list of search terms, a flag that chooses AND or OR to
 * combine them, and a list of results. The term setters all go through the private setTerms, which
 * builds a new list and replaces the old one. getConcatenaton turns the flag into a padded keyword
 * for joining clauses. setPoiResult is protected, so results can be stored only from this package
 * or from subclasses.
 */
package at.ixdavan.bauinf.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class POIQuery
{
    /**
     * Never null: every setTerms call assigns a freshly built list, even for null or empty input.
     */
    private List<String> searchTerms = new ArrayList<String>();
    private boolean andConcatenation = true;
    private List<POIQueryResult> poiResult = new ArrayList<POIQueryResult>();
    
    
    // default ctor
    public POIQuery()
    {
    }

    public POIQuery(String term, boolean split)
    {
        setTerms(term, split);
    }


    /** singular, leaves commas as is */
    public void setTerm(String term)
    {
        setTerms(term, false);
    }
    
    /** plural, splits text */
    public void setTerms(String terms)
    {
        setTerms(terms, true);
    }
    
    /** replaces the search terms */
    private void setTerms(final String term, final boolean split)
    {
        String tempTerm = term;
        // Null input is handled like the empty string, so the query ends up with no terms.
        if (tempTerm == null)
            tempTerm = "";
        
        // split at whitespace
        List<String> tempTerms = new ArrayList<String>();
        
        if (split)
        {
            // Scanner splits on whitespace by default, so "  foo  bar " yields the two terms "foo"
            // and "bar".
            Scanner s = new Scanner(tempTerm);
            
            while (s.hasNext())
            {
                String temp = s.next().trim();
                if (!temp.equals("") && temp != null)
                    tempTerms.add(temp);
            }
        }
        // do not split/scan for additional terms
        else
        {
            // Without splitting, "a, b" stays one term "a, b", while an empty string adds nothing
            // and isQueryEmpty returns true.
            if (!tempTerm.equals("") && tempTerm != null)
                tempTerms.add(tempTerm);
        }
        
        // The list is swapped rather than cleared, so a list returned earlier by getTerms keeps
        // its old contents.
        this.searchTerms = tempTerms;
    }
    
    // search terms
    public List<String> getTerms()
    {
        // Returns the live list, so changes made by a caller alter this query's terms.
        return this.searchTerms;
    }
    
    public boolean isQueryEmpty()
    {
    	return this.searchTerms.isEmpty();
    }
    
    // set concatenation as AND
    public void setAndConcatenation(boolean andConcatenation)
    {
        this.andConcatenation = andConcatenation;
    }
    
    // get concatenation
    public boolean isAndConcatenation()
    {
        return andConcatenation;
    }
    
    // get concatenation, String format
    public String getConcatenaton()
    {
        // The surrounding spaces let the keyword sit directly between two clauses.
        if (andConcatenation)
            return " and ";
        else
            return " or ";
    }
    
    // result
    public List<POIQueryResult> getPoiResult()
    {
        return poiResult;
    }
    
    // result
    protected void setPoiResult(List<POIQueryResult> poiResult)
    {
        this.poiResult = poiResult;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(andConcatenation ? "AND" : "OR");
        sb.append("-concatenation of ");
        // With no terms there is no trailing comma to overwrite, so the empty case is written out
        // separately.
        if (this.searchTerms.size() > 0)
        {
            sb.append("search terms: {");
            for (String s : this.searchTerms)
            {
                sb.append(s).append(',');
            }
            // Overwrites the last comma, so the terms a and b print as "{a,b}".
            sb.setCharAt(sb.length() - 1, '}');
        }
        else
            sb.append("search terms: {}");
        
        sb.append(", pois: ").append(poiResult.size());
        return sb.toString();
    }
    
}
