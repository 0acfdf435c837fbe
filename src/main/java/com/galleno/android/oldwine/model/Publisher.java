package com.galleno.android.oldwine.model;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.entity.Event;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;
import lib.common.model.tree.Searchable;
import lib.common.model.tree.TreeNode;

/**
 * 描述：发布
 */
public class Publisher implements Searchable {

    /**
     * Key inside each record's data that maps a picture path to its server id. It is removed
     * before the text request is sent.
     */
    private static final String KEY_FILE_ID_MAP = "fileIds";

    /**
     * Maps each tag to the logged-in user's tree of pending publishes, loaded again at each login.
     * getMap() builds it lazily, and save() writes nothing until it exists.
     */
    private static Map<String, TreeNode<Publisher>> map;

    /**
     * 获取发布树
     *
     * @return 发布树
     */
    private static Map<String, TreeNode<Publisher>> getMap() {
        if (null == map) {
            // 需要重新加载
            synchronized (Publisher.class) {
                if (null == map) {
                    // 重新加载
                    map = new HashMap<>();
                    // All three tags must be in place before the stored log is replayed, because
                    // the constructor looks up its tag here and would fail on a missing one.
                    map.put("posts/publish", new TreeNode<Publisher>());
                    map.put("Auction/publish", new TreeNode<Publisher>());
                    map.put("invite/publish", new TreeNode<Publisher>());

                    String log = App.getSuite().getUserPreferences().getString("oldwine.post.publish.log", null);
                    if (null != log) {
                        JSONObject jo = new JSONObject(log);
                        String k;
                        JSONArray ja;
                        for (Object key : jo.keySet()) {
                            k = (String) key;
                            ja = jo.getJSONArray(k);
                            for (int i = 0; i < ja.length(); i++) {
                                // Replaying an entry re-runs the constructor, which keeps its
                                // file-id map, so only pictures without an id are uploaded again;
                                // save() runs once per entry. map is already assigned here, so the
                                // nested getMap() calls return it instead of rebuilding it.
                                new Publisher(k, ja.getJSONObject(i));
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Loads the pending records of the user now logged in from the preferences and resumes them.
     */
    public static void load() {
        map = null;
        getMap();
    }

    public static TreeNode<Publisher> getTree(String tag) {
        return getMap().get(tag);
    }

    /**
     * Inverse of getUploadType(): 1 is post, 2 is invite, 3 is auction. Any other type gives null,
     * and getTree(null) then returns null.
     */
    public static String getTagByFileType(int type) {
        String s;
        switch (type) {
            case 1:// 帖子
                s = "posts/publish";
                break;
            case 2:// 求购、邀请
                s = "invite/publish";
                break;
            case 3://拍卖
                s = "Auction/publish";
                break;
            default:
                s = null;
        }
        return s;
    }

    /**
     * 保存发布记录
     */
    public static void save() {
        // Writes each tag's pending records, file-id maps included, under the same preference key
        // that getMap() reads. commit() writes synchronously. Logged out there are no user
        // preferences; the user's records are loaded again at the next login.
        if (null != map && App.getSuite().isLogined()) {
            JSONObject jo = new JSONObject();
            JSONArray ja;
            for (String key : map.keySet()) {
                ja = new JSONArray();
                for (Publisher pp : map.get(key).getChildren()) {
                    ja.put(pp.data);
                }
                jo.put(key, ja);
            }
            App.getSuite().getUserPreferences().edit().putString("oldwine.post.publish.log", jo.toString()).commit();
        }
    }

    /**
     * 发布帖子
     */
    public static Publisher publishPost(int categoryId, String title, String content, JSONArray pics) {
        // 申请客户端标识
        String uuid = UUID.randomUUID().toString();
        // 使用这些参数，提交post
        Publisher p = new Publisher("posts/publish", new JSONObject().
                put("cate_id", categoryId).
                put("title", title).
                put("content", content).
                put("pics", pics).
                put("client_id", uuid));
        // Construction has already saved the record and started the uploads or the request.
        // client_id is the record's key in the tree.
        return p;
    }

    /**
     * 发布拍卖
     *
     * @param title 标题
     */
    public static Publisher publishAuction(String title, String content, int minPrice, int addPrice, int startPrice, long endTime, boolean freeShip, JSONArray pics) {
        // 申请客户端标识
        String uuid = UUID.randomUUID().toString();
        // 使用这些参数，提交post
        Publisher publisher = new Publisher("Auction/publish", new JSONObject().
                put("title", title).
                put("content", content).
                put("min_price", minPrice).
                put("add_price", addPrice).
                put("start_price", startPrice).
                put("end_time", endTime).
                put("free_shipping", freeShip ? 1 : 2).
                put("pics", pics).
                put("client_id", uuid));
        // free_shipping is sent as 1 for true and 2 for false.
        return publisher;
    }

    /**
     * 发布邀请
     *
     * @param title 标题
     */
    public static Publisher publishInvite(String title, String content, long dateTime, String address,
                                          int min, int max, String cost, JSONArray pics) {
        // 申请客户端标识
        String uuid = UUID.randomUUID().toString();
        // 使用这些参数，提交post
        Publisher publisher = new Publisher("invite/publish", new JSONObject().
                put("title", title).
                put("content", content).
                put("date_time", dateTime).
                put("address", address).
                put("min_num", min).
                put("max_num", max).
                put("cost", cost).
                put("pics", pics).
                put("client_id", uuid));
        return publisher;
    }

    /**
     * Serves both as the request body and as the persisted record.
     */
    private JSONObject data;
    private String tag;

    /**
     * 私有构造，初始化
     *
     * @param tag  tag
     * @param data data
     */
    private Publisher(String tag, JSONObject data) {
        // The record joins the tree and is saved before any upload starts, so it survives a
        // restart. With no pictures, uploadFiles() sends at once and removes the record again
        // before the event is posted.
        this.tag = tag;
        this.data = data;
        if (!data.has(KEY_FILE_ID_MAP))
            data.put(KEY_FILE_ID_MAP, new JSONObject());
        getMap().get(tag).addChild(this);
        // 保存记录
        save();
        // 上传文件并发送
        uploadFiles();

        // 发送发布事件
        try {
            // Event failures are only reported, so the constructor does not throw after the record
            // is stored.
            App.getEventBus().post(new Event.PublishEvent(tag));
        } catch (Exception e) {
            App.getInfoHandler().handleException(e);
        }
    }

    /**
     * 上传文件并发起请求
     */
    private void uploadFiles() {
        // "pics" must be an array of local paths. An empty array sends immediately.
        JSONArray pics = data.getJSONArray("pics");
        JSONObject fileIdMap = data.getJSONObject(KEY_FILE_ID_MAP);
        // 是否所有图片都已有id
        boolean finishUpload = true;
        JSONArray picIds = new JSONArray();
        for (int i = 0; i < pics.length(); i++) {
            String path = pics.getString(i);
            if (fileIdMap.has(path)) {
                picIds.put(fileIdMap.getInt(path));
            } else {
                // 需要等待
                finishUpload = false;
                // 上传文件
                File file = new File(path);
                // Starts one upload per path that has no id yet. The id comes back through
                // setPictureId().
                new OldWineFile(App.getSuite().getIcc(), getUploadType(), file, data.getString("client_id"))
                        .setMaxCount(pics.length()).upload(true);
            }
        }
        if (finishUpload) {
            sendText(picIds);
        }
    }

    /**
     * 为文件树中的pictureFile赋予id
     *
     * @param path 文件的mapKey
     * @param id   文件的服务器上的id
     */
    public synchronized void setPictureId(String path, int id) {
        // Synchronized because several uploads report back. Earlier calls return at the first path
        // without an id, and only the call that fills the last missing id reaches sendText().
        JSONObject fileIdMap = data.getJSONObject(KEY_FILE_ID_MAP);
        fileIdMap.put(path, id);
        // 保存
        save();
        JSONArray pics = data.getJSONArray("pics");
        JSONArray picIds = new JSONArray();
        for (int i = 0; i < pics.length(); i++) {
            String string = pics.getString(i);
            if (!fileIdMap.has(string)) {
                return;
            }
            picIds.put(fileIdMap.getInt(string));
        }
        // 结束图片上传
        sendText(picIds);
    }

    /**
     * 发送文字内容
     *
     * @param picIds 文件id
     */
    private void sendText(JSONArray picIds) {
        // 把自己从树中删除
        getMap().get(tag).removeChild(getKey());
        // 保存
        save();
        // 删除id映射
        data.remove(KEY_FILE_ID_MAP);
        // 发送
        App.getSuite().getIcc().new TextRequest().append(tag, data.put("pics", picIds), null).send(true, null);
    }

    /**
     * Drops the record, also from the stored log.
     */
    public void fail(File file) {
        // 把自己从树中删除
        getMap().get(tag).removeChild(getKey());
        save();

        // 发送发布事件
        try {
            App.getEventBus().post(new Event.PublishEvent(tag));
        } catch (Exception e) {
            App.getInfoHandler().handleException(e);
        }
    }

    /**
     * Upload type per tag, mirroring getTagByFileType(). Returns 0 for an unknown tag.
     */
    private int getUploadType() {
        return "posts/publish".equals(tag) ? 1 : "invite/publish".equals(tag) ? 2
                : "Auction/publish".equals(tag) ? 3 : 0;
    }

    /**
     * client_id is the child key used by removeChild in sendText() and fail().
     */
    @Override
    public Object getKey() {
        return data.getString("client_id");
    }

    public JSONObject getData() {
        return data;
    }
}
