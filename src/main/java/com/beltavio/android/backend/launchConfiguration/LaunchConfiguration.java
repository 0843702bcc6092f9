/*
 * Picks the launcher configuration XML file the app uses, and maps that XML onto classes annotated
 * for the Simple XML framework. getCurrentPredefinedSubAppConfigurationXmlFile compares the
 * lastModified attribute of a stored copy in private app storage with the copy bundled as a raw
 * resource, and rewrites the stored copy from the resource when the resource is newer or the
 * stored dates cannot be compared. If the winning configuration names a currentVersionUrl, it then
 * downloads that file on a pool thread and blocks until the download callback or an error path
 * sets the shared downloadFinished flag under DOWNLOAD_LOCK. A downloaded file with a later date
 * replaces the stored copy. The nested types model a launcher screen made of screen entries, each
 * holding localized item variants and icons, and the Transform implementations, chosen by
 * LaunchConfigTypeMatcher, turn attribute strings into typed values and back.
 */
package com.beltavio.android.backend.launchConfiguration;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Xml;

import at.ixdavan.bauinf.comm.FileTransferListener;
import at.ixdavan.bauinf.utils.DateTimeGlobalUtil;

import com.beltavio.android.backend.R;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.sync.AndroidHttpGetter;
import com.beltavio.android.backend.utils.AndroidTaskProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;
import org.xmlpull.v1.XmlPullParser;

public class LaunchConfiguration {
	private static final String TAG = "LaunchConfiguration";
	private static final String CURRENT_PREDEFINED_SUBAPP_CONFIGURATION_FILE_NAME = "currentPredefinedSubAppConfiguration.xml";
	/**
	 * Guarded by DOWNLOAD_LOCK: set false before a download task starts, set true by the download
	 * callback or by releaseDownloadWait, and polled in a loop by the waiting thread so that a
	 * wakeup without the flag set keeps it waiting.
	 */
	private static boolean downloadFinished;
	private static final Object DOWNLOAD_LOCK = new Object();

