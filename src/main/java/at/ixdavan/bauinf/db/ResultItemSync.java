/*
 * Pairs a Location with a description and type for one result and sorts by description text in
 * ascending order, returning only -1, 0 or 1.
 */
package at.ixdavan.bauinf.db;

public class ResultItemSync implements Comparable<Object> {
    private String description;
    private Location location;
    private String type;

    public ResultItemSync(Location location, String description, String type){
        this.location = location;
        this.description = description;
        this.type = type;
    }

    public Location getLocation(){
        return location;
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
        // Comparing with anything other than a ResultItemSync throws ClassCastException here.
        ResultItemSync other = (ResultItemSync)o;
        // Descriptions with equal text compare as 0. A null description throws on the compare
        // below.
        if(this.description == other.description || this.description.equals(other.description)){
            return 0;
        }
        return this.description.compareTo(other.description) > 0 ? 1 : -1;
    }
}
