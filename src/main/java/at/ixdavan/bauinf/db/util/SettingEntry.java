package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.ApplicationSettings;

/**
 * A typed application setting, identified by key, type and application; the subclasses hold the
 * actual value.
 */
public abstract class SettingEntry<T>{

	private final java.lang.String key;
	private final ApplicationSettings.TYPE type;
	private final ApplicationSettings.APPLICATION application;
	
	/**
	 * constructs a setting entry with a given key, type and application.
	 * @param key identifying key
	 * @param type 
	 * @param application see {@link ApplicationSettings.APPLICATION}
	 */
	protected SettingEntry(java.lang.String key, ApplicationSettings.TYPE type, ApplicationSettings.APPLICATION application) {
		this.key = key;
		this.type = type;
		this.application = application;
	}

	/**
	 * 
	 * @return key of the setting entry
	 */
	public java.lang.String getKey() {
		return key;
	}
	
	/**
	 * 
	 * @return type {@link ApplicationSettings.TYPE}
	 */
	public ApplicationSettings.TYPE getType() {
		return type;
	}
	
	/**
	 * 
	 * @return associated application.
	 * @see ApplicationSettings.APPLICATION
	 */
	public ApplicationSettings.APPLICATION getApplication() {
		return application;
	}
	
	@Override
	public java.lang.String toString() {
		// Calls the abstract getValue(), so it depends on the subclass.
		return "SettingEntry - "+getKey() + ": " + getValue() + " (" + getType() + ")";
	}

	public boolean isInteger() {
		return type == ApplicationSettings.TYPE.INTEGER;
	}
	
	
	/**
	 * 
	 * @return the {@link SettingEntry.Integer} value
	 */
	public java.lang.Integer getInt() {
		if(isInteger()) {
			return (java.lang.Integer) getValue();
		} else {
			throw new RuntimeException("this entry is not an integer, it is of type: "+type);
		}
	}
	
	public boolean isDouble() {
		return type == ApplicationSettings.TYPE.DOUBLE;
	}
	
	/**
	 * 
	 * @return the {@link SettingEntry.Double} value
	 */
	public java.lang.Double getDouble() {
		if(isDouble()) {
			return (java.lang.Double) getValue();
		} else {
			throw new RuntimeException("this entry is not a double, it is of type: "+type);
		}
	}
	
	public boolean isBoolean() {
		return type == ApplicationSettings.TYPE.BOOLEAN;
	}
	
	
	/**
	 * 
	 * @return the {@link SettingEntry.Boolean} value
	 */
	public java.lang.Boolean getBoolean() {
		if(isBoolean()) {
			return (java.lang.Boolean) getValue();
		} else {
			throw new RuntimeException("this entry is not a boolean, it is of type: "+type);
		}
	}
	
	public boolean isString() {
		return type == ApplicationSettings.TYPE.STRING;
	}
	
	/**
	 * 
	 * @return the {@link SettingEntry.String} value
	 */
	public java.lang.String getString() {
		if(isString()) {
			return (java.lang.String) getValue();
		} else {
			throw new RuntimeException("this entry is not a String, it is of type: "+type);
		}
	}
	
	public boolean isColor() {
		return type == ApplicationSettings.TYPE.COLOR;
	}
	
	/**
	 * 
	 * @return the {@link SettingEntry.Color}
	 */
	public java.lang.String getColor() {
		// Color values are stored as Strings, but they can only be read here, not through
		// getString().
		if(isColor()) {
			return (java.lang.String) getValue();
		} else {
			throw new RuntimeException("this entry is not a Cololr, it is of type: "+type);
		}
	}
	
	/**
	 * 
	 * @return value of the entry.
	 */
	protected abstract T getValue();
	
	/**
	 * sets a new value for the entry
	 * @param newValue
	 */
	public abstract void setValue(T newValue);
	