	/**
	 * Returns the stored configuration file, first bringing it up to date from the bundled
	 * resource and, when a version URL is present, from the download. The call can block until the
	 * download settles. Being static synchronized, concurrent callers run one at a time, so one
	 * caller cannot reset downloadFinished while another is still waiting on it.
	 */
	public synchronized static File getCurrentPredefinedSubAppConfigurationXmlFile() {
		// Only the root element's attributes are read here, so this meta object carries
		// lastModified, currentVersionUrl and schemaVersion but no screen entries.
		LauncherScreen defaultPredefinedSubAppConfigurationMeta = parseLaunchConfigurationMeta(AndroidTaskProvider.getResourceStream(R.raw.default_predefined_subapp_configuration));
		String localAppDataDirPath = AndroidTaskProvider.getPrivateAppDataDir().getAbsolutePath();
		final File currentPredefinedSubAppConfigurationFile = new File(localAppDataDirPath, CURRENT_PREDEFINED_SUBAPP_CONFIGURATION_FILE_NAME);
		LauncherScreen currentPredefinedSubAppConfigurationMeta;
		boolean useDefaultPredefinedSubAppConfiguration = true;

		if(currentPredefinedSubAppConfigurationFile.exists()) {
			Log.d(TAG, "Current predefined SubApp configuration exists. Extracting date...");
			currentPredefinedSubAppConfigurationMeta = null;
			try {
				// A missing lastModified attribute leaves lastModifiedString null, so reading its
				// date throws; the catch below swallows that, the flag stays true, and the bundled
				// configuration wins.
				currentPredefinedSubAppConfigurationMeta = parseLaunchConfigurationMeta(new FileInputStream(currentPredefinedSubAppConfigurationFile));
				Date currentDate = currentPredefinedSubAppConfigurationMeta.lastModifiedString.dateTimeGlobal;
				Date defaultDate = defaultPredefinedSubAppConfigurationMeta.lastModifiedString.dateTimeGlobal;
				// Date.before is strict: a stored copy dated earlier than the resource selects the
				// default, while equal dates keep the stored copy. If either date could not be
				// parsed, the flag stays true and the default is used.
				if(currentDate != null && defaultDate != null) useDefaultPredefinedSubAppConfiguration = currentDate.before(defaultDate);
				Log.d(TAG, "Current predefined subapp configuration is" + (useDefaultPredefinedSubAppConfiguration ? "" : " not") + " older than default configuration:" +
					" current=" + currentPredefinedSubAppConfigurationMeta.lastModifiedString.dateTimeGlobalString +
					" default=" + defaultPredefinedSubAppConfigurationMeta.lastModifiedString.dateTimeGlobalString);
			}
			catch(Exception e) { e.printStackTrace(); }
			if(useDefaultPredefinedSubAppConfiguration) currentPredefinedSubAppConfigurationFile.delete(); // delete old configuration file because we have a newer configuration in resources
		}
		else {
			// With no stored copy the flag is still true, so the block below writes the bundled
			// resource to the stored file.
			currentPredefinedSubAppConfigurationMeta = defaultPredefinedSubAppConfigurationMeta;
			Log.d(TAG, "Current predefined subapp configuration does not exist yet.");
		}

		Log.d(TAG, "Using" + (useDefaultPredefinedSubAppConfiguration ? " default" : " current") + " subapp configuration.");
		if(useDefaultPredefinedSubAppConfiguration) {
			// Opens a fresh resource stream, because the stream read at the top of the method has
			// already been consumed and closed by the parser.
			setNewSubAppConfiguration(currentPredefinedSubAppConfigurationFile, AndroidTaskProvider.getResourceStream(R.raw.default_predefined_subapp_configuration));
			currentPredefinedSubAppConfigurationMeta = defaultPredefinedSubAppConfigurationMeta;
		}

		// Taken from whichever configuration won above, so a bundled resource that replaced a
		// stale copy also decides where the newer version is looked up.
		final UrlType currentConfigVersionUrl = currentPredefinedSubAppConfigurationMeta.currentVersionUrl;
		final File theCurrentWebSubAppConfigurationFile = new File(localAppDataDirPath, "theWeb" + CURRENT_PREDEFINED_SUBAPP_CONFIGURATION_FILE_NAME);
		// Removing any earlier download first means the parse in the callback only ever sees bytes
		// written by this run.
		if(theCurrentWebSubAppConfigurationFile.exists()) theCurrentWebSubAppConfigurationFile.delete();
		if(currentConfigVersionUrl != null) {
			// The anonymous callback can only capture an effectively final local, hence this copy.
			final LauncherScreen currentPredefinedSubAppConfigurationMetaFinal = currentPredefinedSubAppConfigurationMeta;
			try {
				theCurrentWebSubAppConfigurationFile.createNewFile();
				// Reset before the task is queued so the wait loop below cannot see a true left
				// over from an earlier run.
				synchronized(DOWNLOAD_LOCK) {
					downloadFinished = false;
				}
				final AndroidHttpGetter httpDownloader = new AndroidHttpGetter();
				AndroidTaskProvider.executeWithPoolThread(new Runnable() {
					@Override
					public void run() {
						try {
						// The callback runs once the transfer ends; setProgress is left empty
						// because only completion matters here.
						if(!httpDownloader.downloadFile(currentConfigVersionUrl.url, theCurrentWebSubAppConfigurationFile, new FileTransferListener() {
							@Override
							public void finished(boolean wasSuccessful, int statusCode) {
								LauncherScreen downloadedPredefinedSubAppConfigurationMeta;
								if(wasSuccessful) {
									try {
										downloadedPredefinedSubAppConfigurationMeta = parseLaunchConfigurationMeta(new FileInputStream(theCurrentWebSubAppConfigurationFile));
										// Strict comparison again: the downloaded file replaces
										// the stored copy only when its lastModified is later, so
										// a download with the same date is ignored.
										if(currentPredefinedSubAppConfigurationMetaFinal.lastModifiedString.dateTimeGlobal.before(downloadedPredefinedSubAppConfigurationMeta.lastModifiedString.dateTimeGlobal)) {
											Log.d(TAG, "use downloaded launcher configuration, it is newer than the current configuration.");
											setNewSubAppConfiguration(currentPredefinedSubAppConfigurationFile, new FileInputStream(theCurrentWebSubAppConfigurationFile));
										}
										else Log.d(TAG, "use current launcher configuration, the downloaded one is not newer (" +
												currentPredefinedSubAppConfigurationMetaFinal.lastModifiedString.dateTimeGlobalString + " >= " +
												downloadedPredefinedSubAppConfigurationMeta.lastModifiedString.dateTimeGlobalString + ").");
									} catch(Exception e) { Log.e(TAG, "errror completing launcher config download", e); }
								}
								// Runs whether the download or its parse succeeded or failed, so
								// the waiting thread is always released once finished is called.
								synchronized(DOWNLOAD_LOCK) {
									downloadFinished = true;
									DOWNLOAD_LOCK.notifyAll();
								}
							}
							@Override
							public void setProgress(long readBytes, long totalSize, int fileIndex, int fileCount, int updatePercentage) { }
						})) {
							Log.e(TAG, "could not download file from '" + currentConfigVersionUrl.url + "' to " + theCurrentWebSubAppConfigurationFile.getAbsolutePath());
						}
						} catch(RuntimeException e) { Log.e(TAG, "error starting launcher config download", e); releaseDownloadWait(); }
					}
				});
			} catch (Exception e) { e.printStackTrace(); releaseDownloadWait(); }

			// Waits on the same monitor the callback notifies. An InterruptedException is only
			// logged and the loop continues, so an interrupt does not end the wait; the flag alone
			// does.
			synchronized(DOWNLOAD_LOCK) {
				while(!downloadFinished) {
					try {
						DOWNLOAD_LOCK.wait();
					} catch(InterruptedException e) {
						Log.d(TAG, "interrupted while waiting for download completion.", e);
					}
				}
				Log.d(TAG, "launcher configuration download finished: " + downloadFinished);
			}
		}
		// The same stored file path is returned in every case; by now it holds the bundled, the
		// previous or the newly downloaded configuration.
		return currentPredefinedSubAppConfigurationFile;
	}

