/*
 * Defines the value types that Simple XML form elements map to. Most types pair a raw XML string
 * with a parsed Java value. The Transform implementations convert text to values by trimming the
 * input and building a new instance, and convert values back by writing the stored string. Enums
 * are matched through their xmlString field. Lookups differ on unknown input: some return null,
 * MimeType.fromString returns UNDEFINED, and FieldDataType throws.
 */
package com.beltavio.form;

import at.ixdavan.bauinf.utils.DateTimeGlobalUtil;
import at.ixdavan.bauinf.utils.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.convert.Convert;
import org.simpleframework.xml.transform.Transform;

public class BaseDataTypes {
	private static final Logger log = Logger.getLogger(BaseDataTypes.class);
	private static final String TAG = BaseDataTypes.class.getSimpleName();
	
	/**
	 * Written and read as the text of a contentType element.
	 */
	@Root(name = "contentType")
	public static enum ContentType implements Transform<ContentType> {
		FORM_CONTENT("formContent"),
		UNDEFINED("undefined")
		;
		
		@Text(required = true)
		public final String xmlString;

		private ContentType(final String xmlString) {
			this.xmlString = xmlString;
		}

		@Override
		public ContentType read(final String value) throws Exception {
			for (final ContentType type : ContentType.values())
				if (type.xmlString.equals(value.trim()))
					return type;
			return null;
		}

		@Override
		public String write(final ContentType value) throws Exception {
			return value.xmlString;
		}
		
		@Override
		public String toString() {
		    return this.xmlString;
		}
	}

	/**
	 * Field values are filled by FormBuilder.MixedContentDataSourceConverter, not by field
	 * annotations.
	 */
	@Root(name = "source", strict = false)
	@Convert(FormBuilder.MixedContentDataSourceConverter.class)
	public static class DataSource {

		public static final String KEY_ELEMENT_NAME = "key";
		public static final String TYPE_ATTRIBUTE_NAME = "type";

		/**
		 * Saves the PCDATA of the source element, i.e. the type, as a String.
		 */
		public String xmlString;

		/**
		 * The type attribute.
		 */
		public String type;

		/**
		 * The key of the source element.
		 */
		public String key;

		public InputDataSource getType() {
			// A constant is returned only if both the element text and the type attribute match
			// that constant.
			return InputDataSource.getMatchingType(this.xmlString, this.type);
		}

		public String getKey() {
			return this.key;
		}
	}

	/**
	 * Each constant sets exactly one of the two fields, the element text or the type attribute,
	 * and leaves the other null.
	 */
	public static enum InputDataSource {
		CAMERA("camera", null),
		GALLERY("gallery", null),
		GLOBAL_USER_DATA_SOURCE(null, "globalUserData"),
		STORAGE("storage", null),
		UNDEFINED("undefined", null);

		public String xmlString;
		public String typeAttribute;

		private InputDataSource(final String nodePCDATA, final String typeAttribute) {
			if (nodePCDATA != null)
				this.xmlString = nodePCDATA;
			if (typeAttribute != null)
				this.typeAttribute = typeAttribute;
		}

		/**
		 * Checks if the methods parameters equal the members of the enum.
		 * 
		 * @param nodeString
		 *            - the PCDATA of the node
		 * @param typeAttribute
		 *            - the 'type' attribute of the node
		 * @return true, if both terms equal; false, else
		 */
		public boolean isMatching(final String nodeString, final String typeAttribute) {
			// The nested conditional is a logical AND: both fields must compare equal under
			// StringUtil.areStringsEqual with the flags shown.
			return StringUtil.areStringsEqual(this.xmlString, nodeString, true, true) ? (StringUtil.areStringsEqual(this.typeAttribute, typeAttribute, true, true) ? true : false)
					: false;
		}

		public static InputDataSource getMatchingType(final String nodePCDATA, final String typeAttribute) {
			// Returns the first matching constant in declaration order, or null if none match.
			for (InputDataSource type : InputDataSource.values())
				if (type.isMatching(nodePCDATA, typeAttribute))
					return type;
			return null;
		}

		/**
		 * Sources with no matching type are skipped. For sources typed camera and storage,
		 * checking CAMERA gives true, while checking CAMERA and GALLERY gives false. An empty or
		 * null check list throws.
		 */
		public static boolean containsAll(final List<DataSource> elements, final InputDataSource... checkElements) {
			if ((checkElements == null) || (checkElements.length == 0))
				throw new IllegalArgumentException("checkElements must contain at least one item");

			// copy types of elements into new list for comparison
			final List<InputDataSource> types = new ArrayList<>();
			for (final DataSource element : elements) {
				InputDataSource type = element.getType();
				if (type != null)
					types.add(type);
			}

			// return call of Collection.containsAll(Collection<?>)
			return types.containsAll(Arrays.asList(checkElements));
		}
	}
	
