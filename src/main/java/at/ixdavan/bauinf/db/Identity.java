package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * Serializable holder for an identity's UUID, labels, type texts and dates; any field may be null.
 */
public class Identity implements Serializable
{
	private static final long serialVersionUID = 1L;
	private UUID identityId = null;			// Identity Id (UUID)
	private String label = null;			// Identity label
	private String description = null;		// Identity description
	private String typeLabel = null;		// Identity type label
	private String typeDescription = null;	// Identity type description
	private Date created = null;			// Identity created date
	private Date modified = null;			// Identity modified date
	
	/** Class constructor */
	public Identity()
	{
		
	}
	
	/** Class constructor with initialisation */
	public Identity(UUID identityId,String label,String description,
			Date created,Date modified,String typeLabel,String typeDescription)
	{
		// Delegates to setIdentity, so both routes set every field.
		setIdentity(identityId, label, description, created, modified,typeLabel,typeDescription);
	}
	
	/** Method to set identity if not using constructor */
	public void setIdentity(UUID identityId,String label,String description,
			Date created,Date modified,String typeLabel,String typeDescription)
	{
		this.label = label;
		this.description = description;
		this.identityId = identityId;
		this.created = created;
		this.modified = modified;
		this.typeLabel = typeLabel;
		this.typeDescription = typeDescription;
	}
	
	/** Method to set label of identity */
	public void setLabel(String label)
	{
		this.label = label;
	}
	
	/** Method to set description of identity */
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	/** Method to set type of identity */
	public void setType(String typeLabel)
	{
		this.typeLabel = typeLabel;
	}
	
	/** Method to return identity label	 */
	public String getLabel()
	{
		return this.label;
	}
	
	/** Method to return identity description	 */
	public String getDescription()
	{
		return this.description;
	}
	
	/** Method to return identity type label */
	public String getTypeLabel()
	{
		return this.typeLabel;
	}
	
	/** Method to return identity type description */
	public String getTypeDescription()
	{
		return this.typeDescription;
	}
	
	/** Method to return identity ID */
	public UUID getId()
	{
		return this.identityId;
	}
	
	/** Method to return identity created date */
	public Date getCreated()
	{
		return this.created;
	}
	
	/** Method to return identity modified date, falling back to the created date */
	public Date getModified()
	{	if(this.modified == null)
	{
		return this.created;
	}
	else
		return this.modified;
		
	}
}