	/**
	 * Sets the same completion signal as the download callback, for error paths where that
	 * callback will not run.
	 */
	private static void releaseDownloadWait() {
		synchronized(DOWNLOAD_LOCK) {
			downloadFinished = true;
			DOWNLOAD_LOCK.notifyAll();
		}
	}

	/**
	 * Replaces targetFile with the stream's bytes, creating parent directories as needed. Errors
	 * are logged and not thrown, so the caller carries on and the target may be left missing or
	 * incomplete.
	 */
	private static void setNewSubAppConfiguration(File targetFile, InputStream configurationXmlInputStream) {
		if(targetFile.exists()) targetFile.delete();
		try {
			targetFile.getParentFile().mkdirs();
			targetFile.createNewFile();
			BELTAVIOBackend.copyData(configurationXmlInputStream, 0L, targetFile);
		}
		catch(Exception e) { Log.e(TAG, "error saving new launcher configuration to file: " + targetFile, e); }
	}

	/**
	 * Scans with a pull parser only until the first start tag named launcherScreen, compared
	 * without regard to case, reads three attributes from it and stops. Attributes that are absent
	 * or empty leave their fields null, and a document with no such tag yields an object whose
	 * fields are all null. Any parser or I/O error is rethrown as a RuntimeException.
	 */
	private static LauncherScreen parseLaunchConfigurationMeta(InputStream launchConfigurationXmlInputStream) {
		LauncherScreen launcherScreenMeta = new LauncherScreen();
		XmlPullParser parser = Xml.newPullParser();
		InputStream xmlInputStream = launchConfigurationXmlInputStream;
		try {
			parser.setInput(xmlInputStream, "UTF-8");
			boolean foundDate = false;
			int eventType = parser.getEventType();
			// The foundDate check ends the scan right after the root tag is handled, so the rest
			// of the document is never parsed.
			while(eventType != XmlPullParser.END_DOCUMENT && !foundDate) {
				switch(eventType) {
				case XmlPullParser.START_TAG:
					String startTagName = parser.getName();
					if(startTagName.equalsIgnoreCase("launcherScreen")) {
						String dateTimeGlobalString = parser.getAttributeValue(null, "lastModified");
						Log.d(TAG, "Found Date lastModified=" + dateTimeGlobalString);
						if(dateTimeGlobalString != null && !dateTimeGlobalString.isEmpty()) launcherScreenMeta.lastModifiedString = new DateTimeGlobalType(dateTimeGlobalString);
						String currentVersionUrlString = parser.getAttributeValue(null, "currentVersionUrl");
						Log.d(TAG, "Found Url currentVersionUrl=" + currentVersionUrlString);
						if(currentVersionUrlString != null && !currentVersionUrlString.isEmpty()) launcherScreenMeta.currentVersionUrl = new UrlType(currentVersionUrlString);
						String schemaVersionString = parser.getAttributeValue(null, "schemaVersion");
						Log.d(TAG, "Found Schema-Version schemaVersion=" + schemaVersionString);
						if(schemaVersionString != null && !schemaVersionString.isEmpty()) launcherScreenMeta.schemaVersionString = new SchemaVersionType(schemaVersionString);
						foundDate = true;
					}
					break;
				}
				eventType = parser.next();
			}
			// The stream passed in is closed here, so callers must hand over a fresh stream each
			// time.
			xmlInputStream.close();
		}
		catch(Exception e) { throw new RuntimeException(e); }
		return launcherScreenMeta;
	}