	/**
	 * The lang attribute is ordered first and is optional, as is the text.
	 */
	@Order(attributes="lang")
	public static class LocalizedValue {
		@Attribute(name="lang", required=false)
		public LanguageCodeType languageCode;
		
		@Text(required=false)
		public String text;
	}
	
	
	@Root(name="userValue")
	public static class UserValue {
		/**
		 * Starts as an empty string when the no-argument constructor is used.
		 */
		@Text(required=false)
		public String value = "";
		
		private UserValue() {}
		
		public UserValue(String value) {
			this.value = value;
		}
	}
	
	public static class LanguageCodeType implements Transform<LanguageCodeType> {

		public final String languageCode;
		private Locale locale;

		public LanguageCodeType(final String languageCode) {
			this.languageCode = languageCode;
			if(languageCode != null){
				// 'de-AT' gives Locale("de", "AT"), 'de' gives Locale("de"), and any parts after
				// the second are ignored. A null code leaves locale null.
				final String[] split = languageCode.split("-");
				if(split.length > 1){
					this.locale = new Locale(split[0], split[1]);
				} else {
					this.locale = new Locale(languageCode);
				}
			}
		}

		
		@Override
		public LanguageCodeType read(String value) throws Exception {
			return new LanguageCodeType(value.trim());
		}

		@Override
		public String write(LanguageCodeType value) throws Exception {
			return value.languageCode;
		}
	}

	
	/**
	 * Wraps the schema version string unchanged; read only trims the input.
	 */
	public static class FormSchemaVersionType implements Transform<FormSchemaVersionType> {

		public final String schemaVersion;

		protected FormSchemaVersionType(final String schemaVersion) {
			this.schemaVersion = schemaVersion;
		}

		@Override
		public FormSchemaVersionType read(String value) throws Exception {
			return new FormSchemaVersionType(value.trim());
		}

		@Override
		public String write(FormSchemaVersionType value) throws Exception {
			return value.schemaVersion;
		}

		/**
		 * Returns a separate instance holding the same version string.
		 */
		public FormSchemaVersionType createInstance() {
			return new FormSchemaVersionType(this.schemaVersion);
		}
	}


	@Root(name = "predefinedValueList")
	public static class PredefinedValueList {

		/**
		 * The value elements appear inline, directly inside predefinedValueList, and at least the
		 * list must be present.
		 */
		@ElementList(inline = true, required = true)
		public List<PredefinedValue> values;

		/**
		 * Defaults to false when the attribute is absent.
		 */
		@Attribute(name = "userValueAllowed", required = false)
		public boolean userValueAllowed;
	}


	@Root(name = "value")
	public static class PredefinedValue {

		@Text(required = true)
		public String value;
	}
	
	
	/**
	 * Keeps the string form and the Date form together. Each constructor derives one form from the
	 * other.
	 */
	public static class DateTimeGlobalType {
		public final String dateTimeGlobalString;
		
		private final Date dateTimeGlobal;
		
		public DateTimeGlobalType(final Date date) {
			this.dateTimeGlobal = date;
			
			if(dateTimeGlobal != null){
				this.dateTimeGlobalString = DateTimeGlobalUtil.format(dateTimeGlobal);
			} else {
				// The RuntimeException is passed only so that the warning logs a stack trace;
				// nothing is thrown.
				log.warn("Date instance is null", new RuntimeException());
				this.dateTimeGlobalString = null;
			}
		}
		
		public DateTimeGlobalType(final String dateString) {
			this.dateTimeGlobalString = dateString;
			
			if(dateString != null){
				dateTimeGlobal = DateTimeGlobalUtil.parse(dateString);
				
				// The raw string is kept even if parsing gives no Date, so write still returns the
				// original text.
				if(dateTimeGlobal == null) {
					log.error("unparsable dateString: '" + dateString + "'");
				}
				
			} else {
				log.warn("dateString is null", new RuntimeException());
				dateTimeGlobal = null;
			}
		}
		
		public String getDateString() {
			return this.dateTimeGlobalString;
		}

		public Date getDate() {
			return this.dateTimeGlobal;
		}
		
		/**
		 * Nested here because DateTimeGlobalType does not itself implement Transform; the input is
		 * trimmed before parsing.
		 */
		public static class Transform implements org.simpleframework.xml.transform.Transform<DateTimeGlobalType> {

			@Override
			public DateTimeGlobalType read(String value) throws Exception {
				return new DateTimeGlobalType(value.trim());
			}

			@Override
			public String write(DateTimeGlobalType value) throws Exception {
				return value.dateTimeGlobalString;
			}
			
		}
	}
	
	
	public static class DateTimeLocalType implements Transform<DateTimeLocalType> {
		/**
		 * The pattern has no zone field, so SimpleDateFormat parses in the JVM's default time
		 * zone.
		 */
		public static final String LOCAL_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss";
		
		public final SimpleDateFormat LOCAL_DATE_FORMAT = new SimpleDateFormat(LOCAL_DATE_FORMAT_STRING);
		
