/*
 * Defines the field types of a form and binds them to XML through Simple XML annotations. Each
 * concrete field extends the abstract Field, which keeps the raw user value as a string inside a
 * UserValue element, plus metadata, display options and data options. Typed getters and setters in
 * the subclasses convert between that stored string and dates, files or email addresses. Every
 * successful write stamps a modification time that is passed up the chain of parent fields set
 * through setParentField. FormFields and RepetitionElementType choose the concrete subclass from
 * the XML element name, and FieldTypes maps each subclass back to its type name.
 */
package com.beltavio.form;

import at.ixdavan.bauinf.utils.DateTimeGlobalUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;
import org.simpleframework.xml.transform.Transform;

public class Fields {

    private static final Logger log = Logger.getLogger(Fields.class);

    /**
     * Cut-off instant for getActualMimeType: a binary value last modified after it, with no MIME
     * option flagged as actual, is logged as a warning.
     */
    public static final Date REAL_BINARY_MIMETYPE_INTRODUCTION_DATE
            = (new GregorianCalendar(2024, Calendar.AUGUST, 30)).getTime();


    /**
     * Top-level field container of a form or subform; each union entry links one XML element name
     * to the class that is built for it.
     */
    public static class FormFields {
        // a list keeps the fields in document order
        @ElementListUnion({
                @ElementList(entry = Fields.RepetitionElementType.XML_REPETITION_ELEMENT_NAME, inline = true,
                        required = true,
                        type = Fields.RepetitionElementType.class),
                @ElementList(entry = Fields.TextType.XML_TEXT_ELEMENT_NAME, inline = true, required = true,
                        type = Fields.TextType.class),
                @ElementList(entry = Fields.NumberType.XML_NUMBER_ELEMENT_NAME, inline = true, required = true,
                        type = Fields.NumberType.class),
                @ElementList(entry = Fields.LocationType.XML_LOCATION_ELEMENT_NAME, inline = true, required = true,
                        type = Fields.LocationType.class),
                @ElementList(entry = Fields.TimePointType.XML_TIMEPOINT_ELEMENT_NAME, inline = true, required = true,
                        type = Fields.TimePointType.class),
                @ElementList(entry = Fields.SubformType.XML_SUBFORM_ELEMENT_NAME, inline = true, required = true,
                        type = Fields.SubformType.class),
                @ElementList(entry = Fields.BinaryType.XML_BINARY_ELEMENT_NAME, inline = true, required = true,
                        type = Fields.BinaryType.class)
        })
        public List<Field> formFields;

        /**
         * No-argument constructor, so the XML reader can create the container before it fills
         * formFields.
         */
        public FormFields() {
        }

    }

    /**
     * Field that holds a variable number of instances, all based on one template, with a count
     * kept between the min and max attributes.
     */
    @Order(attributes = {"min", "max"}, elements = {"template", "instances"})
    public static class RepetitionElementType extends Field {

        public static final String XML_REPETITION_ELEMENT_NAME = "repetitionElement";

        // A missing min attribute keeps the default 0, so zero instances is accepted unless the
        // XML asks for more.
        @Attribute(name = "min", required = false)
        private Integer minRequiredInstances = 0;

        // A missing max attribute keeps Integer.MAX_VALUE, which in practice removes the upper
        // limit in addInstance and allFillRequirementsMet.
        @Attribute(name = "max", required = false)
        private Integer maxAllowedInstances = Integer.MAX_VALUE;

        // Read from the template child element; the union lets it be a text, time point, subform
        // or binary field.
        @Path(value = "template")
        // single template on which all instances are based
        @ElementUnion({
                @Element(name = TextType.XML_TEXT_ELEMENT_NAME, required = true, type = TextType.class),
                @Element(name = TimePointType.XML_TIMEPOINT_ELEMENT_NAME, required = true, type = TimePointType.class),
                @Element(name = SubformType.XML_SUBFORM_ELEMENT_NAME, required = true, type = SubformType.class),
                @Element(name = BinaryType.XML_BINARY_ELEMENT_NAME, required = true, type = BinaryType.class)
        })
        private Field template;

