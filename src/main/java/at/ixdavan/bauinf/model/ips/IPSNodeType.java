/*
 * Lists the six levels of the node hierarchy from region down to point. The declaration order is
 * the hierarchy that isDescendantOf relies on.
 */
package at.ixdavan.bauinf.model.ips;

import java.util.Locale;

/**
 * The types of nodes that define regions, buildings, etc.
 * 
 * 
 */
public enum IPSNodeType
{
	REGION,
	BUILDING,
	FLOOR,
	AREA,
	LINE,
	POINT;

	@Override
	public String toString()
	{
		// Lowercasing with a fixed English locale keeps the text the same whatever the default
		// locale is.
		return super.toString().toLowerCase( Locale.ENGLISH );
	}

	public boolean isType( IPSNodeType... types )
	{
		// Returns false when no types are passed.
		boolean isType = false;
		for ( IPSNodeType t : types )
		{
			if ( t == this )
			{
				isType = true;
				break;
			}
		}
		return isType;
	}

	public boolean isDescendantOf( IPSNodeType ipsNodeType )
	{
		// Uses declaration order: POINT.isDescendantOf(AREA) is true, and no type is a descendant
		// of itself.
		return this.ordinal() > ipsNodeType.ordinal();
	}
}
