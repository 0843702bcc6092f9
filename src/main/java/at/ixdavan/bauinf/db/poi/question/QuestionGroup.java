/*
 * Maps rows of the question_group table to QuestionGroup objects and keeps at most one object per
 * id in a static cache, which getInstance, load and save all use. Each group owns a set of
 * questions and a set of attached files. save writes the group row first and then both sets.
 * delete removes the sets' rows before the group row. getInstancesWithoutPoi finds groups that no
 * POI intersection row refers to and resolves each id through the same cache.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.SelectStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class QuestionGroup extends AbstractDbItem implements ItemWithFileSet<QuestionGroupFileSet> {

    private static final Logger log = Logger.getLogger(QuestionGroup.class);
    /**
     * Binds the class to the question_group table and its id sequence, listing every Column
     * constant with ID as the key column.
     */
    public static final TableDefinition TABLE_DEF = new TableDefinition("question_group", "question_group_id_seq", Column.values(), Column.ID);

    /**
     * Cache that ensures only one instance of each row is loaded from the
     * database.
     */
    private static final Map<Integer, QuestionGroup> instanceCache = CadmsDB.createInstanceCache();
    private String label = "";
    private String content = "";
    private final QuestionsOfQuestionGroupSet questions = new QuestionsOfQuestionGroupSet(this);
    /**
     * Both sets hold a reference to this object from construction on; the file set is given
     * IMAGE_AFTER_TEXT as its default function.
     */
    private final QuestionGroupFileSet files = new QuestionGroupFileSet(this, QuestionGroupFileFunction.getDefaultValue());
    private Integer id;
    /**
     * Set once per object: a new group draws a random UUID, a loaded one takes global_id from its
     * row, and save writes it unchanged.
     */
    private final UUID globalId;

    private QuestionGroup(Integer id, UUID globalId, String content, String label) {
        this.id = id;
        this.label = label;
        this.content = content;
        this.globalId = globalId;
    }

    /**
     * Only used when creating new instances.
     *
     * @param label
     */
    public QuestionGroup(String label) {
        // A new group has no id until save, and its content starts empty.
        this(null, UUID.randomUUID(), "", label);
    }

    @Override
    public TableDefinition getDefinition() {
        return TABLE_DEF;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public UUID getGlobalId() {
        return this.globalId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public QuestionsOfQuestionGroupSet getQuestionSet() {
        return questions;
    }

    @Override
    public QuestionGroupFileSet getFiles() {
        return files;
    }

    /**
     * Returns the cached object when there is one. Otherwise load queries the row, so a missing
     * row gives null and leaves the cache unchanged.
     */
    public static synchronized QuestionGroup getInstance(int id) {
        QuestionGroup instance;

        instance = instanceCache.get(id);
        if (instance == null) {
            instance = load(id);
        }

        return instance;
    }

    /**
     * Returns all question groups that are not in use by a relation to a POI.
     *
     * @return All question groups without a POI. Never null.
     */
    public static synchronized List<QuestionGroup> getInstancesWithoutPoi() {
        List<QuestionGroup> instances = new ArrayList();
        SelectStatement.IntegerReader in = new SelectStatement.IntegerReader("id");
        // Selects the ids of groups whose id never appears as question_group_id in
        // poi_question_group_intersect.
        boolean success = SelectStatement.execute("SELECT id FROM question_group WHERE id NOT IN (SELECT question_group_id FROM poi_question_group_intersect)", in);

        if (success) {
            for (Integer id : in.getResult()) {
                instances.add(getInstance(id));
            }
        } else {
            // A failed query is only logged and the empty list is returned, so callers cannot tell
            // failure from no matches.
            log.error("could not search for question groups without relation to POI");
        }
        return instances;
    }

    private static synchronized QuestionGroup load(int id) {
        QuestionGroup instance = null;
        ResultSet result = null;
        PreparedStatement query = null;

        try {
            String queryPart = "SELECT label, content, global_id FROM question_group WHERE id = ?";

            query = CadmsDB.getInstance().prepareStatement(queryPart);
            query.setInt(1, id);

            result = query.executeQuery();
            if (result.next()) {
                String label = result.getString("label");
                String content = result.getString("content");
                UUID globalId = CadmsDB.getUuid(result, "global_id");
                instance = new QuestionGroup(id, globalId, content, label);
                instanceCache.put(instance.getId(), instance);
            }
        } catch (SQLException sex) {
            log.error("could not load QuestionGroup instance id=" + id, sex);
            // SQL errors are logged and rethrown as SqlLoadingException, which needs no throws
            // clause here, so they reach getInstance callers unchecked.
            throw new SqlLoadingException(sex);
        } finally {
            // Runs on success, on an empty result and on error, and releases the statement and the
            // result set.
            CadmsDB.getInstance().closeQueryAndResult(result, query);
        }

        return instance;
    }

    @Override
    public synchronized boolean save() throws SQLException {
        boolean questionsSaved, filesSaved;

        SaveStatement statement = new SaveStatement(this);
        statement.set(Column.LABEL, label);
        statement.set(Column.CONTENT, content);
        statement.set(Column.GLOBAL_ID, globalId);

        // The id comes back from the executed statement. Registering it in the cache afterwards
        // makes getInstance return this same object for that id.
        id = statement.execute();
        instanceCache.put(id, this);

        // Questions and files are saved only after the group row, because the file relation table
        // points at question_group through its question_group_id column. Both saves run even when
        // the first returns false.
        questionsSaved = questions.save();
        filesSaved = files.save();
        return questionsSaved && filesSaved;
    }

    @Override
    public synchronized boolean delete() throws SQLException {
        return this.delete(false, false);
    }

    /**
     * Delete the question group from the DB. Its questions and file relations
     * are removed first. If deleteLastAnswer is set, the answers of each
     * question are deleted before that.
     */
    private synchronized boolean delete(boolean deleteAnswerToEachQuestion, boolean deleteLastAnswer) throws SQLException {
        // A group that was never saved has no row, so the call counts as success. The same holds
        // for a second delete, because id is nulled below.
        if (id == null) {
            return true;
        }

        boolean deleteAnswersSucc = true;

        // remove answers
        if (deleteLastAnswer) {
            // Runs only when deleteLastAnswer is set. The public delete passes false for both
            // flags, so there this loop is skipped and questions.deleteAll receives false.
            for (Question question : questions.getItems()) {
                deleteAnswersSucc &= question.getAnswerSet().deleteAll(true);
            }
        }

        boolean deleteDepFileSucc = questions.deleteAll(deleteAnswerToEachQuestion);
        // File relation rows go before the group row because their question_group_id column refers
        // to it.
        boolean deleteFileRelSucc = files.deleteAll();

        // delete base table row
        boolean deleteSuc = DeleteStatement.delete(this);
        // The object leaves the cache and loses its id whatever DeleteStatement reported.
        instanceCache.remove(id);
        id = null;

        // Every step runs regardless of earlier failures, and the result is true only if all four
        // succeeded.
        return deleteAnswersSucc && deleteDepFileSucc && deleteSuc && deleteFileRelSucc;
    }

    private enum Column implements at.ixdavan.bauinf.db.util.Column {

        ID(Type.INTEGER),
        LABEL(Type.VARCHAR),
        CONTENT(Type.VARCHAR),
        GLOBAL_ID(Type.UUID);
        private final Type type;

        private Column(Type type) {
            this.type = type;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public TableDefinition getRefTarget() {
            return null;
        }
    }
}
