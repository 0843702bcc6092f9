/*
 * Maps poi_question_group_intersect rows, each linking one POI to one QuestionGroup with an order
 * rank. AbstractOrderedRelation does the storage and lookup work and calls the overridden hooks
 * for the table definition, cache, column names and new instances, and to turn ids into POI and
 * QuestionGroup objects. Static lookups go through a proxy with null endpoints, because the
 * superclass lookups are instance methods. The per-side getInstances pass null for the side they
 * do not filter on.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.mapping.AbstractOrderedRelation;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.util.List;
import java.util.Map;

public class PoiQuestionGroupRelation extends AbstractOrderedRelation<POI, QuestionGroup> {

    public static final TableDefinition TABLE_DEF = new TableDefinition("poi_question_group_intersect",
            "poi_question_group_intersect_id_seq", Column.values(), Column.ID);

    /**
     * Typed with the superclass generics so it matches the return type of getInstanceCache.
     */
    private static final Map<Integer, AbstractOrderedRelation<POI, QuestionGroup>> instanceCache = CadmsDB
            .createInstanceCache();
    /**
     * Proxy with no POI or question group, used only as the receiver for the static lookups.
     */
    private final static PoiQuestionGroupRelation newInstanceProxy = new PoiQuestionGroupRelation(null, null);

    public PoiQuestionGroupRelation(POI poi, QuestionGroup qg) {
        super(poi, qg);
    }
    
    public PoiQuestionGroupRelation(POI poi, QuestionGroup qg, int rank) {
    	super(poi, qg, rank);
    }

	/**
	 * Private: used by createInstance, holding endpoints as ids that getPrimaryInstance and
	 * getSecondaryInstance can turn into objects.
	 */
	private PoiQuestionGroupRelation(Integer id, Integer primaryItemId, Integer secondaryItemId, int rank) {
		super(id, primaryItemId, secondaryItemId, rank);
	}

    @Override
    public final TableDefinition getDefinition() {
        return TABLE_DEF;
    }

	@Override
	protected final PoiQuestionGroupRelation createInstance(Integer id, Integer primaryItemId, Integer secondaryItemId, int rank) {
		return new PoiQuestionGroupRelation(id, primaryItemId, secondaryItemId, rank);
	}

	@Override
	protected final Map<Integer, AbstractOrderedRelation<POI, QuestionGroup>> getInstanceCache() {
		return instanceCache;
	}

	@Override
	protected final POI getPrimaryInstance(int id) {
		return POI.getInstance(id);
	}

	@Override
	protected final QuestionGroup getSecondaryInstance(int id) {
		return QuestionGroup.getInstance(id);
	}

	/**
	 * These hooks tell the superclass which columns hold the two endpoints and the rank.
	 */
	@Override
	protected final at.ixdavan.bauinf.db.util.Column getPrimaryColumn() {
		return Column.POI_ID;
	}

	@Override
	protected final at.ixdavan.bauinf.db.util.Column getSecondaryColumn() {
		return Column.QUESTION_GROUP_ID;
	}
	
	@Override
	protected final at.ixdavan.bauinf.db.util.Column getOrderRankColumn() {
		return Column.ORDER_RANK;
	}

	public static synchronized PoiQuestionGroupRelation getInstance(int id) {
    	return (PoiQuestionGroupRelation) newInstanceProxy.getSubclassInstance(id);
    }
    
    /**
     * Returns only the first match, or null when none exists; any further rows linking the same
     * pair are ignored.
     */
    public static synchronized PoiQuestionGroupRelation getInstance(POI poi, QuestionGroup qg) {
    	List<?> instances = newInstanceProxy.getSubclassInstances(poi, qg);
    	return (instances.size() > 0)? (PoiQuestionGroupRelation) instances.get(0) : null;
    }
    
    /**
     * The unchecked cast holds because createInstance only ever builds PoiQuestionGroupRelation
     * objects.
     */
    @SuppressWarnings("unchecked")
    public static synchronized List<PoiQuestionGroupRelation> getInstances(POI poi){
    	return (List<PoiQuestionGroupRelation>) newInstanceProxy.getSubclassInstances(poi, null);
    }
    
    @SuppressWarnings("unchecked")
    public static synchronized List<PoiQuestionGroupRelation> getInstances(QuestionGroup qg){
    	return (List<PoiQuestionGroupRelation>) newInstanceProxy.getSubclassInstances(null, qg);
    }

    /**
     * The ITEM_REF columns name their target tables through the referenced TABLE_DEF; ID and
     * ORDER_RANK are plain integers with no target.
     */
    private enum Column implements at.ixdavan.bauinf.db.util.Column {

        ID(Type.INTEGER, null),
        POI_ID(Type.ITEM_REF, POI.TABLE_DEF),
        QUESTION_GROUP_ID(Type.ITEM_REF, QuestionGroup.TABLE_DEF),
        ORDER_RANK(Type.INTEGER, null);
        
        private final Type type;
        private final TableDefinition referenceTarget;

        private Column(Type type, TableDefinition referenceTarget) {
            this.type = type;
            this.referenceTarget = referenceTarget;
        }

        public Type getType() {
            return type;
        }

        public TableDefinition getRefTarget() {
            return referenceTarget;
        }
    }
}