	/**
	 * Simple XML output format whose prolog is the given XML declaration.
	 */
	public final static Format xmlFormat = new Format("<?xml version=\"1.0\" encoding= \"UTF-8\" ?>");

	/**
	 * Root of the full configuration tree when read by Simple XML. Note that lastModifiedString
	 * holds a DateTimeGlobalType, not a String.
	 */
	@Root(name = "launcherScreen")
	@Namespace(reference = "http://apps.launcher-config.example/player-configuration")
	public static class LauncherScreen {
		@Attribute(name = "lastModified", required = true)
		public DateTimeGlobalType lastModifiedString;

		@Attribute(name = "currentVersionUrl", required = false)
		public UrlType currentVersionUrl;

		@Attribute(name = "schemaVersion", required = true)
		public SchemaVersionType schemaVersionString;

		@ElementList(entry = "screenEntry", required = true, inline = true)
		public List<ScreenEntry> screenEntries;
	}

	/**
	 * Keeps the raw attribute text so write returns it unchanged, beside the Date parsed from it,
	 * which is null when the text cannot be parsed. before and after dereference that Date, so
	 * they require parsable text.
	 */
	public static class DateTimeGlobalType implements Transform<DateTimeGlobalType> {
		public final String dateTimeGlobalString;
		private Date dateTimeGlobal;

		public DateTimeGlobalType(String dateTimeGlobalString) {
			this.dateTimeGlobalString = dateTimeGlobalString;
			if(dateTimeGlobalString != null) {
				dateTimeGlobal = DateTimeGlobalUtil.parse(dateTimeGlobalString);
				if(dateTimeGlobal == null) Log.e(LaunchConfiguration.TAG, "unparsable dateString: '" + dateTimeGlobalString + "'");
			}
		}

		@Override
		public DateTimeGlobalType read(String value) throws Exception {
			return new DateTimeGlobalType(value.trim());
		}

		@Override
		public String write(DateTimeGlobalType value) throws Exception {
			return value.dateTimeGlobalString;
		}

		public boolean before(Date date) {
			return dateTimeGlobal.before(date);
		}

		public boolean after(Date date) {
			return dateTimeGlobal.after(date);
		}

		public Date getDate() {
			return dateTimeGlobal;
		}
	}

	/**
	 * The URL field stays null when the text is null or malformed; the malformed case only prints
	 * a stack trace. The downloader in this class is handed this URL field.
	 */
	public static class UrlType implements Transform<UrlType> {
		public String urlString;
		private URL url;

