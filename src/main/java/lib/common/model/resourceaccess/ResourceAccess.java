package lib.common.model.resourceaccess;

/**
 * Gets a resource R by key K with option O: a soft (cached) value first, then, if the hook asks for
 * it, a generated one on the generate task, cached if the hook agrees.
 */
public abstract class ResourceAccess<K, R, O>
{
	public void get(final K key, final O option, final AccessHook<R> hook)
	{
		if (hook.onStartGenerate(softGet(key, option)))
		{
			executeGenerateTask(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						R r = generate(key, option, hook);
						if (hook.onStartCache(r))
						{
							cache(key, option, r);
						}
					}
					catch (Exception e)
					{
						hook.onException(e);
					}
				}
			});
		}
	}

	protected abstract R softGet(K key, O option);

	protected abstract R generate(K key, O option, AccessHook<R> hook) throws Exception;

	protected abstract void cache(K key, O option, R r);

	protected abstract void executeGenerateTask(Runnable task);
}