		public final String dateTimeLocalString;
		
		private Date dateTimeLocal;
		
		public DateTimeLocalType(final String dateString) {
			this.dateTimeLocalString = dateString;
			
			if(dateString != null){
				// If parsing fails, the stack trace is printed, the Date stays null, and the
				// string is kept.
				try {
					dateTimeLocal = LOCAL_DATE_FORMAT.parse(dateString);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
			}
		}

		@Override
		public DateTimeLocalType read(String value) throws Exception {
			return new DateTimeLocalType(value.trim());
		}

		@Override
		public String write(DateTimeLocalType value) throws Exception {
			return value.dateTimeLocalString;
		}
		
	}
	
	
	public static class UuidType implements Transform<UuidType> {
		public final String uuidString;
		
		private UUID uuid;
		
		public UuidType(final UUID uuid) {
			this.uuid = uuid;
			if(uuid != null)
				this.uuidString = this.uuid.toString();
			else this.uuidString = null;
		}
		
		/**
		 * The input is trimmed before it is stored. An invalid UUID prints a stack trace and
		 * leaves uuid null, while uuidString keeps the trimmed text.
		 */
		public UuidType(final String uuidString){
			if(uuidString != null){
				this.uuidString = uuidString.trim();
				try {
					this.uuid = UUID.fromString(this.uuidString);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else {
				this.uuidString = null;
			}
			
		}

		@Override
		public UuidType read(String value) throws Exception {
			return new UuidType(value.trim());
		}

		@Override
		public String write(UuidType value) throws Exception {
			return value.uuidString;
		}
		
		@Override
		public String toString() {
		    return this.uuidString;
		}
	}
	
	
	@Root(name = "type")
	public static class BinaryMimeType {

		@Text(required = true)
		public MimeType type;

		/**
		 * Flag indicating whether the given mime type is the {@code actual} type of the data.
		 */
		@Attribute(name = "actual", required = false)
		public boolean actual = false;

		public enum MimeType {
			IMAGE_JPEG("image/jpeg"),
			IMAGE_PNG("image/png"),
			APPLICATION_PDF("application/pdf"),
			UNDEFINED("undefined");

			public final String xmlString;

			private MimeType(final String xmlString) {
				this.xmlString = xmlString;
			}

			public boolean isImageType() {
				return (this == IMAGE_JPEG) || (this == IMAGE_PNG);
			}

			/**
			 * UNDEFINED, and any constant without its own case, gets the extension "tmp".
			 */
			public String getFileExtension() {
				switch (this) {
				case IMAGE_JPEG:
					return at.ixdavan.bauinf.db.poi.MimeType.TYPE.imageJPEG.getExtension();
				case IMAGE_PNG:
					return at.ixdavan.bauinf.db.poi.MimeType.TYPE.imagePNG.getExtension();
				case APPLICATION_PDF:
					return at.ixdavan.bauinf.db.poi.MimeType.TYPE.applicationPDF.getExtension();
				default:
					return "tmp";
				}
			}

			/**
			 * Case-insensitive. A null or unknown string gives UNDEFINED, because
			 * equalsIgnoreCase(null) is false.
			 */
			public static MimeType fromString(final String xmlString) {
				MimeType type = MimeType.UNDEFINED;
				for (MimeType t : MimeType.values())
					if (t.xmlString.equalsIgnoreCase(xmlString))
						type = t;
				return type;
			}
			
			public static class Transform implements org.simpleframework.xml.transform.Transform<MimeType> {

				@Override
				public MimeType read(String value) throws Exception {
					for (final MimeType type : MimeType.values())
						if (type.xmlString.equals(value.trim()))
							return type;
					return null;
				}

				@Override
				public String write(MimeType value) throws Exception {
					return value.xmlString;
				}
			}
		}
		
		@Override
		public String toString() {
			return this.type + " actual=" + this.actual;
		}
	}
	
	
	public static enum FieldDataType implements Transform<FieldDataType> {
		PLAIN("plain"),
		EMAIL("email"),
		PHONE("phone"),
		DATE("date"),
		PICTURE("picture"),
		INTEGER("integer"),
		DECIMAL("decimal"),
		FREE_TEXT("freeText"),
		PDF("pdf"),
		MIXED("mixed"),
		UNDEFINED("undefined")
		;
		
		@Text(required = true)
		public final String xmlString;

		private FieldDataType(final String xmlString) {
			this.xmlString = xmlString;
		}

		@Override
		public FieldDataType read(String value) throws Exception {
			FieldDataType type = null;
			for (final FieldDataType t : FieldDataType.values())
				if (t.xmlString.equals(value.trim())){
					type = t;
					break;
				}
			if (type == null)
				throw new IllegalArgumentException("unkown type '" + value + "'");
			return type;
		}

		@Override
		public String write(FieldDataType value) throws Exception {
			return value.xmlString;
		}
	}
}
