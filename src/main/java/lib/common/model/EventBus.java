package lib.common.model;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Delivers posted events, on the posting thread, to registered subscribers through the subscriber
 * interfaces they implement: each interface method whose single parameter accepts the event is
 * called.
 */
public class EventBus
{
	private final Set<Class<?>> interfaces  = new CopyOnWriteArraySet<Class<?>>();
	private final Set<Object>   subscribers = new CopyOnWriteArraySet<Object>();

	public EventBus addSubscriberInterface(Class<?> subscriberInterface)
	{
		interfaces.add(subscriberInterface);
		return this;
	}

	public void register(Object subscriber)
	{
		subscribers.add(subscriber);
	}

	public void unregister(Object subscriber)
	{
		subscribers.remove(subscriber);
	}

	public void post(Object event) throws Exception
	{
		for (Object s : subscribers)
		{
			for (Class<?> c : interfaces)
			{
				if (c.isInstance(s))
				{
					for (Method m : c.getMethods())
					{
						Class<?>[] types = m.getParameterTypes();
						if (types.length == 1 && types[0].isInstance(event))
						{
							m.invoke(s, event);
						}
					}
				}
			}
		}
	}
}
