/*
 * Checks that EventBus calls, for each posted event, the subscriber method that takes that event's
 * type. Delivery happens only through interfaces added with `addSubscriberInterface`, and
 * `unregister` stops it. The `got` list records the order of calls.
 */
package lib.common.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EventBusTest
{
	public interface Listener
	{
		void onA(A e);

		void onB(B e);
	}

	public static class A
	{
	}

	public static class B
	{
	}

	private List<String> got = new ArrayList<String>();

	private Listener sub = new Listener()
	{
		@Override
		public void onA(A e)
		{
			got.add("A");
		}

		@Override
		public void onB(B e)
		{
			got.add("B");
		}
	};

	@Test
	public void eventReachesTheMethodForItsTypeThroughRegisteredInterfacesOnly() throws Exception
	{
		// No interface has been added to this bus, so even a registered listener receives nothing.
		EventBus bare = new EventBus();
		bare.register(sub);
		bare.post(new B());
		assertEquals(Arrays.asList(), got);

		EventBus bus = new EventBus().addSubscriberInterface(Listener.class);
		bus.register(sub);
		// An object that implements none of the added interfaces can still be registered; it
		// simply receives no events.
		bus.register(new Object());
		bus.post(new B());
		bus.post(new A());
		assertEquals(Arrays.asList("B", "A"), got);
	}

	@Test
	public void unregisterStopsDelivery() throws Exception
	{
		EventBus bus = new EventBus().addSubscriberInterface(Listener.class);
		bus.register(sub);
		bus.unregister(sub);
		bus.post(new A());
		assertEquals(Arrays.asList(), got);
	}
}
