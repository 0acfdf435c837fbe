/*
 * Resource access keyed by URL: generate fetches the URL over HTTP and hands the response stream
 * to getMedium, where subclasses turn it into the stored result.
 */
package lib.common.model.resourceaccess;

import java.io.InputStream;

import lib.common.model.http.Https;

//第二级为url的access 在getMedium中返回真实的数据等
public abstract class UrlLv2RA<M> extends ResourceAccess<String, M, Object> {

    @Override
    protected M generate(String url, Object option, AccessHook<M> hook) throws Exception {
        M medium = null;
        // An empty URL yields null without any request.
        if (url.length() > 0) {
            InputStream is = Https.get(url, null).getConnection().getInputStream();
            medium = getMedium(url, is);//通过 getInputStream 返回响应数据
        }
        return medium;
    }

    protected abstract M getMedium(String url, InputStream is) throws Exception;

    @Override
    protected void executeGenerateTask(Runnable task) {
        // Generation runs on the calling thread.
        task.run();
    }

}
