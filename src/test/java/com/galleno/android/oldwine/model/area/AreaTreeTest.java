/*
 * Looks up areas by code in the shared area tree: a province at the top level, then a city under
 * it. A code outside a node's own children, such as another province's city, yields null.
 */
package com.galleno.android.oldwine.model.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galleno.android.oldwine.common.SG;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AreaTreeTest
{
	@Test
	public void findsProvinceAndCityByCode()
	{
		ProvinceNode hubei = SG.getAreaTree().getChild("420000");
		assertEquals("湖北省", hubei.toString());
		assertEquals("武汉市", hubei.getChild("420100").toString());
		assertNull(hubei.getChild("110100"));
		assertNull(SG.getAreaTree().getChild("999999"));
	}
}
