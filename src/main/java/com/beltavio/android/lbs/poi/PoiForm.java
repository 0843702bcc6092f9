/*
 * Wraps one Form that belongs to an object of interest. At construction it walks the fields
 * recursively, including those inside subforms, and builds a flat list of wrapped fields, a list
 * of top-level wrappers and a list of list-label fields. The form is stored as an XML file and its
 * last sync time as a separate text file, both in the instance's data store folder, which the
 * object of interest supplies. Saving first recomputes the modified date from the field changes
 * and refreshes the cached requirement check. Requirement state is cached in a Boolean and is
 * recomputed when it is unknown or when a recompute is forced.
 */
package com.beltavio.android.lbs.poi;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.form.BaseDataTypes;
import com.beltavio.form.Fields;
import com.beltavio.form.Form;
import com.beltavio.form.FormBuilder;
import com.beltavio.form.PortalActions;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PoiForm {
    private Form form;
    private String formNameString;
    /**
     * Holds the fields flagged as list labels, in traversal order; getAllPoiFormFields clears and
     * refills it, and getFormListLabelString reads it.
     */
    private List<Fields.Field> formListLabelFields = new ArrayList<Fields.Field>();
    /**
     * Stays null until the traversal adds its first top-level field, so for a form without fields
     * it remains null.
     */
    private List<PoiFormField> topLevelPoiFormFields = null;
    private List<PoiFormField> allPoiFormFields = null;
    private Map<String, PoiFormField> poiFormBinaryFieldsNameFieldMap = null;
    private final ObjectOfInterest ooiContext;
    /**
     * Null means the requirements have not been computed yet; otherwise it holds the last result
     * of allRequirementsMet(boolean) or updateOneRequirementMetManually.
     */
    private Boolean allRequirementsMet = null;

    public PoiForm(Form form, ObjectOfInterest ooiContext) {
        this.form = form;
        formNameString = form.getTitle();
        this.ooiContext = ooiContext;
        // Traversing at construction fills the list-label fields and sets each field's parent link
        // before any other method reads them.
        getAllPoiFormFields(true);
    }

    public String getFormTitleString() {
        return formNameString;
    }

    /**
     * Joins the trimmed, non-empty formatted values with " | "; for example, "Site A" and "  12 "
     * give "Site A | 12". With no usable value the result is "".
     */
    public String getFormListLabelString() {
        String resultString = "";
        for (Fields.Field formListLabelField : formListLabelFields) {
            String fieldListLabel = formListLabelField.getFormattedUserValue();
            if (fieldListLabel != null && !fieldListLabel.isEmpty()) {
                resultString += (resultString.isEmpty()) ? "" : " | ";
                resultString += fieldListLabel.trim();
            }
        }
        return resultString;
    }

    public String getFormUniqueNameString() {
        return form.getFormUniqueNameString();
    }

    public String getFormInstanceIdString() {
        return form.getInstanceIdString();
    }

    public Date getFormCreatedDate() {
        return form.getCreated();
    }

    public void setGlobalFormLastModifiedDate() {
        form.setModified(Calendar.getInstance().getTime());
    }

    public Date getFormLastModifiedDate() {
        return form.getModified();
    }

    public String getFormLastModifiedString() {
        return form.getModifiedString();
    }

    /**
     * The XStream round trip gives a deep copy that shares no field objects with this form; the
     * copy gets a random UUID, and its created and modified dates are set to the same instant
     * before the object of interest registers it and returns its wrapper.
     */
    public PoiForm createNewInstance() {
        // Get a real copy of the form
        XStream serializer = new XStream();
        Form baseForm = (Form) serializer.fromXML(serializer.toXML(form));
        baseForm.setInstanceId(UUID.randomUUID().toString());
        Date now = Calendar.getInstance().getTime();
        baseForm.setCreated(now);
        baseForm.setModified(now);
        return ooiContext.addPoiFormInstance(baseForm);
    }

    public List<PortalActions.BaseAction> getAfterUploadActions() {
        return form.getAfterUploadActions();
    }

    /**
     * A form counts as email delivery only when it has send-email properties; every other form
     * counts as cloud sync.
     */
    public boolean isEmailDeliveryForm() {
        return form.getSendEmailProperties() != null;
    }

    public boolean isCloudSyncForm() {
        return !isEmailDeliveryForm();
    }

    /**
     * True when either date is missing or the sync happened strictly before the last modification;
     * equal timestamps count as not modified.
     */
    public boolean wasModifiedAfterLastSync() {
        Date lastSyncTime = getLastSyncTime();
        Date lastModified = form.getModified();
        return lastSyncTime == null || lastModified == null || lastSyncTime.before(lastModified);
    }

    public boolean isReadOnlyForm() {
        // An email delivery form becomes read-only as soon as a sync time can be read from its
        // sync file.
        return (isEmailDeliveryForm() && getLastSyncTime() != null);
    }

    /**
     * @return the path where additional files for this form are stored
     */
    public File getPoiFormInstanceDataStore() {
        String formUniqueName = form.getFormUniqueNameString();
        String instanceId = form.getInstanceIdString();
        return ooiContext.getPoiDataStoreFormsFolder(
                formUniqueName,
                instanceId
        );
    }

    /**
     * Sets the modified date to the latest of the form's current modified date and the top-level
     * fields' last value changes; for example, 10:00 with fields at 09:00 and 11:00 gives 11:00.
     * If no date exists, it uses now. Fields inside subforms are not checked here.
     */
    public boolean saveForm() {
        // Modified date of the form holds the date of the latest created or modified Field...
        Date mostCurrentDate = form.getModified();
        for (Fields.Field formField : form.getFields()) {
            if (mostCurrentDate != null) {
                Date fieldLastModification = formField.getLastUserValueModification();
                if (fieldLastModification != null &&
                        mostCurrentDate.before(fieldLastModification)) {
                    mostCurrentDate = fieldLastModification;
                }
            } else {
                // While no date is known yet, the field's date is taken even if it is null, so a
                // later field can still supply one.
                mostCurrentDate = formField.getLastUserValueModification();
            }
        }
        form.setModified(mostCurrentDate != null ? mostCurrentDate : Calendar.getInstance().getTime());
        boolean wasSaved = true;
        // Compute the strict option in real-time...
        allRequirementsMet(true);
        File formDataFile = getFormXmlFile();
        File dataFileSaved = null;
        if (formDataFile != null) {
            // Holds the object of interest's monitor for the whole write of the XML file.
            synchronized (ooiContext) {
                dataFileSaved = FormBuilder.writeFormXmlToFile(form, formDataFile);
            }
        }
        // A null result from the writer marks the save as failed.
        wasSaved = dataFileSaved == null ? false : wasSaved;
        return wasSaved;
    }

    /**
     * Returns true only if the sync file existed and was deleted. Any exception is logged and
     * gives false, so the form then still counts as synced.
     */
    public boolean clearSyncTime() {
        File fileSettingsData = getFormSyncInfoFile();
        boolean cleared = false;
        if (fileSettingsData != null) {
            try {
                if (fileSettingsData.exists()) {
                    cleared = fileSettingsData.delete();
                }
            } catch (Exception e) {
                AndroidTaskProvider.logLongDebugMsgToConsole("PoiForm",
                        "Sync time not cleared " + e.toString());
            }
        }
        return cleared;
    }

    public void saveSyncTime() {
        File fileSettingsData = getFormSyncInfoFile();
        // Stores the time as a DateTimeGlobalType string so that getLastSyncTime can parse it back
        // with the same type.
        String nowDateString = (new BaseDataTypes.DateTimeGlobalType(Calendar.getInstance().getTime())).getDateString();
        AndroidTaskProvider.writeTextDataToFile(nowDateString, fileSettingsData);
    }

    public Date getLastSyncTime() {
        String lastSyncDateString = AndroidTaskProvider.readTextDataFromFile(getFormSyncInfoFile());
        BaseDataTypes.DateTimeGlobalType lastSyncDate = null;
        if (lastSyncDateString != null && !lastSyncDateString.isEmpty()) {
            lastSyncDate = new BaseDataTypes.DateTimeGlobalType(lastSyncDateString);
        }
        // An empty or missing text means the form was never synced, and the method returns null.
        return lastSyncDate != null ? lastSyncDate.getDate() : null;
    }

    public File getFormXmlFile() {
        String formInstanceId = form.getInstanceIdString();
        // The XML and sync files share the instance folder and are named after the instance id;
        // for example, id "abc" gives abc.xml and abc.sync.
        return new File(getPoiFormInstanceDataStore(),
                formInstanceId + ".xml");
    }

    public File getFormSyncInfoFile() {
        String formInstanceId = form.getInstanceIdString();
        return new File(getPoiFormInstanceDataStore(),
                formInstanceId + ".sync");
    }

    public boolean deleteForm() {
        return ooiContext.deletePoiFormInstance(this);
    }

    public List<PoiFormField> getTopLevelFormFields() {
        // Because allPoiFormFields is already an empty list for a form without fields, this call
        // does not traverse again and null is returned.
        if (topLevelPoiFormFields == null) {
            getAllPoiFormFields();
        }
        return topLevelPoiFormFields;
    }

    public List<PoiFormField> getAllPoiFormFields() {
        return getAllPoiFormFields(false);
    }

    /**
     * Passing true rebuilds all three lists from the form's current fields; this is needed after
     * fields are added or replaced.
     */
    public List<PoiFormField> getAllPoiFormFields(boolean reCycle) {
        if (allPoiFormFields == null || reCycle == true) {
            allPoiFormFields = new ArrayList<>();
            // The same call also adds to formListLabelFields and topLevelPoiFormFields, so both
            // lists are reset here first.
            formListLabelFields.clear();
            topLevelPoiFormFields = null;
            traverseFields(form.getFields(), allPoiFormFields, formListLabelFields, null);
        }
        return allPoiFormFields;
    }

    /**
     * Walks depth first, so a subform's children are added before the subform itself, with the
     * subform as their parent. For example, fields A and S(B) give the flat order A, B, S and the
     * top-level list A, S. Repetition elements are not descended into here.
     */
    private void traverseFields(List<Fields.Field> formFields, List<PoiFormField> allPoiFormFields,
                                List<Fields.Field> formListLabelFields, Fields.Field parentField) {
        for (Fields.Field field : formFields) {
            if (field.getType() == Fields.FieldTypes.SUBFORM_TYPE) {
                traverseFields(((Fields.SubformType) field).getFields(),
                        allPoiFormFields, formListLabelFields, field);
            }
            if (formListLabelFields != null && field.isListLabel()) {
                formListLabelFields.add(field);
            }
            // Constructing the wrapper also writes parentField into the underlying field.
            PoiFormField poiField = new PoiFormField(field, parentField);
            if (allPoiFormFields != null) {
                allPoiFormFields.add(poiField);
            }
            // Only fields of the outermost call, where the parent is null, go into the top-level
            // list.
            if (parentField == null) {
                if (topLevelPoiFormFields == null) {
                    topLevelPoiFormFields = new ArrayList<>();
                }
                topLevelPoiFormFields.add(poiField);
            }
        }
    }

    public List<Fields.Field> getBinaryPoiFormFields() {
        return extractPoiFormFieldType(form.getFields(), Fields.FieldTypes.BINARY_TYPE);
    }

    public List<Fields.Field> getHistoryPoiFormFields() {
        return extractPoiFormFieldType(form.getFields(),
                Fields.FieldTypes.TEXT_TYPE, Fields.FieldTypes.LOCATION_TYPE, Fields.FieldTypes.TIMEPOINT_TYPE);
    }

    /**
     * Collects the fields whose type is in fieldTypes, keeping their order. It descends into
     * subforms and repetition instances only when the container's own type is not requested. A
     * null list gives an empty result.
     */
    private List<Fields.Field> extractPoiFormFieldType(List<Fields.Field> extractionFields,
                                                       Fields.FieldTypes... fieldTypes) {
        List<Fields.Field> validTypeFields = new ArrayList<>();
        List<Fields.FieldTypes> classesList = Arrays.asList(fieldTypes);
        if (extractionFields != null) {
            for (Fields.Field field : extractionFields) {
                if (classesList.contains(field.getType())) {
                    validTypeFields.add(field);
                } else if (field.getType() == Fields.FieldTypes.SUBFORM_TYPE) {
                    validTypeFields.addAll(extractPoiFormFieldType(((Fields.SubformType) field).getFields(), fieldTypes));
                } else if (field.getType() == Fields.FieldTypes.REPETITION_ELEMENT_TYPE) {
                    validTypeFields.addAll(extractPoiFormFieldType(((Fields.RepetitionElementType) field).getInstances(), fieldTypes));
                }
            }
        }
        return validTypeFields;
    }

    @Override
    public boolean equals(Object obj) {
        // Two wrappers are equal when their forms have the same instance id, whatever their field
        // contents.
        return obj != null && obj instanceof PoiForm &&
                ((PoiForm) obj).form.getInstanceIdString().equals(form.getInstanceIdString());
    }

    public boolean allRequirementsMet() {
        return allRequirementsMet(false);
    }

    /**
     * Evaluates both checks and combines them with AND. The result stays cached until it is forced
     * or overwritten.
     */
    public boolean allRequirementsMet(boolean forceStrictRecompute) {
        if (allRequirementsMet == null || forceStrictRecompute) {
            allRequirementsMet = true;
            allRequirementsMet &= checkFormFieldRequirements();
            allRequirementsMet &= checkFormNonFieldRequirements();
        }
        return allRequirementsMet;
    }

    public boolean checkFormFieldRequirements() {
        boolean allRequirementsMet = true;
        // Uses the cached flat list, so fields inside subforms are checked too; the loop stops at
        // the first field that fails.
        for (PoiFormField pff : getAllPoiFormFields()) {
            allRequirementsMet &= pff.getBaseField().allFillRequirementsMet();
            if (!allRequirementsMet) {
                break;
            }
        }
        return allRequirementsMet;
    }

    /**
     * Forms that are not email delivery forms always pass here.
     */
    private boolean checkFormNonFieldRequirements() {
        boolean allRequirementsMet = true;
        if (isEmailDeliveryForm()) {
            PortalActions.SendEmail sendEmailProperties = form.getSendEmailProperties();
            Fields.EmailField rt = sendEmailProperties.replyTo;
            // Only email delivery forms check the reply-to field and every recipient field. The
            // reply-to and the first recipient need an address, as the form screen requires them.
            allRequirementsMet = rt.allFillRequirementsMet() && !rt.getUserValue().isEmpty();
            if (allRequirementsMet) {
                for (Fields.EmailField et : sendEmailProperties.toValues) {
                    allRequirementsMet &= et.allFillRequirementsMet()
                            && (et != sendEmailProperties.toValues.get(0) || !et.getUserValue().isEmpty());
                    if (!allRequirementsMet) {
                        break;
                    }
                }
            }
        }
        return allRequirementsMet;
    }

    /**
     * When formMatch is false the result is false and nothing is recomputed. When it is true and
     * the cache is unknown or false, the checks are rerun; a cached true is kept. The final value
     * is the cached result ANDed with formMatch.
     */
    public void updateOneRequirementMetManually(boolean formMatch) {
        // Only recompute when the cached state is unknown or not met
        if (allRequirementsMet == null || !allRequirementsMet) {
            if (formMatch) {
                allRequirementsMet(true);
            }
        }
        allRequirementsMet = allRequirementsMet() & formMatch;
    }

    /**
     * Compares form2 to form1, which reverses the natural date order, so later created dates sort
     * first.
     */
    public static class NewestFirstComparator implements Comparator<PoiForm> {

        @Override
        public int compare(PoiForm form1, PoiForm form2) {
            return form2.getFormCreatedDate().compareTo(form1.getFormCreatedDate());
        }
    }

}
