package com.galleno.android.oldwine.widget.chatbar;

/**
 * 聊天栏回调
 *
 */
public interface OnChatBarCallback {

    /**
     * 多媒体按钮被点击
     */
    public void onMediaBtnClick();

    /**
     * 发送语音
     *
     * @param time
     * @param path
     */
    public void onSendVoice(float time, String path);

    /**
     * 发送内容后，清空输入框
     *
     * @param content
     */
    public boolean onSendTextThenClean(String content);
}
