package com.galleno.android.oldwine.model.area;

import lib.common.model.tree.Searchable;
import lib.common.model.tree.TreeNode;

/**
 * A province keyed by its area code; its children are its cities.
 */
public class ProvinceNode extends TreeNode<CityLeaf> implements Searchable
{
	private String code;
	private String name;
	
	ProvinceNode( String code, String name )
	{
		this.code = code;
		this.name = name;
	}
	
	@Override
	public Object getKey( )
	{
		return code;
	}
	
	/**
	 * The display name.
	 */
	@Override
	public String toString( )
	{
		return name;
	}
}
