package com.galleno.android.oldwine.model.area;

import com.galleno.android.oldwine.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import lib.common.model.tree.TreeNode;

/**
 * Provinces and their cities keyed by GB/T 2260 area code, read from assets/area.txt: one line
 * per area, "code,name,parent code", parent 0 for a province, each province before its cities.
 */
public class AreaTree extends TreeNode<ProvinceNode>
{
	public AreaTree( ) throws IOException
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(App.getCtx().getAssets().open("area.txt"), "UTF-8"));
		try
		{
			for ( String line; (line = br.readLine()) != null; )
			{
				String[] f = line.split(",");
				if ( f[2].equals("0") )
					addChild(new ProvinceNode(f[0], f[1]));
				else
					getChild(f[2]).addChild(new CityLeaf(f[0], f[1]));
			}
		}
		finally
		{
			br.close();
		}
	}
}