		public UrlType(String urlString) {
			this.urlString = urlString;
			if(urlString != null) {
				try {
					url = new URL(urlString);
				} catch(MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public UrlType read(String value) throws Exception {
			return new UrlType(value.trim());
		}

		@Override
		public String write(UrlType value) throws Exception {
			return value.urlString;
		}
	}

	/**
	 * Holds the schema version text as given; nothing here parses or compares it.
	 */
	private static class SchemaVersionType implements Transform<SchemaVersionType> {
		public final String schemaVersion;
		public SchemaVersionType(String schemaVersionString) {
			this.schemaVersion = schemaVersionString;
		}

		@Override
		public SchemaVersionType read(String value) throws Exception {
			return new SchemaVersionType(value.trim());
		}

		@Override
		public String write(SchemaVersionType value) throws Exception {
			return value.schemaVersion;
		}
	}

	/**
	 * Simple XML asks this matcher for a Transform per attribute class. Each branch returns a
	 * prototype whose read builds the real value; classes not listed get null, which leaves them
	 * to Simple's own handling.
	 */
	public final static Matcher configTypeMatcher = new LaunchConfigTypeMatcher();
	public static class LaunchConfigTypeMatcher implements Matcher {
		@Override
		public Transform<?> match(Class transformType) throws Exception {
			Transform<?> transform = null;
			if(transformType.equals(LaunchConfiguration.UuidType.class)) {
				transform = new LaunchConfiguration.UuidType(null);
			} else if(transformType.equals(LaunchConfiguration.SchemaVersionType.class)) {
				transform = new LaunchConfiguration.SchemaVersionType(null);
			} else if(transformType.equals(LaunchConfiguration.DateTimeGlobalType.class)) {
				transform = new LaunchConfiguration.DateTimeGlobalType(null);
			} else if(transformType.equals(LaunchConfiguration.DateTimeLocalType.class)) {
				transform = new LaunchConfiguration.DateTimeLocalType(null);
			} else if(transformType.equals(LaunchConfiguration.SecurityModeType.class)) {
				// For the enums any constant serves as prototype, since their read and write
				// ignore the instance they are called on.
				transform = LaunchConfiguration.SecurityModeType.NONE;
			} else if(transformType.equals(LaunchConfiguration.ScreenEntryType.class)) {
				transform = LaunchConfiguration.ScreenEntryType.APP_ACTION;
			} else if(transformType.equals(LaunchConfiguration.LabelType.class)) {
				transform = new LaunchConfiguration.LabelType(null);
			} else if(transformType.equals(LaunchConfiguration.LanguageCodeType.class)) {
				transform = new LaunchConfiguration.LanguageCodeType(null);
			} else if(transformType.equals(LaunchConfiguration.UrlType.class)) {
				transform = new LaunchConfiguration.UrlType(null);
			} else if(transformType.equals(LaunchConfiguration.AndroidActionClassType.class)) {
				// AndroidActionClassType has a private constructor that rejects null, so its
				// separate Transformation class is the prototype.
				transform = new LaunchConfiguration.AndroidActionClassType.Transformation();
			}
			return transform;
		}
	}

	/**
	 * A shared icon payload identified by id, which IconReferenceType.refId points to from inside
	 * an item.
	 */
	public static class SharedIconType extends IconDataType {
		@Attribute(name = "id", required = true)
		public Integer id;
	}

	/**
	 * The icon image as base64 text in the element body; ScreenEntry.getIcon trims it before
	 * decoding.
	 */
	public static class IconDataType {
		@Text(required = true)
		public String base64Data;
	}

	@Root(name = "iconReference")
	public static class IconReferenceType {
		@Attribute(name = "refId", required = true)
		public int refId;
	}

	@Root(name = "localUserDatabase")
	public static class LocalUserDatabaseType extends AbstractDatabaseType {}

	@Root(name = "importedDatabase")
	public static class ImportedDatabaseType extends AbstractDatabaseType {
		@Attribute(name = "url", required = true)
		public UrlType url;
	}

	public static class IntegratedDatabaseType extends AbstractDatabaseType {}

	@Root(name = "downloadableDatabase")
	public static class DownloadableDatabaseType extends AbstractDatabaseType {
		@Attribute(name = "url", required = true)
		public UrlType url;

		@Attribute(name = "fileSize", required = true)
		public int fileSize;

		@Attribute(name = "published", required = true)
		public DateTimeGlobalType published;
	}

	/**
	 * Adds the database id to a localized item; each database entry type extends this.
	 */
	private static class AbstractDatabaseType extends LocalizedItemType {
		@Attribute(name = "dbId", required = true)
		public UuidType dbId;
	}

	@Root(name = "iOS")
	public static class IOSActionType {
		@Attribute(name = "details", required = true)
		public String details;
	}

	/**
	 * Wraps an Android class name taken from the configuration. Names outside the allowed prefixes
	 * are logged and stored as null, so write emits null for them and toString shows a
	 * placeholder.
	 */
	public static class AndroidActionClassType {
		/**
		 * Only class names that begin with one of these prefixes are accepted. For example,
		 * "com.beltavio.android.lbs.activities.MapActivity" passes. The check is a plain startsWith,
		 * not a package boundary check.
		 */
		public static final String[] ALLOWED_APP_ACTION_PACKAGES = {"com.beltavio.android.lbs.activities"};

		public final String checkedClassName;

		/**
		 * Private, so instances come only through Transformation.read. The name must not be null,
		 * since startsWith is called on it.
		 */
		private AndroidActionClassType(String className) {
			boolean classNameAllowed = false;
			for(String allowedPackage : ALLOWED_APP_ACTION_PACKAGES) {
				if(className.startsWith(allowedPackage)) {
					classNameAllowed = true;
					break;
				}
			}
			if(!classNameAllowed) {
				Log.e(TAG, "invalid app action: " + className);
			}
			checkedClassName = classNameAllowed ? className : null;
		}

		@Override
		public String toString() {
			return checkedClassName == null ? "invalid-action-class" : checkedClassName;
		}

		public static class Transformation implements Transform<AndroidActionClassType> {
			@Override
			public AndroidActionClassType read(String value) throws Exception {
				return new AndroidActionClassType(value);
			}

			@Override
			public String write(AndroidActionClassType value) throws Exception {
				return value.checkedClassName;
			}
		}
	}

	/**
	 * Android side of an app action: the checked class name plus an optional action name.
	 */
	@Root(name = "android")
	public static class AndroidActionType {
		@Attribute(name = "className", required = true)
		public AndroidActionClassType className;

		@Attribute(name = "actionName", required = false)
		public String actionName;

		@Override
		public String toString() {
			return "className: " + className + ", actionName: " + actionName;
		}
	}

	@Root(name = "sharedParam")
	public static class KeyValuePairType {
		@Attribute(name = "key", required = true)
		public String key;
		@Text(required = true)
		public String value;

		/**
		 * Package-private no-argument constructor used by Simple XML when it builds each
		 * sharedParam element; every instance created is logged.
		 */
		KeyValuePairType() {
			Log.i(TAG, KeyValuePairType.class.getSimpleName() + " created");
		}
	}

	@Root(name = "appAction")
	public static class AppActionType extends LocalizedItemType {
		public final static String SHARED_PARAMETERS_HASHMAP_INTENT_EXTRA_KEY = "AppActionType.sharedParametersBundleKey";
		public final static String SHARED_PARAMETER_IMMEDIATE_QR_CODE_READER_START_KEY = "immediateQrCodeReaderStart";

		/**
		 * empty=false keeps Simple XML from writing an empty list element when there are no shared
		 * parameters.
		 */
		@ElementList(entry = "sharedParam", required = false, inline = true, empty = false)
		public List<KeyValuePairType> sharedParameters;

		@Element(name = "iOS", required = true)
		public IOSActionType iOS;
		@Element(name = "android", required = true)
		public AndroidActionType android;
	}

	@Root(name = "weblink")
	public static class WeblinkType extends LocalizedItemType {
		@Attribute(name = "url", required = true)
		public UrlType urlType;
	}

	public static class LocalizedItemType extends ItemType {
		@Attribute(name = "languageCode", required = true)
		public LanguageCodeType languageCode;
	}

	/**
	 * Common attributes of every entry variant. itemId is what ScreenEntry.defaultItemId refers
	 * to.
	 */
	public static class ItemType {
		@Attribute(name = "itemId", required = true)
		public int itemId;

		@Attribute(name = "label", required = true)
		public LabelType label;

		/**
		 * After reading, icon holds either an IconDataType with inline data or an
		 * IconReferenceType pointing at a shared icon; ScreenEntry.getIcon handles both.
		 */
		@ElementUnion({@Element(type = IconDataType.class, name = "icon", required = true), @Element(type = IconReferenceType.class, name = "iconReference", required = true)})
		public Object icon;
	}


	/**
	 * Plain wrapper around the label text; read trims it.
	 */
	public static class LabelType implements Transform<LabelType> {
		public String name;

		public LabelType(String name) {
			this.name = name;
		}

		@Override
		public LabelType read(String value) throws Exception {
			return new LabelType(value.trim());
		}

		@Override
		public String write(LabelType value) throws Exception {
			return value.name;
		}
	}

	/**
	 * Turns a code like "de-AT" into a Locale with language and country, and a code without a
	 * hyphen, such as "de", into a language-only Locale whose country is empty. Parts after a
	 * second hyphen are ignored. getLocalizedDataVariant compares against this Locale.
	 */
	private static class LanguageCodeType implements Transform<LanguageCodeType> {
		public final String languageCode;
		private Locale locale;

		public LanguageCodeType(String languageCode) {
			this.languageCode = languageCode;
			if(languageCode != null) {
				String[] split = languageCode.split("-");
				if(split.length > 1) {
					locale = new Locale(split[0], split[1]);
				}
				else {
					locale = new Locale(languageCode);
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
	 * One availability window; either bound may be absent, which leaves that side open.
	 */
	@Root(name = "availability")
	private static class AvailabilityType {
		@Attribute(name = "firstDate", required = false)
		public DateTimeLocalType firstDate;

		@Attribute(name = "lastDate", required = false)
		public DateTimeLocalType lastDate;
	}

	/**
	 * Screen entry kinds and their XML attribute strings. read compares the trimmed text exactly,
	 * case included, and returns null for any unknown value.
	 */
	public static enum ScreenEntryType implements Transform<ScreenEntryType> {
		WEBLINK("weblink"),
		INTEGRATED_DATABASE("integratedDatabase"),
		DOWNLOADABLE_DATABASE("downloadableDatabase"),
		IMPORTED_DATABASE("importedDatabase"),
		LOCAL_USER_DATABASE("localUserDatabase"),
		APP_ACTION("appAction");

		public final String xmlString;

		private ScreenEntryType(String xmlString) {
			this.xmlString = xmlString;
		}

		@Override
		public ScreenEntryType read(String value) throws Exception {
			for(ScreenEntryType type : ScreenEntryType.values()) {
				if(type.xmlString.equals(value.trim())) return type;
			}
			return null;
		}

		@Override
		public String write(ScreenEntryType value) throws Exception {
			return value.xmlString;
		}
	}

	/**
	 * Only one security mode exists; any other attribute text reads as null.
	 */
	public static enum SecurityModeType implements Transform<SecurityModeType> {
		NONE("none");

		public final String xmlString;

		private SecurityModeType(String xmlString) {
			this.xmlString = xmlString;
		}

		@Override
		public SecurityModeType read(String value) throws Exception {
			for(SecurityModeType type : SecurityModeType.values()) {
				if(type.xmlString.equals(value.trim())) return type;
			}
			return null;
		}

		@Override
		public String write(SecurityModeType value) throws Exception {
			return value.xmlString;
		}
	}

	/**
	 * Parses local timestamps without a zone, so SimpleDateFormat applies the device's default
	 * time zone. Text that fails to parse leaves the Date null and only prints a stack trace. The
	 * single format instance is shared by every value of this type.
	 */
	private static class DateTimeLocalType implements Transform<DateTimeLocalType> {
		public static final String LOCAL_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss";
		public static final SimpleDateFormat LOCAL_DATE_FORMAT = new SimpleDateFormat(LOCAL_DATE_FORMAT_STRING);

		public final String dateTimeLocalString;
		private Date dateTimeLocal;

		public DateTimeLocalType(String dateTimeLocalString) {
			this.dateTimeLocalString = dateTimeLocalString;
			if(dateTimeLocalString != null) {
				try {
					dateTimeLocal = LOCAL_DATE_FORMAT.parse(dateTimeLocalString);
				} catch(ParseException e) {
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

	/**
	 * uuid is null when the text is null or not a valid UUID; the failure is logged and not
	 * thrown, so reading continues.
	 */
	public static class UuidType implements Transform<UuidType> {
		public final String uuidString;
		public final UUID uuid;

		public UuidType(String uuidString) {
			this.uuidString = uuidString;
			UUID uuid = null;
			if(uuidString != null) {
				try {
					uuid = UUID.fromString(uuidString);
				}
				catch(Exception e) {
					Log.e(TAG, "failed not parse UUID string '" + uuidString + "'", e);
				}
			}
			this.uuid = uuid;
		}

		@Override
		public UuidType read(String value) throws Exception {
			return new UuidType(value.trim());
		}

		@Override
		public String write(UuidType value) throws Exception {
			return value.uuidString;
		}
	}

	/**
	 * One launcher entry: its kind, optional availability windows, one item variant per language
	 * and the icons those variants share.
	 */
	@Root(name = "screenEntry")
	public static class ScreenEntry {
		@Attribute(name = "type", required = true)
		public ScreenEntryType type;

		@Attribute(name = "securityMode", required = false)
		public SecurityModeType securityMode;

		@Attribute(name = "securityCredentials", required = false)
		public String securityCredentials;

		@Attribute(name = "defaultItemId", required = true)
		public int defaultItemId;

		@ElementList(entry = "availability", required = false, inline = true)
		public List<AvailabilityType> availabilitiesDates;

		@ElementListUnion({@ElementList(type = WeblinkType.class, entry = "weblink", required = true, inline = true), @ElementList(type = IntegratedDatabaseType.class, entry = "integratedDatabase", required = true, inline = true), @ElementList(type = DownloadableDatabaseType.class, entry = "downloadableDatabase", required = true, inline = true), @ElementList(type = ImportedDatabaseType.class, entry = "importedDatabase", required = true, inline = true), @ElementList(type = LocalUserDatabaseType.class, entry = "localUserDatabase", required = true, inline = true), @ElementList(type = AppActionType.class, entry = "appAction", required = true, inline = true)})
		public List<ItemType> entryTypeDataVariants;

		@ElementList(entry = "sharedIcon", required = false, inline = true)
		public List<SharedIconType> sharedIcons;

		/**
		 * Built on first use from sharedIcons and kept afterwards, so later changes to that list
		 * are not seen. With duplicate ids the later icon overwrites the earlier in the map.
		 */
		private Map<Integer, SharedIconType> refIdIconMap;

		private IconDataType getSharedIcon(IconReferenceType iconReferenceType) {
			if(refIdIconMap == null) {
				refIdIconMap = new HashMap<Integer, SharedIconType>();
				if(sharedIcons != null) for(SharedIconType iconType : sharedIcons) {
					refIdIconMap.put(iconType.id, iconType);
				}
			}
			return refIdIconMap.get(iconReferenceType.refId);
		}

		/**
		 * Returns a bitmap for an item's inline icon or its referenced shared icon, or null when
		 * the item has no icon or the reference matches no shared icon id.
		 */
		public Bitmap getIcon(ItemType itemType, int desiredWidth, int desiredHeight) {
			IconDataType iconType = null;
			if(itemType.icon instanceof IconDataType) iconType = (IconDataType) itemType.icon;
			else if(itemType.icon instanceof IconReferenceType) iconType = getSharedIcon((IconReferenceType) itemType.icon);
			if(iconType != null) return AndroidTaskProvider.getSampledBitmap(iconType.base64Data.trim(), desiredWidth, desiredHeight);
			return null;
		}

		/**
		 * Picks the best variant for a locale. The first variant with the same language is held,
		 * but a later one matching language and country wins and ends the scan. Example: for de_AT
		 * with variants en, de and de-AT, de is held and then de-AT is returned. For fr_FR none
		 * match, so the variant whose itemId equals defaultItemId is returned, or null if there is
		 * none.
		 */
		public ItemType getLocalizedDataVariant(Locale requestedLocale) {

			ItemType returnedType = null;
			ItemType itemTypeForDefaultId = null;
			for(ItemType itemType : entryTypeDataVariants) {
				if(itemType.itemId == defaultItemId) itemTypeForDefaultId = itemType;
				if(!(itemType instanceof LocalizedItemType)) continue;
				LocalizedItemType localizedItemType = (LocalizedItemType) itemType;
				if(!localizedItemType.languageCode.locale.getLanguage().equals(requestedLocale.getLanguage())) continue;
				if(returnedType == null) returnedType = localizedItemType;
				if(localizedItemType.languageCode.locale.getCountry().equals(requestedLocale.getCountry())) {
					returnedType = localizedItemType;
					break;
				}
			}
			if(returnedType == null) returnedType = itemTypeForDefaultId;
			return returnedType;
		}

		/**
		 * An entry with no availability windows is always available. Otherwise it is available
		 * when the date falls inside at least one window, and both bounds are exclusive. Example:
		 * with a window whose firstDate and lastDate are set, a date equal to firstDate fails
		 * after() and is not available in that window. A window missing a bound is open on that
		 * side.
		 */
		public boolean checkIsAvailableAtDate(Date date) {

			boolean isAvailable = true;

			boolean hasAvailabilityRestrictions = availabilitiesDates != null && availabilitiesDates.size() > 0;
			if(hasAvailabilityRestrictions) isAvailable = false;

			if(hasAvailabilityRestrictions) for(AvailabilityType availabilityType : availabilitiesDates) {
				boolean afterFirstDate = true;
				boolean beforeLastDate = true;

				if(availabilityType.firstDate != null) {
					afterFirstDate = date.after(availabilityType.firstDate.dateTimeLocal);
				}
				if(availabilityType.lastDate != null) {
					beforeLastDate = date.before(availabilityType.lastDate.dateTimeLocal);
				}
				if(afterFirstDate && beforeLastDate) {
					isAvailable = true;
					break;
				}
			}

			return isAvailable;
		}
	}
}