        // Instances sit inline under an instances element and may be absent, in which case the
        // list stays null until addInstance creates it.
        @Path(value = "instances")
        @ElementListUnion({
                @ElementList(entry = TextType.XML_TEXT_ELEMENT_NAME, inline = true, required = false,
                        type = TextType.class),
                @ElementList(entry = TimePointType.XML_TIMEPOINT_ELEMENT_NAME, inline = true, required = false,
                        type = TimePointType.class),
                @ElementList(entry = SubformType.XML_SUBFORM_ELEMENT_NAME, inline = true, required = false,
                        type = SubformType.class),
                @ElementList(entry = BinaryType.XML_BINARY_ELEMENT_NAME, inline = true, required = false,
                        type = BinaryType.class)

        })
        private List<Field> instances;

        public Field getTemplate() {
            return template;
        }

        public List<Field> getInstances() {
            return instances;
        }

        // Appends a non-null instance while the count is below max and then stamps the
        // modification time, which also reaches any parent fields. Example: with max=2 and two
        // instances present, 2 < 2 fails and false is returned with the list unchanged.
        public boolean addInstance(Field instanceToAdd) {
            boolean success = false;
            if (instanceToAdd != null) {
                if (instances == null) {
                    instances = new ArrayList<>();
                }

                if (instances.size() < maxAllowedInstances) {
                    success = instances.add(instanceToAdd);
                }
            }

            if (success) {
                updateModificationDate(Calendar.getInstance().getTime());
            }

            return success;
        }

        // Removal goes through List.remove and so through Field.equals, which matches on
        // uniqueName: the first instance with the same uniqueName is removed, even if it is a
        // different object.
        public boolean removeInstance(Field instanceToRemove) {
            boolean success = instances != null ? instances.remove(instanceToRemove) : false;

            if (success) {
                updateModificationDate(Calendar.getInstance().getTime());
            }

            return success;
        }

        public Integer getMinRequiredInstances() {
            return minRequiredInstances;
        }

        public Integer getMaxAllowedInstances() {
            return maxAllowedInstances;
        }

        // Any min above zero makes the field required, whatever its data options say.
        @Override
        public boolean isDataRequired() {
            return ( getMinRequiredInstances() > 0 ) || super.isDataRequired();
        }

        // Checks the instance count against the inclusive [min, max] range and asks each instance
        // to check itself, stopping at the first failure. Example: min=1 with no instances list
        // gives numInstances=0, so the result is false. The template is not checked.
        @Override
        public boolean allFillRequirementsMet() {
            List<Field> instances = getInstances();
            int numInstances = instances != null ? instances.size() : 0;
            boolean meetsRequiredNumOfInstances = ( numInstances >= minRequiredInstances )
                                                  && ( numInstances <= maxAllowedInstances );

            boolean allInstancesMetRequirements = true;
            if (instances != null) {
                for (Field instance : instances) {
                    allInstancesMetRequirements &= instance.allFillRequirementsMet();

                    if (!allInstancesMetRequirements) {
                        break;
                    }
                }
            }

            return meetsRequiredNumOfInstances && allInstancesMetRequirements;
        }
    }




    /**
     * Plain string field; its typed accessors read and write the stored string unchanged.
     */
    public static class TextType extends Field {

        public static final String XML_TEXT_ELEMENT_NAME = "text";

        public TextType() {
        }

        public String getUserValue() {
            return getUserValueString();
        }

        public boolean setUserValue(String value) {
            return setUserValueString(value);
        }

    }

    /**
     * Shares TextType's string storage and is told apart only by its XML element name and
     * FieldTypes entry.
     */
    public static class NumberType extends TextType {


        public NumberType() {
        }

        public static final String XML_NUMBER_ELEMENT_NAME = "number";
    }


    /**
     * Email address field read and written through a custom converter and the Transform methods
     * below. The address lives in its own emailAddressText field, not in the inherited userValue
     * element.
     */
    @Order(attributes = "fixed")
    @Root
    @Convert(FormBuilder.EmptyEmailFieldElementConverter.class)
    public static class EmailField extends TextType implements Transform<EmailField> {


        /**
         * Local part of 1 to 256 letters, digits or the listed symbols, then '@', then a domain
         * label that starts with a letter or digit, then one or more dot-separated labels; a
         * single-label domain after '@' does not match.
         */
        private static final java.util.regex.Pattern emailPattern
                = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");


        public static final String XML_SEND_EMAIL_RECEIVER_ADDRESS_NAME = "to";
        public static final String XML_SEND_EMAIL_REPLYTO_ADDRESS_NAME = "replyTo";
        public static final String FIXED_ATTRIBUTE_NAME = "fixed";

