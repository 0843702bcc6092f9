/*
 * Lets callers manage a POI's relations as a plain list of attributes while the parent set stores
 * the relation objects. Subclasses supply how a relation is built from an attribute and how its
 * attribute is read back. The methods here convert between the two lists, matching attributes with
 * equals on the extracted value.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.POI;

import java.util.ArrayList;
import java.util.List;

public abstract class PoiAttributeSet<A, R extends PoiRelatedItem> extends PoiRelatedSet<R> {

    public PoiAttributeSet(POI poi) {
        super(poi);
    }

    protected abstract R createRelation(final POI poi, final A attribute);

    protected abstract A extractAttributeFromRelation(R relation);

    public List<A> getAttributes() {
        List<R> list = super.getEntries();
        List<A> sources = new ArrayList<A>(list.size());
        for (R relation : list) {
            sources.add(extractAttributeFromRelation(relation));
        }
        return sources;
    }

    public void addAttribute(A attribute) {
        if (containsAttribute(attribute)) {
            // already contained in this list
            return;
        }
        // try to restore a previously removed relation
        R relation = getRelationForAttrib(super.getRemovedEntries(), attribute);
        // Only when no removed entry holds an equal attribute; otherwise re-adding a removed
        // attribute reuses its old relation object.
        if (relation == null) {
            // create a new one if we can't restore an old one
            relation = createRelation(getPoi(), attribute);
        }
        super.add(relation);
    }

    public final boolean containsAttribute(A attribute) {
        return (getRelationForAttrib(super.getEntries(), attribute) != null);
    }

    private final R getRelationForAttrib(List<R> relations, A attribute) {
        for (R relation : relations) {
            if (extractAttributeFromRelation(relation).equals(attribute)) {
                return relation;
            }
        }
        return null;
    }

    /**
     * Removes only the first matching relation and returns false when none matches.
     */
    public boolean removeAttribute(A attribute) {
        boolean result = false;
        for (R relation : super.getEntries()) {
            if (extractAttributeFromRelation(relation).equals(attribute)) {
                result = super.remove(relation);
                break;
            }
        }
        return result;
    }

    /**
     * Every attribute gets a freshly created relation, even one already held; a null list throws
     * at size().
     */
    public void setAttributes(List<A> newAttributes) {
        List<R> newRelations = new ArrayList<R>(newAttributes.size());
        for (A attribute : newAttributes) {
            newRelations.add(createRelation(getPoi(), attribute));
        }
        super.setEntries(newRelations);
    }
}
