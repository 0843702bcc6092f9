/*
 * Maps rows of the ips_model table to objects, each holding a label, a location reference, a
 * modification time and an XML blob parsed on demand into a Region. Instances are shared through a
 * per-id cache that load and save fill and delete empties. getRegion prefers a region staged by
 * setRegion and otherwise parses the stored blob into a soft reference, reparsing whenever that
 * reference is empty. save writes the staged region only when one exists, then moves it into the
 * soft reference as the saved copy.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.SelectIdsStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;
import at.ixdavan.bauinf.i14y.IPSValidator;
import at.ixdavan.bauinf.i14y.IPSValidatorFactory;
import at.ixdavan.bauinf.io.IPSBuilder;
import at.ixdavan.bauinf.io.IPSParser;
import at.ixdavan.bauinf.model.ips.Region;

import java.lang.ref.SoftReference;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class IpsModel extends AbstractDbItem {

	private static final Logger log = Logger.getLogger( IpsModel.class );
	
	/**
	 * Each constant carries its SQL type and, for ITEM_REF columns, the table definition the
	 * stored id points to.
	 */
	private static enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID 				( Type.INTEGER, null ),
		LABEL 			( Type.VARCHAR, null ),
		LOCATION_ID 	( Type.ITEM_REF, Location.TABLE_DEF ),
		MODIFIED 		( Type.TIMESTAMP, null ),
		XML_FILE 		( Type.BYTES, null );
		
		private final Type type;
		private final TableDefinition referenceTarget;
		
		private Column( Type type, TableDefinition referenceTarget ) {
			this.type = type;
			this.referenceTarget = referenceTarget;
		}
		
		public Type getType() {
			return type;
		}

		public TableDefinition getRefTarget() {
			return referenceTarget;
		}
		
	};
	
	/**
	 * The table definition takes its column list from Column.values() and uses ID as the key
	 * column.
	 */
	public static final TableDefinition TABLE_DEF = new TableDefinition( "ips_model", "ips_model_id_seq", Column.values(), Column.ID );
		
	/**
	 * Keyed by database id, so repeated lookups of one row return the same object while it stays
	 * cached.
	 */
	private static final Map<Integer, IpsModel> instanceCache;
	static {
		instanceCache = CadmsDB.createInstanceCache();
	}

	
	private Integer id;
	private String label;
	private Date modified;
	private Location location;
	private Integer locationId;
	/**
	 * Set by setRegion and cleared by save; while non-null it wins over savedRegion in getRegion.
	 */
	private Region unsavedRegion;
	/**
	 * Held softly so the garbage collector may drop a parsed region under memory pressure;
	 * getRegion then parses the blob again.
	 */
	private SoftReference<Region> savedRegion;
	
	
	{
		// Starting with an empty reference keeps savedRegion non-null, so getRegion can call get()
		// without a null check.
		savedRegion = new SoftReference<Region>( null );
	}
	
	
	/**
	 * Used by load for existing rows; the Location object is resolved lazily from locationId in
	 * getLocation.
	 */
	private IpsModel( int id, String label, Date modified, int locationId ) {
		this.id = id;
		this.label = label;
		this.modified = modified;
		this.locationId = locationId;
	}
	
	/**
	 * Creates an unsaved item whose id stays null until save assigns one.
	 */
	public IpsModel( String label, Location location ) {
		this.label = label;
		this.location = location;
	}

	
	public Integer getId() {
		return id;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel( String label ) {
		this.label = label;
	}

	public Date getModified() {
		return modified;
	}

	public Location getLocation() {
		// Rows built by load carry only locationId, so the first call looks the Location up and
		// keeps it.
		if ( location == null && locationId != null ) {
			location = Location.getInstance( locationId );
		}
		return location;
	}

	/**
	 * Loads and caches the IPS model when it isn't already cached.
	 * 
	 * @param lenient when true, semantic problems and IDREFs pointing to non existing elements do not throw an exception
	 * @param validate when true, the binary representation of the region is validated against the XML schema
	 * @return The region of the model, or null if no stored data exists.
	 */
	public Region getRegion( boolean lenient, boolean validate ) { 
		// The lenient and validate flags matter only when a parse happens; an already cached or
		// staged region is returned whatever flags are passed.
		Region model = unsavedRegion;
		if ( model == null ) {
			model = savedRegion.get();
			if ( model == null ) {
				// The second get() inside the lock stops two threads from both parsing the same
				// blob.
				synchronized( this ) {
					model = savedRegion.get();
					if ( model == null ) {
						model = loadRegion( lenient, validate );
						// A null result is stored as an empty reference, so an item without data
						// is queried again on every call.
						savedRegion = new SoftReference<Region>( model );
					}
				}
			}
		}
		return model;
	}

	public void setRegion( Region region ) {
		synchronized ( this ) {
			unsavedRegion = region;
			// Emptying the soft reference discards the stored region; getRegion then reloads it
			// when unsavedRegion is null.
			savedRegion = new SoftReference<Region>( null );
		}
	}
	
	private synchronized Region loadRegion( boolean lenient, boolean validate ) {
		Region region = null;
		// An unsaved item has no row to read, so it has no stored region.
		if ( id == null ) {
			return region;
		}
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			ps = CadmsDB.getInstance().prepareStatement( "SELECT xml_file FROM ips_model WHERE id = ?" );
			ps.setInt( 1, id );
			results = ps.executeQuery();
			if ( results.next() ) {
				Blob xml = results.getBlob( "xml_file" );
				IPSValidator validator = validate ? IPSValidatorFactory.newValidator() : null;
				region = IPSParser.parseFile( xml.getBinaryStream(), validator, lenient );
				xml.free();
			}
		} catch ( Exception e ) {
			log.error( "error loading or parsing data for IpsModel instance id=" + id, e );
			// Any database, parse or validation failure is logged and rethrown unchecked.
			throw new RuntimeException( e );
		} finally {
			CadmsDB.getInstance().closeQueryAndResult( results, ps );
		}
		return region;
	}
	
	public static synchronized List<IpsModel> getInstances() {
		List<IpsModel> items = new ArrayList<IpsModel>();
		for ( Integer id : SelectIdsStatement.getIds( TABLE_DEF ) ) {
			items.add( getInstance( id ) );
		}
		return items;
	}
	
	public static synchronized List<IpsModel> getInstances( Location location ) {
		List<IpsModel> items = new ArrayList<IpsModel>();
		for ( Integer id : SelectIdsStatement.getIds( TABLE_DEF, Column.LOCATION_ID, location ) ) {
			items.add( getInstance( id ) );
		}
		return items;
	}
	
	public static synchronized IpsModel getInstance( int id ) {
		IpsModel item = instanceCache.get( id );
		// load returns null and caches nothing when no row has this id.
		if ( item == null ) {
			item = load( id );
		}
		return item;
	}
	
	private static synchronized IpsModel load( int id ) {
		IpsModel item = null;
		ResultSet results = null;
		PreparedStatement ps = null;
		try {
			ps = CadmsDB.getInstance().prepareStatement( "SELECT label, location_id, modified FROM ips_model WHERE id = ?" );
			ps.setInt( 1, id );
			results = ps.executeQuery();
			if ( results.next() ) {
				String label = results.getString( "label" );
				// getInt yields 0 when location_id is SQL NULL.
				int locationId = results.getInt( "location_id" );
				Date modified = CadmsDB.sqlTimestampToDate( results.getTimestamp( "modified" ) );
				item = new IpsModel( id, label, modified, locationId );
				instanceCache.put( item.getId(), item );
			}
		} catch ( SQLException e ) {
			log.error( "could not load IpsModel instance, id=" + id, e );
			throw new SqlLoadingException( e );
		} finally {
			CadmsDB.getInstance().closeQueryAndResult( results, ps );
		}
		return item;
	}
	
	@Override
	public synchronized boolean save() throws SQLException {
		modified = new Date();
		SaveStatement ps = new SaveStatement( this );
		ps.set( Column.LABEL, label );
		ps.set( Column.LOCATION_ID, getLocation() );
		ps.set( Column.MODIFIED, CadmsDB.dateToSqlTimestamp( modified ) );
		// Excluding XML_FILE leaves the stored blob unchanged when no new region is staged.
		if ( unsavedRegion == null ) {
			ps.excludeFromSave( Column.XML_FILE );
		} else {
			byte[] binRegion;
			try {
				binRegion = IPSBuilder.serializeToByteArray( unsavedRegion, true, false );
			} catch ( Exception e ) {
				throw new IllegalStateException( "IPS model cannot be serialized.", e );
			}
			ps.set( Column.XML_FILE, binRegion );
		}
		// The id returned by the statement becomes this item's id and its key in the cache.
		id = ps.execute();
		instanceCache.put( id, this );
		// The staged region now matches the database, so it becomes the saved copy and getRegion
		// returns it without reparsing.
		if ( unsavedRegion != null ) {
			savedRegion = new SoftReference<Region>( unsavedRegion );
			unsavedRegion = null;
		}
		return true;
	}

	@Override
	public synchronized boolean delete() throws SQLException {
		// an item that was never saved counts as deleted
		boolean deleted = id == null;
		if ( ! deleted ) {
			deleted = DeleteStatement.delete( this );
			if ( deleted ) {
				// Clearing the id makes a later delete return true without touching the database.
				savedRegion = new SoftReference<Region>( null );
				instanceCache.remove( id );
				id = null;
			}
		}
		return deleted;
	}
	
	@Override
	public TableDefinition getDefinition() {
		return TABLE_DEF;
	}
	
}