        /**
         * Optional XML attribute; when it is absent, isFixed reports false.
         */
        @Attribute(name = FIXED_ATTRIBUTE_NAME, required = false)
        public Boolean fixed;



        public String emailAddressText;

        /**
         * Replaces the inherited storage: the value goes only into emailAddressText, always
         * returns true, and stamps no modification time.
         */
        @Override
        public boolean setUserValueString(String recipient) {
            this.emailAddressText = recipient;
            return true;
        }

        @Override
        public String getUserValueString() {
            return emailAddressText;
        }

        @Override
        public String getUserValue() {
            return getUserValueString();
        }

        @Override
        public boolean setUserValue(String recipient) {
            return setUserValueString(recipient);
        }

        public boolean isFixed() {
            return fixed != null ? fixed : false;
        }


        /**
         * The only constructor takes the address; read() uses it to build a new instance from
         * trimmed text.
         */
        public EmailField(String emailAddress) {
            this.emailAddressText = emailAddress;
        }

        /**
         * Combines the inherited required check with the address pattern. An empty address passes
         * the pattern test, so whether it is accepted depends only on the required rule.
         */
        @Override
        public boolean allFillRequirementsMet() {
            boolean fillRequirementsMet = super.allFillRequirementsMet();

            java.util.regex.Matcher matcher = emailPattern.matcher(getUserValue());
            boolean validEmailAddress = getUserValue().isEmpty() || matcher.matches();

            return fillRequirementsMet && validEmailAddress;
        }

        /**
         * Builds a new field from the XML text, trimmed, with null read as an empty address.
         */
        @Override
        public EmailField read(String data) throws Exception {
            return new EmailField(data != null ? data.trim() : "");
        }

        /**
         * Writes the address as it is, with null written as an empty string.
         */
        @Override
        public String write(EmailField value) throws Exception {
            return value.emailAddressText != null ? value.emailAddressText : "";
        }

        @Override
        public String toString() {
            return emailAddressText != null ?
                    emailAddressText
                    : "";
        }
    }


    /**
     * Location field stored as plain text, distinguished from TextType only by its element name.
     */
    public static class LocationType extends TextType {


        public LocationType() {
        }

        public static final String XML_LOCATION_ELEMENT_NAME = "location";
    }

    /**
     * Date field that stores its value in a global pattern (year-month-day plus numeric zone
     * offset) but takes and shows values in the day.month.year pattern.
     */
    public static class TimePointType extends Field {

        private static final String TAG = TimePointType.class.getSimpleName();

        public static final String XML_TIMEPOINT_ELEMENT_NAME = "timePoint";

        /**
         * Shared static formatters; both are set to the JVM default time zone in the static block
         * below.
         */
        private static final SimpleDateFormat globalDateFormat = new SimpleDateFormat("yyyy-MM-ddZZZZZ");
        private static final SimpleDateFormat defaultUserFormattedDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        /**
         * Pattern used for user input and display; it starts as the dd.MM.yyyy formatter.
         */
        private static SimpleDateFormat setUserFormattedDateFormat = defaultUserFormattedDateFormat;

        static {
            TimeZone timeZone = TimeZone.getDefault();
            TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
            globalDateFormat.setTimeZone(timeZone);
            defaultUserFormattedDateFormat.setTimeZone(timeZone);
        }


        /**
         * Parses the stored global-format string; an empty or missing value gives null, and a
         * parse error is logged and also gives null.
         */
        public Date getUserValue() {
            String dateString = getUserValueString();
            Date dateField = null;
            try {
                if (dateString != null && dateString.length() > 0) {
                    dateField = globalDateFormat.parse(dateString);
                }
            } catch (ParseException parseException) {
                log.error("invalid date string: '" + dateString + "'", parseException);
            }

            return dateField;

        }

        /**
         * Converts the stored value to the user pattern, so a day.month.year string is shown; an
         * empty or unparsable stored value shows as "".
         */
        @Override
        public String getFormattedUserValue() {
            Date userValue = getUserValue();
            return userValue != null ?
                    setUserFormattedDateFormat.format(userValue)
                    : "";
        }

