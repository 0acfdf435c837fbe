package lib.common.model.tree;

/**
 * A tree child, found by its key.
 */
public interface Searchable
{
	Object getKey();
}
