package com.galleno.android.oldwine.model.area;

import lib.common.model.tree.Searchable;

/**
 * A city keyed by its area code.
 */
public class CityLeaf implements Searchable
{
	private String code;
	private String name;
	
	CityLeaf( String code, String name )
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