        /**
         * Formats the date in the global pattern and calls Field's setUserValueString directly,
         * which skips this class's override so the stored string is not parsed again as user
         * input. A null date stores a null value.
         */
        public boolean setUserValue(Date value) {
            String dateString = value != null ? globalDateFormat.format(value) : null;
            return super.setUserValueString(dateString);
        }

        /**
         * Parses day.month.year input and stores it in global form via setUserValue(Date). An
         * empty string fails to parse but passes the check below, so it clears the value. Null
         * input returns false and leaves the value unchanged.
         */
        @Override
        public boolean setUserValueString(String userFormattedValue) {
            Date parsedUserFormattedValue = null;
            if(userFormattedValue!=null) {
                try {
                    parsedUserFormattedValue = setUserFormattedDateFormat.parse(userFormattedValue);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // unparsable non-empty input is rejected, so the previous value is kept
            if((parsedUserFormattedValue==null) && (userFormattedValue == null || !userFormattedValue.isEmpty())){
                return false;
            }
            boolean success =  setUserValue(parsedUserFormattedValue);
            return success;
        }

    }

    /**
     * Nested form whose own fields sit under a fields element after the common Field elements.
     */
    @Order(elements = {"meta", "displayOptions", "dataOptions", "userValue", "fields" })
    public static class SubformType extends Field {

        public static final String XML_SUBFORM_ELEMENT_NAME = "subform";

        @Element(name = "fields")
        public FormFields fields;

        // Subforms are labelled by the display title, not by the label used for other fields.
        @Override
        public String getLabel() {
            return displayOptions != null ?
                    displayOptions.getTitle()
                    : "";
        }

        // Returns the nested list itself, not a copy; fields must be present, since it is read
        // without a null check.
        public List<Field> getFields() {
            return fields.formFields;
        }
    }


    /**
     * File attachment field that stores only the file name as its value and records which allowed
     * MIME type option the file has through the actual flags in dataOptions.
     */
    public static class BinaryType extends Field {

        public static final String XML_BINARY_ELEMENT_NAME = "binary";

        @Override
        public boolean allFillRequirementsMet() {
            if (isDataRequired()) {
                File binFile = getUserValue();
                if (binFile != null && binFile.exists()) {
                    long fileSize = binFile.length();
                }
            }
            return true;
        }

        /**
         * Rebuilds a File from the stored name. Since only the name is stored, the path is
         * relative to the current working directory.
         */
        public File getUserValue() {
            String filename = getUserValueString();
            return filename != null && filename.length() > 0 ?
                    new File(filename) : null;
        }

        /**
         * Three outcomes: a file without a MIME type is rejected with an error log; a MIME type
         * missing from the options is rejected with a warning that lists the allowed types;
         * otherwise the actual flags are reset and the file name is stored. Passing null for both
         * clears the value and every actual flag.
         */
        public boolean setUserValue(File binaryFile, BaseDataTypes.BinaryMimeType.MimeType actualMimeType) {
            boolean success = false;

            if ((binaryFile != null) && (actualMimeType == null)) {
                log.error("the MIME type must be set for non-null file argument");
            } else if ((actualMimeType != null) && (getMatchingBinaryMimeType(actualMimeType) == null)) {
                String errorMsg = "unknown MIME type '" + actualMimeType + "'";

                if (actualMimeType != null) {
                    errorMsg += ", matching=" + getMatchingBinaryMimeType(actualMimeType);
                    errorMsg += " possible mimetypes {";
                    for (BaseDataTypes.BinaryMimeType mimeType : dataOptions.mimeTypes) {
                        errorMsg += mimeType.type + ", ";
                    }
                    errorMsg += "}";
                }
                log.warn(errorMsg);
            } else {
                // set the "actual" mime type
                for (BaseDataTypes.BinaryMimeType mimeType : dataOptions.mimeTypes) {
                    // Exactly one option is flagged when a type is given, and every flag is
                    // cleared when the type is null.
                    mimeType.actual = actualMimeType != null ?
                            mimeType.type.equals(actualMimeType)
                            : false;
                }

                String filename = binaryFile != null ?
                        binaryFile.getName() : null;

                success = setUserValueString(filename);
            }

            return success;
        }

        /**
         * Linear search over the allowed options; if the same type appears twice, the last match
         * is returned because the loop does not stop at the first.
         */
        private BaseDataTypes.BinaryMimeType getMatchingBinaryMimeType(BaseDataTypes.BinaryMimeType.MimeType mimeType) {
            BaseDataTypes.BinaryMimeType matchingMimeData = null;
            for (BaseDataTypes.BinaryMimeType mimeData : dataOptions.mimeTypes) {
                if (mimeData.type.equals(mimeType)) {
                    matchingMimeData = mimeData;
                }
            }
            return matchingMimeData;
        }

        /**
         * Uses the last option flagged as actual. If none is flagged but a file name is stored, it
         * falls back to the IMAGE_JPEG option, then to the first option, and warns when the value
         * was changed after the cut-off date. Returns null when nothing matches or the option list
         * is empty.
         */
        public BaseDataTypes.BinaryMimeType getActualMimeType() {
            List<BaseDataTypes.BinaryMimeType> allMimeTypes = dataOptions.mimeTypes;
            BaseDataTypes.BinaryMimeType actualMimeData = null;
            if (allMimeTypes != null) {
                for (BaseDataTypes.BinaryMimeType mimeData : dataOptions.mimeTypes) {
                    if (mimeData.actual) {
                        actualMimeData = mimeData;
                    }
                }
            }

            if ((actualMimeData == null) && ! "".equals(super.getUserValueString())) {
                BaseDataTypes.BinaryMimeType.MimeType defaultMimeType = BaseDataTypes.BinaryMimeType.MimeType.IMAGE_JPEG;
                actualMimeData = getMatchingBinaryMimeType(defaultMimeType);
                if (actualMimeData == null) {
                    if (dataOptions.mimeTypes.size() > 0) {
                        actualMimeData = dataOptions.mimeTypes.get(0);
                    }
                    log.error("no mime type option with type=" + defaultMimeType + ", used first in list: "
                                + actualMimeData);
                }

                Date lastModification = super.getLastUserValueModification();
                if ((lastModification != null) && (REAL_BINARY_MIMETYPE_INTRODUCTION_DATE.before(lastModification))) {
                    log.warn("data modified after " + DateTimeGlobalUtil.format(lastModification)
                            + " without MIME type being set");
                }
            }

            return actualMimeData;
        }

        /**
         * Returns a new list, so callers can change it without touching dataOptions.
         */
        public List<BaseDataTypes.BinaryMimeType> getMimeTypes() {
            List<BaseDataTypes.BinaryMimeType> mimeTypes = new ArrayList<>();
            if (dataOptions.mimeTypes != null) {
                mimeTypes.addAll(dataOptions.mimeTypes);
            }
            return mimeTypes;
        }

        /**
         * Keeps the input order; the list must not be null.
         */
        public static List<BaseDataTypes.BinaryMimeType.MimeType> extractEnums(List<BaseDataTypes.BinaryMimeType> mimeDataList) {
            List<BaseDataTypes.BinaryMimeType.MimeType> types = new ArrayList<>();
            for (BaseDataTypes.BinaryMimeType mimeData : mimeDataList) {
                types.add(mimeData.type);
            }
            return types;
        }

        public BinaryType() {
        }



    }

    /**
     * Base of every field: XML attributes for identity and type, optional meta, display, data and
     * user-value elements, and a runtime parent link used to pass modification times upward.
     */
    @Order(attributes = {"uniqueName", "name", "type"}, elements = {"meta", "displayOptions", "dataOptions", "userValue"})
    public static abstract class Field {

        @Attribute(name = "uniqueName", required = false)
        private BaseDataTypes.UuidType uniqueName;

        private String overrideUniqueName;

        @Attribute(name = "name", required = false)
        private String fieldName;

        @Attribute(name = "type", required = false)
        private BaseDataTypes.FieldDataType dataType;

        // Not bound to XML; it stays null unless setParentField is called, and then
        // updateModificationDate stops at this field.
        private Field parentField = null;

        public void setParentField(Field parentField) {
            this.parentField = parentField;
        }

        public Field getParentField() {

            return parentField;
        }

        // Equality rests only on the parsed uniqueName attribute; overrideUniqueName, values and
        // type are ignored.
        @Override
        public boolean equals(Object o) {
            return (o != null) && (o instanceof Field)
                            && ((Field)o).uniqueName.equals(this.uniqueName);
        }

        public void setOverrideUniqueName(String overrideUniqueName) {
            this.overrideUniqueName = overrideUniqueName;
        }

        // An override set at runtime takes precedence over the parsed attribute. Without an
        // override, the uniqueName attribute must be present.
        public String getUniqueName() {
            return overrideUniqueName == null ?
                    uniqueName.toString()
                    : overrideUniqueName;
        }

        private final FieldTypes fieldType;

        // Finds the FieldTypes entry whose class equals this exact runtime class, first match
        // winning. So EmailField always gets TO_EMAIL_FIELD_TYPE, never REPLYTO_EMAIL_FIELD_TYPE,
        // and an unlisted subclass gets UNKNOWN.
        public Field() {
            FieldTypes fieldTypes = FieldTypes.UNKNOWN;
            Class<? extends Field> thisClass = this.getClass();
            for (FieldTypes type : FieldTypes.values()) {
                if (type.getJavaClass().equals(thisClass)) {
                    fieldTypes = type;
                    break;
                }
            }
            fieldType = fieldTypes;
        }

        public FieldTypes getType() {
            return fieldType;
        }

        @Element(name = "meta", required = false)
        private Meta.FieldMeta meta;

        @Element(name = "displayOptions", required = false)
        protected Options.DisplayOptions displayOptions;

        @Element(name = "dataOptions", required = false)
        protected Options.DataOptions dataOptions;

        @Element(name = "userValue", required = false)
        private BaseDataTypes.UserValue userValue;

        // Runtime fallback for isDataRequired, used only when dataOptions gives no required value.
        private Boolean requiredOverride = null;

        public void setRequiredOverride(Boolean required) {
            requiredOverride = required;
        }

        public String createInstanceId() {
            String instanceUuid = UUID.randomUUID().toString();
            return setInstanceId(instanceUuid);
        }

        // Creates a random UUID when none exists yet, so the first call on a fresh field fixes the
        // id for every later call.
        public String getInstanceId() {
            if ((meta == null) || (meta.instanceId == null)) {
                createInstanceId();
            }

            return meta.instanceId.uuidString;
        }

        // Creates the meta element on demand; by the time getInstanceId is called here the id is
        // set, so it does not call createInstanceId again.
        private String setInstanceId(String instanceUuidString) {
            if (meta == null) {
                meta = new Meta.FieldMeta();
            }

            meta.instanceId = new BaseDataTypes.UuidType(instanceUuidString);
            return getInstanceId();
        }

        public String getLabel() {
            return displayOptions != null ?
                    displayOptions.getLabel()
                    : "";
        }




        // Missing element and missing value both read as "", never null, for subclasses that do
        // not override it.
        protected String getUserValueString() {
            return userValue != null && userValue.value != null ?
                    userValue.value : "";
        }

        public String getFormattedUserValue() {
            return getUserValueString();
        }

        // Replaces the whole UserValue element and stamps the current time up the parent chain; it
        // always returns true.
        public boolean setUserValueString(String value) {
            userValue = new BaseDataTypes.UserValue(value);
            updateModificationDate(Calendar.getInstance().getTime());
            return true;
        }

        // Writes the timestamp into this field's meta, creating meta if needed, and repeats the
        // call on each parent in turn.
        protected void updateModificationDate(Date modifiedDate) {
            if (meta == null) {
                meta = new Meta.FieldMeta();
            }
            meta.modified = new BaseDataTypes.DateTimeGlobalType(modifiedDate);
            if (parentField != null) {
                parentField.updateModificationDate(modifiedDate);
            }
        }

        public Date getLastUserValueModification() {
            return (meta != null && meta.modified != null) ?
                    meta.modified.getDate() : null;
        }

        // An explicit required value in dataOptions wins, even when it is false. Example:
        // required=false with an override of true gives false. Without dataOptions.required, the
        // override decides and null counts as false.
        public boolean isDataRequired() {
            return ((dataOptions != null) && (dataOptions.required != null)) ?
                    dataOptions.required
                    : ((requiredOverride != null) && requiredOverride.booleanValue());
        }

        // A required field counts as filled when its stored string is non-empty; a field that is
        // not required always passes.
        public boolean allFillRequirementsMet() {
            boolean allFillRequirementsMet = !isDataRequired()
                            || (getUserValueString().isEmpty() == false);
            return allFillRequirementsMet;
        }


        /* data options handling */


        public boolean isListLabel() {
            return displayOptions != null ?
                    displayOptions.isListLabel()
                    : false;
        }

        // True when there are no predefined values, or when the predefined list permits free user
        // input.
        public boolean userValuesAllowed() {
            boolean predefinedValuesExist = hasPredefinedValues();
            return (predefinedValuesExist) && (dataOptions.predefinedValueList.userValueAllowed)
                    || !predefinedValuesExist;
        }

        public List<String> getPredefinedValues() {
            List<String> predefinedValues = new ArrayList<>();
            if (hasPredefinedValues()) {
                for (BaseDataTypes.PredefinedValue predefinedValue : dataOptions.predefinedValueList.values) {
                    predefinedValues.add(predefinedValue.value);
                }
            }
            return predefinedValues;
        }

        public boolean hasPredefinedValues() {
            return (dataOptions != null)
                    && (dataOptions.predefinedValueList != null)
                    && (dataOptions.predefinedValueList.values != null)
                    && (dataOptions.predefinedValueList.values.size() > 0);
        }

        public BaseDataTypes.FieldDataType getDataType() {
            return dataType;
        }

        // Returns the live source list, or null when there are none; the variadic overload below
        // returns a new, possibly empty list instead.
        public List<BaseDataTypes.DataSource> getInputDataSources() {
            return (dataOptions != null) && (dataOptions.sources != null) ?
                    dataOptions.sources
                    : null;
        }

        public List<BaseDataTypes.DataSource> getInputDataSources(BaseDataTypes.InputDataSource... desiredSourceTypes) {
            List<BaseDataTypes.DataSource> dataSourceList = new ArrayList<>();
            if ((dataOptions != null) && (dataOptions.sources != null)) {
                // EnumSet.copyOf fails on an empty collection, so an empty or null filter is
                // handled by returning every source.
                if ((desiredSourceTypes != null) && (desiredSourceTypes.length != 0)) {
                    EnumSet<BaseDataTypes.InputDataSource> searchSourceTypes
                            = EnumSet.copyOf(Arrays.asList(desiredSourceTypes));

                    for (BaseDataTypes.DataSource dataSource : dataOptions.sources) {
                        if (searchSourceTypes.contains(dataSource.getType())) {
                            dataSourceList.add(dataSource);
                        }
                    }
                } else {
                    dataSourceList.addAll(dataOptions.sources);
                }
            }
            return dataSourceList;
        }

    }

    /**
     * Links each XML type name to its Java class; Field's constructor searches it in declaration
     * order. UNKNOWN uses Object.class, which no Field subclass equals.
     */
    public enum FieldTypes {
        UNKNOWN("unknown", Object.class),
        REPETITION_ELEMENT_TYPE(RepetitionElementType.XML_REPETITION_ELEMENT_NAME, RepetitionElementType.class),
        TEXT_TYPE(TextType.XML_TEXT_ELEMENT_NAME, TextType.class),
        NUMBER_TYPE(NumberType.XML_NUMBER_ELEMENT_NAME, NumberType.class),
        LOCATION_TYPE(LocationType.XML_LOCATION_ELEMENT_NAME, LocationType.class),
        TIMEPOINT_TYPE(TimePointType.XML_TIMEPOINT_ELEMENT_NAME, TimePointType.class),
        SUBFORM_TYPE(SubformType.XML_SUBFORM_ELEMENT_NAME, SubformType.class),
        BINARY_TYPE(BinaryType.XML_BINARY_ELEMENT_NAME, BinaryType.class),
        TO_EMAIL_FIELD_TYPE(EmailField.XML_SEND_EMAIL_RECEIVER_ADDRESS_NAME, EmailField.class),        // to
        REPLYTO_EMAIL_FIELD_TYPE(EmailField.XML_SEND_EMAIL_REPLYTO_ADDRESS_NAME, EmailField.class);   // reply-to

        private final String xmlTypeName;
        private final Class javaClass;

        FieldTypes(String xmlTypeName, Class javaClass) {
            this.xmlTypeName = xmlTypeName;
            this.javaClass = javaClass;
        }

        public String getXmlTypeName() {
            return xmlTypeName;
        }

        public Class getJavaClass() {
            return javaClass;
        }

        /**
         * Prints the XML type name, so string concatenation and logging show it in place of the
         * constant name.
         */
        @Override
        public String toString() {
            return getXmlTypeName();
        }
    }

}
