package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

/**
 * In-memory map of identities keyed by their UUID; adding an identity whose id is already present
 * replaces the earlier one.
 */
public class IdentityStore implements Serializable
{
	private static final long serialVersionUID = 1L;
	// class attributes
	private HashMap<UUID,Identity> identities = new HashMap<UUID, Identity>();
	
	/** Class constructor */
	public IdentityStore()
	{
		
	}
	
	/** Method to add identity */
	public void addIdentity(Identity[] data)
	{
		// Throws on a null array or null element, unlike the single-identity overload, which skips
		// null.
		for (int i = 0; i < data.length; i++)
		{
			this.identities.put(data[i].getId(), data[i]);
		}
	}
	
	/** Method to get complete identity HashMap */
	public HashMap<UUID,Identity> getIdentitiesComplete()
	{
		// Returns the live map, so changes made by the caller alter this store.
		return identities;
	}
	
	/** Method to get specific identity by ID if exists */
	public Identity getIdentityById(UUID identityId)
	{
		if(!identities.isEmpty())
		{
			if (identities.containsKey(identityId))
			{
				return identities.get(identityId);
			}
			else
			{
				return null;
			}
		}
		return null;
	}
	
	/** Method to check if specific identity exists by ID */
	public boolean existsIdentity(UUID identityId)
	{
		if(!identities.isEmpty())
		{
			if (identities.containsKey(identityId))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}
	
	/** Method to check if specific identity exists by identity */
	public boolean existsIdentity(Identity data)
	{
		if(!identities.isEmpty())
		{
			// containsValue uses equals, which Identity does not override here, so only the same
			// object is found.
			if (identities.containsValue(data))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}

	protected void addIdentity(Identity idntty) {
		if(idntty != null) {
			this.identities.put(idntty.getId() ,idntty);
		}
	}

}
