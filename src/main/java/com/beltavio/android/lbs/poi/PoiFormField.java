/*
 * Wraps one form field and adds an optional display label and a set of extra requirement notes.
 * The typed getters are instanceof casts that return null for any other field type. Creating a
 * wrapper writes the parent link into the underlying field, so the wrapper and the field share
 * state. It builds a display string of requirements joined with " ; " and can deep-copy a field
 * via XStream with a fresh instance id.
 */
package com.beltavio.android.lbs.poi;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;
import com.beltavio.form.Fields;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PoiFormField {

    private final Fields.Field formField;
    /**
     * While null, getLabel falls back to the field's own label.
     */
    private String overrideLabel = null;
    /**
     * As a set, it keeps each note once and gives no defined order when the notes are added to the
     * requirements string.
     */
    private Set<String> userInformationElements = new HashSet<>();

    public PoiFormField(Fields.Field field, Fields.Field parentField) {
        this.formField = field;
        // Overwrites any earlier parent link on the field; null marks it as top level.
        field.setParentField(parentField);
    }

    public void setOverrideLabel(String label) {
        overrideLabel = label;
    }

    public void setUserInformationElement(String requirementName) {
        if (!userInformationElements.contains(requirementName)) {
            userInformationElements.add(requirementName);
        }
    }

    public void removeUserInformationElements(String requirementName) {
        userInformationElements.remove(requirementName);
    }

    public Fields.FieldTypes getType() {
        return formField.getType();
    }

    public Fields.Field getBaseField() {
        return formField;
    }

    /**
     * @return only if the field is a text field otherwise null
     */
    public Fields.TextType getTextFormField() {
        return formField instanceof Fields.TextType ? (Fields.TextType) formField : null;
    }

    public Fields.LocationType getLocationFormField() {
        return formField instanceof Fields.LocationType ? (Fields.LocationType) formField : null;
    }

    public Fields.EmailField getEmailFormField() {
        return formField instanceof Fields.EmailField ? (Fields.EmailField) formField : null;
    }

    public Fields.BinaryType getBinaryFormField() {
        return formField instanceof Fields.BinaryType ? (Fields.BinaryType) formField : null;
    }

    public Fields.TimePointType getTimePointFormField() {
        return formField instanceof Fields.TimePointType ? (Fields.TimePointType) formField : null;
    }

    public Fields.NumberType getNumberFormField() {
        return formField instanceof Fields.NumberType ? (Fields.NumberType) formField : null;
    }

    public Fields.RepetitionElementType getRepetitionFormField() {
        return formField instanceof Fields.RepetitionElementType ? (Fields.RepetitionElementType) formField : null;
    }

    public Fields.SubformType getSubFormFormField() {
        return formField instanceof Fields.SubformType ? (Fields.SubformType) formField : null;
    }

    public String getLabel() {
        return overrideLabel == null ? formField.getLabel() : overrideLabel;
    }

    public String getLastUserValueModificationString() {
        Date lastModification = formField.getLastUserValueModification();
        return lastModification != null ?
                AndroidTaskProvider.getTimeStamp(lastModification) :
                "";
    }

    public PoiFormField createNewInstance() {
        // Get a real copy of the original
        XStream serializer = new XStream();
        // The XStream round trip gives an independent copy, and the copy gets its own instance id
        // while keeping the original's parent.
        Fields.Field baseField = (Fields.Field) serializer.fromXML(serializer.toXML(formField));
        baseField.createInstanceId();
        return new PoiFormField(baseField, formField.getParentField());
    }

    /**
     * @return the file of the field's user value inside the given folder, or null if there is no user value
     */
    public static File getBinaryFieldFile(Fields.BinaryType fieldType, File binaryFieldFolder) {
        // Only the file name of the user value is kept and its directory is replaced; for example,
        // /x/img.jpg with folder /data/f gives /data/f/img.jpg.
        File formFieldValueFile = fieldType.getUserValue();
        return formFieldValueFile != null ?
                new File(binaryFieldFolder.getAbsolutePath(), formFieldValueFile.getName()) : null;
    }

    public void setRequiredOverride(Boolean requiredOverride) {
        formField.setRequiredOverride(requiredOverride);
    }

    public boolean isInputRequired() {
        // Returns false for a missing field or one that does not require data.
        return formField != null && formField.isDataRequired() ?
                formField.isDataRequired() : false;
    }

    public String getRequirementsString() {
        List<String> requirements = new ArrayList<>();
        // An empty entry is skipped during the join, so a field that is not mandatory adds
        // nothing.
        requirements.add(isInputRequired() ?
                AndroidTaskProvider.getString(R.string.mandatory) : "");
        if (formField.getType() == Fields.FieldTypes.REPETITION_ELEMENT_TYPE) {
            Fields.RepetitionElementType repeField = (Fields.RepetitionElementType) formField;
            String reqString = "";
            if (repeField.getMinRequiredInstances() != null) {
                reqString += repeField.getMinRequiredInstances();
            } else {
                // Without an explicit minimum, the minimum is 1 for a required repetition and 0
                // otherwise.
                reqString += repeField.isDataRequired() ? "1" : "0";
            }
            reqString += " - ";
            if (repeField.getMaxAllowedInstances() != null) {
                reqString += repeField.getMaxAllowedInstances();
            } else {
                // A missing maximum is shown as the infinity sign.
                reqString += "\u221E";
            }
            requirements.add(reqString);
        }
        requirements.addAll(userInformationElements);
        String returnString = "";
        for (int i = 0; i < requirements.size(); i++) {
            String adder = requirements.get(i).trim();
            // Each non-empty entry gets " ; " appended; for example, "Mandatory", "1 - 3" and "X"
            // build "Mandatory ; 1 - 3 ; X ; ".
            returnString += adder.isEmpty() ? "" : adder + " ; ";
        }
        // Dropping the final two characters removes the last ";" and one space, which leaves a
        // single trailing space, as in "Mandatory ; 1 - 3 ; X ".
        return returnString.length() > 0 ? returnString.substring(0, returnString.length() - 2) : returnString;
    }

}
