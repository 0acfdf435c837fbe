package lib.common.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PendingOperationManager<D> {
	
	private Map<Object, List<PendingOperation>> cache = new HashMap<Object, List<PendingOperation>>();
	
	public void notify(Object trigger, D data){
		
		// The list is removed before running, so operations created during exec register for the
		// next notify of this trigger.
		List<PendingOperation> list;
		synchronized (cache) {
			list = cache.remove(trigger);
		}
		if(list == null) {
			return;
		}
		
		for(PendingOperation po : list){
			po.exec(data);
		}
	}
	
	public void cancel(Object trigger){
		synchronized (cache) {
			cache.remove(trigger);
		}
	}
	
	private List<PendingOperation> getOpList(Object trigger){
		if(cache.get(trigger) != null){
			return cache.get(trigger);
		}
		
		// Each trigger's list is created only once, under the lock on the cache.
		synchronized (cache) {
			if(cache.get(trigger) == null) {
				cache.put(trigger, new LinkedList<PendingOperation>());
			}
		}
		
		return cache.get(trigger);
	}
	
	
	public abstract class PendingOperation {
		/**
		 * Creating an operation registers it under its trigger.
		 */
		public PendingOperation(Object trigger){
			// Under the lock, so a notify does not take the list while this is added.
			synchronized (cache) {
				getOpList(trigger).add(this);
			}
		}
		protected abstract void exec(D data);
	}
}
