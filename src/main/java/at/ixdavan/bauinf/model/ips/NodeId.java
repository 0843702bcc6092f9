package at.ixdavan.bauinf.model.ips;

import java.util.Arrays;
import java.util.regex.Pattern;

public class NodeId
{

	public static final int INVALID_ID = -1;
	private static final Pattern ID_PATTERNS[] = new Pattern[6];
	static
	{
		for (int i = 0; i < ID_PATTERNS.length; i++)
		{
			// Pattern i matches exactly i+1 dot-separated numbers, which is a node id of depth i;
			// for example, i = 2 matches "3.1.7".
			ID_PATTERNS[i] = Pattern.compile("(\\d+\\.){" + i + "}(\\d+$){1}");
		}
	}
	/**
	 * Allows between one and IPSNodeType.values().length numbers, one per tree level.
	 */
	public static final Pattern GENERAL_ID_PATTERNS = Pattern.compile("(\\d+\\.){0," +
		(IPSNodeType.values().length - 1) + "}(\\d+$){1}");

	private int[] levelIds;

	public NodeId(String s)
	{
		levelIds = parse(s);
	}

	public NodeId(IPSNodeType type)
	{
		levelIds = new int[type.ordinal() + 1];
		Arrays.fill(levelIds, INVALID_ID);
	}

	/**
	 * Fills levels from the deepest upward along the parent chain; levels above a missing parent
	 * stay -1.
	 */
	public NodeId(IPSNode<?, ?> node)
	{
		this(node.getType());
		for (int i = levelIds.length - 1; i >= 0; i--)
		{
			if (node != null)
			{
				levelIds[i] = node.getId();
				node = node.getParent();
			}
			else
			{
				levelIds[i] = INVALID_ID;
			}
		}
	}

	private NodeId()
	{}

	public static boolean isValidNodeId(String id)
	{
		return GENERAL_ID_PATTERNS.matcher(id).matches();
	}

	/**
	 * Tests the value of {@code id} agains the given {@link IPSNodeType}.
	 * Additionally this method tests whether the value is a valid {@link NodeId}.
	 * 
	 * @param id the string to test.
	 * @param type the type which to test.
	 * @return {@code true} when {@code id} can be converted to a {@link NodeId} and the specified
	 * type(depth of nodeTree).
	 */
	public static boolean isValidNodeId(String id, IPSNodeType type)
	{
		return ID_PATTERNS[type.ordinal()].matcher(id).matches();
	}

	public IPSNode<?, ?> getNode(IPSNode<?, ?> rootNode)
	{
		IPSNode<?, ?> n = rootNode;
		// The id is resolved from the tree's top node, whatever node is passed in; a mismatched
		// top id or a missing child gives null.
		while (n.getParent() != null)
		{
			n = n.getParent();
		}
		if (n.getId() != levelIds[0])
			n = null;
		for (int i = 1; i < levelIds.length; i++)
		{
			if (n != null)
			{
				n = n.getChild(levelIds[i]);
			}
		}
		return n;
	}

	public Point getPoint(IPSNode<?, ?> rootNode)
	{
		return (Point) getNode(rootNode);
	}

	public Line getLine(IPSNode<?, ?> rootNode)
	{
		return (Line) getNode(rootNode);
	}

	public boolean hasLevelId(IPSNodeType level)
	{
		return levelIds.length > level.ordinal();
	}

	/**
	 * Searches for the id on the {@link IPSNodeType} {@code level} in the current path, specified by
	 * this NodeId.
	 * 
	 * @param level the level from which to extract the id.
	 * @return the corresponding id.
	 */
	public int getLevelId(IPSNodeType level)
	{
		return levelIds[level.ordinal()];
	}

	/**
	 * Extracts a new NodeId which has the fields of this Instance, up to the given type.
	 * 
	 * @param level which specifies the bottom most field of the new NodeId.
	 * @return the new specified NodeId.
	 */
	public NodeId getAncestorId(IPSNodeType level)
	{
		NodeId c = new NodeId(level);
		// Copies only the leading levels up to level; a level deeper than this id causes an
		// ArrayIndexOutOfBoundsException.
		System.arraycopy(levelIds, 0, c.levelIds, 0, c.levelIds.length);
		return c;
	}

	/**
	 * Extracts the deepest NodeId, which present in both NodeIds. If there is no common ancestor,
	 * {@code null} is returned.
	 * 
	 * @param other the other NodeId to intersect.
	 * @return a common ancestor NodeId.
	 */
	public NodeId getCommonAncestor(NodeId other)
	{
		int common = 0;
		int maxEqualIds = Math.min(levelIds.length, other.levelIds.length);
		// The loop stops at the first level that differs, because common then lags behind i.
		for (int i = 0; common == i && i < maxEqualIds; i++)
		{
			if (levelIds[i] == other.levelIds[i])
			{
				common++;
			}
		}
		NodeId c = null;
		if (common > 0)
		{
			c = new NodeId();
			c.levelIds = new int[common];
			System.arraycopy(levelIds, 0, c.levelIds, 0, common);
		}
		return c;
	}

	public boolean isDescendantOf(NodeId ancestor)
	{
		// Requires a strictly longer path, so an id is never its own descendant.
		boolean isDescendant = ancestor.levelIds.length < levelIds.length;
		for (int i = 0; isDescendant && i < ancestor.levelIds.length; i++)
		{
			isDescendant = isDescendant && ancestor.levelIds[i] == levelIds[i];
		}
		return isDescendant;
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof NodeId)
		{
			NodeId c = (NodeId) obj;
			boolean isEqual = this.levelIds.length == c.levelIds.length;
			for (int i = 0; isEqual && i < levelIds.length; i++)
			{
				isEqual = isEqual && levelIds[i] == c.levelIds[i];
			}
			return isEqual;
		}
		return false;
	}

	public int hashCode()
	{
		int code = 0;
		for (int i = 0; i < levelIds.length; i++)
		{
			// Level 0 is weighted by zero and so does not affect the hash.
			code += i * 10 * levelIds[i];
		}
		return code;
	}

	public String toString()
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < levelIds.length; i++)
		{
			if (levelIds[i] == INVALID_ID)
				s.append("<invalid>");
			else
				s.append(levelIds[i]);
			s.append('.');
		}
		// Drops the trailing dot; an empty levelIds array would make this throw.
		s.deleteCharAt(s.length() - 1);
		return s.toString();
	}

	private int[] parse(String s)
	{
		String[] cutIds = s.split("\\.");
		int[] ids;
		if (cutIds.length > 0)
		{
			ids = new int[cutIds.length];
		}
		else
		{
			throw new NumberFormatException("could not parse NodeId: '" + s + "'");
		}
		for (int i = 0; i < cutIds.length; i++)
		{
			// Non-numeric or empty parts such as "1..2" raise NumberFormatException from parseInt.
			int val = Integer.parseInt(cutIds[i]);
			if (val < 0)
				throw new NumberFormatException("could not parse NodeId '" + s +
					"', contains negative numbers");
			ids[i] = val;
		}
		return ids;
	}
}
