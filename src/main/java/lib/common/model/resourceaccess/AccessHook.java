/*
 * Callbacks around a resource access: before caching, before generating, and on exceptions.
 */
package lib.common.model.resourceaccess;

public interface AccessHook<R> {
    boolean onStartCache(R r);

    boolean onStartGenerate(R r);

    void onException(Exception e);
}