	/**
	 * checks if keys, types and application exists
	 * @param entry a setting entry
	 * @return 
	 * 			<code>true</code> if key, type and application matches,<br>
	 * 			<code>false</code> if one of the attributes does not match
	 */
	public boolean keyAndTypeForAppExist(SettingEntry entry) {
		// Compares only metadata, never values; a null entry never matches.
		if (entry == null){
			return false;
		}
		
		boolean typeMatch = (type.equals(entry.getType()));
		boolean keyMatch = (key.equals(entry.getKey()));
		boolean appMatch = (getApplication().equals(entry.getApplication()));
		
		// Non-short-circuit &, so all three comparisons are always evaluated.
		return appMatch&keyMatch&typeMatch;
	}
	
	/**
	 * implementation of {@link SettingEntry}, composes {@link java.lang.Integer}-{@code SettingEntry}s
	 *
	 */
	public static class Integer extends SettingEntry<java.lang.Integer>{

		private java.lang.Integer value;
		
		/**
		 * constructor of {@link SettingEntry.Integer}
		 * @param key 
		 * @param def default value of the {@code Integer}
		 * @param app associated application
		 */
		public Integer(java.lang.String key, int def, ApplicationSettings.APPLICATION app) {
			super(key, ApplicationSettings.TYPE.INTEGER, app);
			// Autoboxes the primitive default, so the initial value is never null; setValue may
			// still store null.
			value = def;
		}

		@Override
		protected java.lang.Integer getValue() {
			return value;
		}

		@Override
		public void setValue(java.lang.Integer intVal) {
			value = intVal;
		}

	}

	/**
	 * implementation of {@link SettingEntry}, composes {@link java.lang.Double}-{@code SettingEntry}s
	 *
	 */
	public static class Double extends SettingEntry<java.lang.Double> {

		private java.lang.Double value;
		
		/**
		 * constructor of {@link SettingEntry.Double}
		 * @param key
		 * @param def default value of the {@code Double}
		 * @param app associated application
		 */
		public Double(java.lang.String key, double def, ApplicationSettings.APPLICATION app) {
			super(key, ApplicationSettings.TYPE.DOUBLE, app);
			value = def;
		}

		@Override
		protected java.lang.Double getValue() {
			return value;
		}

		@Override
		public void setValue(java.lang.Double doubleVal) {
			value = doubleVal;
		}

	}
	
	/**
	 * implementation of {@link SettingEntry}, composes {@link java.lang.Boolean}-{@code SettingEntry}s
	 *
	 */
	public static class Boolean extends SettingEntry<java.lang.Boolean> {

		private java.lang.Boolean value;
		
		/**
		 * constructor of {@link SettingEntry.Boolean}
		 * @param key
		 * @param def default value of the {@code Boolean}
		 * @param app associated application
		 */
		public Boolean(java.lang.String key, boolean def, ApplicationSettings.APPLICATION app) {
			super(key, ApplicationSettings.TYPE.BOOLEAN, app);
			value = def;
		}

		@Override
		protected java.lang.Boolean getValue() {
			return value;
		}

		@Override
		public void setValue(java.lang.Boolean booleanVal) {
			value = booleanVal;
		}

	}
	
	/**
	 * implementation of {@link SettingEntry}, composes {@link java.lang.String}-{@code SettingEntry}s
	 *
	 */
	public static class String extends SettingEntry<java.lang.String> {

		private java.lang.String value;
		
		/**
		 * constructor of {@link SettingEntry.String}
		 * @param key
		 * @param def default value of the {@code String}
		 * @param app associated application
		 */
		public String(java.lang.String key, java.lang.String def,
				ApplicationSettings.APPLICATION app) {
			super(key, ApplicationSettings.TYPE.STRING, app);
			value = def;
		}

		@Override
		protected java.lang.String getValue() {
			return value;
		}

		@Override
		public void setValue(java.lang.String newValue) {
			value = newValue;
		}
		
	}
	
	/**
	 * Same String storage as SettingEntry.String, but typed COLOR so isString() is false.
	 */
	public static class Color extends SettingEntry<java.lang.String> {

		private java.lang.String value;
		
		public Color(java.lang.String key, java.lang.String def,
				ApplicationSettings.APPLICATION app) {
			super(key, ApplicationSettings.TYPE.COLOR, app);
			value = def;
		}

		@Override
		protected java.lang.String getValue() {
			return value;
		}

		@Override
		public void setValue(java.lang.String newValue) {
			value = newValue;
		}
		
	}
}
