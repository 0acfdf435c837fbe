package lib.common.model.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Children indexed by their keys, in insertion order; access is synchronized.
 */
public class TreeNode<T extends Searchable>
{
	private final Map<Object, T> children = new LinkedHashMap<Object, T>();

	public synchronized void addChild(T child)
	{
		children.put(child.getKey(), child);
	}

	/** null when absent. */
	public synchronized T getChild(Object key)
	{
		return children.get(key);
	}

	/** A copy, in insertion order. */
	public synchronized Collection<T> getChildren()
	{
		return new ArrayList<T>(children.values());
	}

	public synchronized void removeChild(Object key)
	{
		children.remove(key);
	}
}
