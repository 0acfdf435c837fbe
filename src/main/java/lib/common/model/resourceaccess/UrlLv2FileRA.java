/*
 * Resource access that keeps each URL's body in a local file, which a hash mapper picks from the
 * key and the suffix. softGet returns that mapped file, and getMedium writes the downloaded stream
 * into it. cache has no work to do because the data is already stored in that file.
 */
package lib.common.model.resourceaccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import lib.common.model.FileHashMapper;
import lib.common.util.IOUtil;

public class UrlLv2FileRA extends UrlLv2RA<File> {

    private FileHashMapper mapper;
    private String subfix;

    public UrlLv2FileRA(FileHashMapper mapper, String subfix) {
        this.mapper = mapper;
        this.subfix = subfix;
    }

    @Override
    protected File softGet(String key, Object option) {
        return mapper.getFile(key, subfix);
    }

    @Override
    protected void cache(String key, Object option, File file) {
    }

    @Override
    protected File getMedium(String key, InputStream is) throws Exception {
        // Same key and suffix as in softGet, so a later softGet maps to this same file.
        File file = mapper.getFile(key, subfix);
        // With append false, any earlier file for this key is truncated. A download that breaks
        // off leaves no file behind.
        try {
            IOUtil.transferStream(is, new FileOutputStream(file, false));
        } catch (Exception e) {
            file.delete();
            throw e;
        }
        return file;
    }
}
