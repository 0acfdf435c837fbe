package lib.common.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PendingOperationManagerTest
{
	@Test
	public void operationsRunOnceOnTheirTriggersNotify()
	{
		final List<String> ran = new ArrayList<String>();
		PendingOperationManager<String> pom = new PendingOperationManager<String>();
		class Op extends PendingOperationManager<String>.PendingOperation
		{
			private String name;

			Op(PendingOperationManager<String> pom, Object trigger, String name)
			{
				pom.super(trigger);
				this.name = name;
			}

			@Override
			protected void exec(String data)
			{
				ran.add(name + ":" + data);
			}
		}
		new Op(pom, "avatar", "a");
		new Op(pom, "avatar", "b");
		new Op(pom, "cover", "c");
		pom.cancel("cover");
		pom.notify("avatar", "loaded");
		pom.notify("avatar", "again");
		pom.notify("cover", "loaded");
		assertEquals("[a:loaded, b:loaded]", ran.toString());
	}
}
