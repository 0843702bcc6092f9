/*
 * Persists an answer, meaning its type, optional group, globally unique id and text content, in
 * the answer table, with one cached object per saved id. getInstance and load follow a
 * cache-then-query pattern, and getInstances(group) resolves the ids chosen by SelectIdsStatement
 * through getInstance. Each answer owns an AnswerFileSet: save writes the answer row before saving
 * the files, and delete removes the files before the row.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.ResultSetWithObjects;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.SelectIdsStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class Answer extends AbstractDbItem implements ItemWithFileSet<AnswerFileSet> {
    private final static org.apache.log4j.Logger log = Logger.getLogger(Answer.class);

    public static final TableDefinition TABLE_DEF =
            new TableDefinition("answer", "answer_id_seq",
                    Column.values(), Column.ID);

    /**
     * Maps saved ids to answers; filled by load and save, with entries removed by delete.
     */
    private static final Map<Integer, Answer> instanceCache = CadmsDB.createInstanceCache();

    private Integer id;
    /**
     * A fresh random UUID for new answers; loaded answers keep the stored value.
     */
    private final UUID globalId;
    private final AnswerType type;
    private String content = "";
    private AnswerGroup answerGroup;
    /**
     * Built with this answer as owner; files added without a function get the default
     * AnswerFileFunction.
     */
    private final AnswerFileSet files = new AnswerFileSet(this, AnswerFileFunction.getDefaultValue());

    private Answer(Integer id, UUID globalId, AnswerType type, String content, AnswerGroup answerGroup) {
        this.id = id;
        this.globalId = globalId;
        this.type = type;
        this.content = content;
        this.answerGroup = answerGroup;
    }

    public Answer(AnswerType type) {
        this(type, "", null);
    }

    /**
     * Creates an unsaved answer: id stays null until save.
     */
    public Answer(AnswerType type, String content, AnswerGroup answerGroup) {
        this(null, UUID.randomUUID(), type, content, answerGroup);
    }

    @Override
    public TableDefinition getDefinition() {
        return TABLE_DEF;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public AnswerType getAnswerType() {
        return type;
    }

    public UUID getGlobalId() {
        return globalId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public AnswerGroup getAnswerGroup() {
        return answerGroup;
    }

    public void setAnswerGroup(AnswerGroup answerGroup) {
        this.answerGroup = answerGroup;
    }

    /**
     * Returns false whenever this answer has no group; otherwise the argument must be non-null,
     * because equals is called on it.
     */
    public boolean isInGroup(AnswerGroup answerGroup) {
        if (this.answerGroup != null && answerGroup.equals(this.answerGroup)) {
            return true;
        }
        return false;
    }

    public AnswerFileSet getFiles() {
        return files;
    }

    /**
     * Returns null when no row has this id; the class lock is held throughout, so concurrent
     * lookups of one id load it only once.
     */
    public static synchronized Answer getInstance(int id) {
        Answer question = instanceCache.get(id);
        if (question == null) {
            question = load(id);
        }
        return question;
    }

    public static synchronized List<Answer> getInstances(AnswerGroup answerGroup) {
        // The group must have an id before its answers can be selected.
        assertNonNullId(answerGroup, true);
        List<Answer> answers = new ArrayList<Answer>();
        for (int id : SelectIdsStatement.getIds(TABLE_DEF, Column.ANSWER_GROUP_ID, answerGroup)) {
            answers.add(getInstance(id));
        }
        return answers;
    }

    private synchronized static Answer load(int id) {
        AnswerGroup answerGroup = null;
        Answer answer = null;
        ResultSet results = null;
        PreparedStatement p = null;
        try {
            p = CadmsDB.getInstance().prepareStatement("SELECT answer_type_id, answer_group_id, global_id, content FROM answer WHERE id = ?");
            p.setInt(1, id);
            results = p.executeQuery();
            if (results.next()) {
                AnswerType type = AnswerType.fromValue(results.getInt("answer_type_id"));
                // The group is loaded only when the column gives a non-null id; otherwise the
                // answer has no group.
                Integer answerGroupId = ResultSetWithObjects.getInt(results, "answer_group_id");
                if (answerGroupId != null) {
                    answerGroup = AnswerGroup.getInstance(answerGroupId);
                }
                UUID globalId = CadmsDB.getUuid(results, "global_id");
                String content = results.getString("content");
                answer = new Answer(id, globalId, type, content, answerGroup);
                // Cached so later getInstance calls return this same object.
                instanceCache.put(answer.getId(), answer);
            }
        } catch (SQLException e) {
            log.error("could not load answer instance id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(results, p);
        }
        return answer;
    }


    @Override
    public synchronized boolean save() throws SQLException {
        // The type must be non-null, since getDatabaseInstance is called on it. The row is written
        // and cached first, so the answer has an id when its file set is saved; the return value
        // is the file set's result.
        SaveStatement p = new SaveStatement(this);
        p.set(Column.ANSWER_TYPE_ID, type.getDatabaseInstance());
        p.set(Column.ANSWER_GROUP_ID, answerGroup);
        p.set(Column.GLOBAL_ID, globalId);
        p.set(Column.CONTENT, content);
        id = p.execute();
        instanceCache.put(id, this);
        boolean successful = files.save();
        return successful;
    }

    @Override
    public synchronized boolean delete() throws SQLException {
        boolean successful = (this.id == null);
        if (!successful) {
            successful = files.deleteAll();
            DeleteStatement.delete(this);
            instanceCache.remove(id);
            this.id = null;
        }
        return successful;
    }


    /**
     * Column definitions; the type and group columns are references to AnswerTypeDbImpl's and
     * AnswerGroup's tables.
     */
    private enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        ANSWER_TYPE_ID(Type.ITEM_REF, AnswerTypeDbImpl.TABLE_DEF),
        ANSWER_GROUP_ID(Type.ITEM_REF, AnswerGroup.TABLE_DEF),
        GLOBAL_ID(Type.UUID),
        CONTENT(Type.VARCHAR);

        private final Type type;
        private final TableDefinition referenceTarget;

        private Column(Type type) {
            this.type = type;
            this.referenceTarget = null;
        }

        private Column(Type type, TableDefinition referenceTarget) {
            this.type = type;
            this.referenceTarget = referenceTarget;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public TableDefinition getRefTarget() {
            return referenceTarget;
        }
    }
}
