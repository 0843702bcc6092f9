/*
 * Holds an id, description, type and optional creation date for one search result; toString shows
 * the description, and compareTo orders items by description.
 */
package at.ixdavan.bauinf.db;

import java.util.Date;

public class ResultItem implements Comparable<Object>{
    private int id;
    private String description;
    private String type;
    private Date created;

    public ResultItem(int id, String description, String type){
        this.created = null;
        this.id = id;
        this.description = description;
        this.type = type;
    }

    public ResultItem(int id, String description, java.util.Date created, String type){
        this.created = created;
        this.id = id;
        this.description = description;
        this.type = type;
    }

    public Integer getId(){
        return id;
    }

    public String getDescription(){
        return type;
    }

    public String getType(){
        return type;
    }

    @Override
    public String toString(){
        return this.description;
    }

    @Override
    public int compareTo(Object o) {
        // Only this item's date picks the direction: without one, descriptions sort ascending, and
        // with one, descending. Results are only -1, 0 or 1; "a" against "b" gives -1 without a
        // date and 1 with one. A non-ResultItem argument throws ClassCastException.
        ResultItem other = (ResultItem)o;
        if(this.created == null){
            // Equal description text yields 0, whichever string instances hold it.
            if(java.util.Objects.equals(this.description, other.description)){
                return 0;
            }
            return this.description.compareTo(other.description) > 0 ? 1 : -1;
        } else {
            if(java.util.Objects.equals(this.description, other.description)){
                return 0;
            }
            return this.description.compareTo(other.description) > 0 ? -1 : 1;
        }
    }
}
