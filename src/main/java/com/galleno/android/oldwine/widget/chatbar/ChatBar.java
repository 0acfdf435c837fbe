/*
 * Inflates a caller-given layout into this bar and switches it between typed text, a hold-to-talk
 * speech button and an emoji panel. It hands send, voice and media actions to an
 * OnChatBarCallback. setLayoutResource must be called first, because it sets up the input manager,
 * preferences, emoji panel and monitored layout, and wires every listener. Keyboard visibility is
 * worked out from height reports of the MonitorLayout parent: the first tall report becomes
 * windowHeight, and a later shorter one gives keyboardHeight. keyboardHeight is saved, sizes the
 * emoji panel, and shrinks the monitored layout so the keyboard or panel fits below it.
 */
package com.galleno.android.oldwine.widget.chatbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.widget.chatbar.speech.SpeechButton;
import com.galleno.android.oldwine.widget.emojipanel.EmojiPanel;
import com.galleno.android.oldwine.widget.emojipanel.emoji.Emoji;
import com.galleno.android.oldwine.widget.emojipanel.emoji.EmojiUtil;
import com.galleno.android.oldwine.widget.monitorlayout.MonitorLayout;

/**
 * 聊天输入框
 *
 */
public class ChatBar extends LinearLayout implements
        View.OnClickListener, SpeechButton.AudioFinishiListener, TextWatcher, MonitorLayout.OnLayoutHeightChangeListener {

    /**
     * Null until setOnChatBarCallback; while null, media clicks still close the panel and
     * keyboard, but send and voice results are dropped.
     */
    private OnChatBarCallback mOnChatBarCallback;

    private SpeechButton btn_speech;
    private ImageButton ibtn_emoji;
    private ImageButton ibtn_input;
    private ImageButton ibtn_image;
    private Button btn_send;
    private EditText et_content;
    /**
     * Must be an EmojiPanel, since it is cast to one to set its height; its visibility is the
     * emoji-mode state.
     */
    private View view_emojipanel;

    /**
     * Its parent must be a MonitorLayout, and its layout params must be
     * RelativeLayout.LayoutParams, because both are cast.
     */
    private RelativeLayout mMonitorLayout;

    private InputMethodManager imm;

    private View mRootView;
    private int resourceId = 0;

    /**
     * Stays 0 until onHeightChange sees a height above two thirds of the screen.
     */
    private int windowHeight = 0;
    private int keyboardHeight = 0;
    /**
     * Set only from height reports, not from the show or hide calls, so it lags behind those calls
     * until the layout changes.
     */
    private boolean isKeyboardShown = false;

    /**
     * Keeps "KeyboardHeight" across sessions so the emoji panel can be sized before the keyboard
     * is measured again.
     */
    private SharedPreferences mySharedPreferences;

    public ChatBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChatBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatBar(Context context) {
        super(context);
    }

    /**
     * The input manager and preferences must be set before initView, which reads the preferences.
     */
    public void setLayoutResource(int resource, View emojiPanel, ViewGroup monitorLayout) {
        resourceId = resource;
        view_emojipanel = emojiPanel;
        this.mMonitorLayout = (RelativeLayout) monitorLayout;
        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mySharedPreferences = getContext().getSharedPreferences("chat.ini", Context.MODE_PRIVATE);
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        // Inflated with no parent and then added with addView, so the layout_* attributes of the
        // inflated root are not applied.
        mRootView = LayoutInflater.from(getContext()).inflate(resourceId, null);

        // 实例化
        btn_speech = (SpeechButton) mRootView.findViewById(R.id.btn_speech);
        ibtn_emoji = (ImageButton) mRootView.findViewById(R.id.ibtn_emoji);
        ibtn_input = (ImageButton) mRootView.findViewById(R.id.ibtn_input);
        ibtn_image = (ImageButton) mRootView.findViewById(R.id.ibtn_image);
        btn_send = (Button) mRootView.findViewById(R.id.btn_send);
        et_content = (EditText) mRootView.findViewById(R.id.et_content);

        // 事件监听
        ibtn_emoji.setOnClickListener(this);
        ibtn_input.setOnClickListener(this);
        ibtn_image.setOnClickListener(this);
        btn_send.setOnClickListener(this);
        et_content.setOnClickListener(this);
        btn_speech.setAudioFinishiListener(this);
        ((MonitorLayout) mMonitorLayout.getParent()).setOnLayoutHeightChangeListener(this);
        et_content.addTextChangedListener(this);
        addView(mRootView);

        // 读取本地保存的键盘高度
        int height = mySharedPreferences.getInt("KeyboardHeight", 0);
        // 0 means no height has been saved yet. The text box then takes focus instead, so a
        // keyboard measurement can be taken.
        if (height == 0) {
            et_content.requestFocus();// 让内容控件获取焦点
        } else {
            // windowHeight is still 0 here, because the height listener was only just registered.
            keyboardHeight = height;
            ((EmojiPanel) view_emojipanel).setEmojiPanelHeight(keyboardHeight, windowHeight - keyboardHeight);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibtn_emoji) {
            // 表情按钮
            // 显示表情
            toggleEmojiPanel();

        } else if (v.getId() == R.id.ibtn_input) {
            // 切换输入方式：语音或输入
            // 根据当前界面上哪种输入方式来决定切换后的方式
            toggleInputMethod();

        } else if (v.getId() == R.id.ibtn_image) {
            // 多媒体按钮
            hideEmojiPanel(false);
            hideKeyBoard();
            if (mOnChatBarCallback != null) {
                mOnChatBarCallback.onMediaBtnClick();
            }

        } else if (v.getId() == R.id.btn_send) {
            // 发送按钮
            if (mOnChatBarCallback != null) {
                // The button is disabled while the callback runs. The text is cleared only if the
                // callback returns true, and the button is re-enabled either way.
                btn_send.setEnabled(false);
                if (mOnChatBarCallback.onSendTextThenClean(et_content.getText().toString())) {
                    et_content.setText("");
                }
                btn_send.setEnabled(true);
            }

        } else if (v.getId() == R.id.et_content) {
            // 输入框
            hideEmojiPanel(true);
        }
    }

    /**
     * 切换表情面板的显示/隐藏
     */
    private void toggleEmojiPanel() {
        if (isEmojiMode()) {
            hideEmojiPanel(false);

        } else {
            // Opening the panel also leaves speech mode. The send button replaces the media button
            // only when text is present.
            showEmojiPanel();
            showContentBox();
            hideSpeechBtn();
            if (showSendBtn()) {
                hideMediaIbtn();
            }
        }
    }

    /**
     * 切换输入方式
     */
    private void toggleInputMethod() {
        // Leaving text mode closes the panel and keyboard and restores full height. Entering text
        // mode shows the box but does not open the keyboard.
        if (isEditMode()) {
            if (isEmojiMode()) {
                hideEmojiPanel(false);
            }
            if (isKeyboardShown) {
                hideKeyBoard();
            }
            setContentHeight(windowHeight);

            showSpeechBtn();
            hideContentBox();

            showMediaIBtn();
            hideSendBtn();

        } else {
            showContentBox();
            hideSpeechBtn();
            if (showSendBtn()) {
                hideMediaIbtn();
            }
        }
    }

    /**
     * 是否为键盘输入模式
     */
    private boolean isEditMode() {
        // isShown is false if any ancestor is hidden, so both modes read false while the bar
        // itself is hidden.
        return et_content.isShown();
    }

    /**
     * 是否显示表情面板
     */
    private boolean isEmojiMode() {
        return view_emojipanel.isShown();
    }

    /**
     * 显示表情面板
     */
    private void showEmojiPanel() {
        // If the keyboard is open, the content is already shrunk by keyboardHeight. Hiding it
        // later reports windowHeight, and onHeightChange then leaves the height alone because the
        // panel is visible.
        if (!isKeyboardShown) {
            setContentHeight(windowHeight - keyboardHeight);
        }
        view_emojipanel.setVisibility(View.VISIBLE);
        hideKeyBoard();
    }

    /**
     * 隐藏表情面板
     *
     * @param isOpenKeyboard 是否将要打开键盘
     */
    private void hideEmojiPanel(boolean isOpenKeyboard) {
        view_emojipanel.setVisibility(View.GONE);
        // Restores full height only when no keyboard is taking the space, and when none is about
        // to.
        if (!isKeyboardShown && !isOpenKeyboard) {
            setContentHeight(windowHeight);
        }
    }

    /**
     * 显示聊天输入框
     */
    private void showContentBox() {
        et_content.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏聊天输入框
     */
    private void hideContentBox() {
        et_content.setVisibility(View.GONE);
    }

    /**
     * 显示录音按钮
     */
    private void showSpeechBtn() {
        btn_speech.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏录音按钮
     */
    private void hideSpeechBtn() {
        btn_speech.setVisibility(View.GONE);
    }

    /**
     * 显示多媒体按钮
     */
    private void showMediaIBtn() {
        ibtn_image.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏多媒体按钮
     */
    private void hideMediaIbtn() {
        // INVISIBLE keeps the button's space in the layout, unlike the GONE used for the text box
        // and speech button.
        ibtn_image.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示发送按钮
     */
    private boolean showSendBtn() {
        boolean result = false;
        // Returns true only for non-empty text. It never hides the send button itself, so callers
        // handle the empty case.
        if (et_content.getText().toString().length() > 0) {
            btn_send.setVisibility(View.VISIBLE);
            result = true;
        }
        return result;
    }

    /**
     * 隐藏发送按钮
     */
    private void hideSendBtn() {
        btn_send.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示键盘
     *
     * @return 是否成功
     */
    private boolean showKeyboard() {
        return imm.showSoftInput(et_content, InputMethodManager.SHOW_FORCED);
    }

    /**
     * 隐藏键盘
     *
     * @return 是否成功
     */
    private boolean hideKeyBoard() {
        // Uses et_content's window token, so it works only while the text box is attached to a
        // window.
        return imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
    }

    /**
     * 录音完成，发送语音
     */
    @Override
    public void onRecordFinish(float time, String filepath) {
        if (mOnChatBarCallback != null) {
            mOnChatBarCallback.onSendVoice(time, filepath);
        }
    }

    public void setOnChatBarCallback(OnChatBarCallback callback) {
        this.mOnChatBarCallback = callback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // 输入框内容改变所处理的事件
        if (showSendBtn()) {
            hideMediaIbtn();
        } else {
            hideSendBtn();
            showMediaIBtn();
        }
    }

    /**
     * 追加表情
     */
    public void appendEmoji(Emoji emoji) {
        // Emoji size in pixels is the text size plus 6sp. For example, 42px text at a scale of 3
        // gives 42 + 18 = 60, used for both width and height.
        int size = (int) et_content.getTextSize() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, getResources().getDisplayMetrics());
        SpannableStringBuilder spannable = new SpannableStringBuilder(emoji.getEmojiSign());
        EmojiUtil.addEmojis(getContext(), spannable, size, size, 0, -1);
        et_content.append(spannable);
    }

    @Override
    public void onHeightChange(View view, final int hNow) {
        // Reports at or below the threshold are ignored until windowHeight is known. For example,
        // on a 1920px screen the threshold is 1280.
        if (windowHeight == 0) {
            if (hNow > getResources().getDisplayMetrics().heightPixels * 2 / 3) {
                windowHeight = hNow;
            }
        } else {
            // A report equal to windowHeight means the keyboard closed. The resize is posted so it
            // runs after the current layout pass.
            if (hNow == windowHeight) {//收起键盘
                isKeyboardShown = false;
                if (!isEmojiMode()) {
                    mMonitorLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            setContentHeight(windowHeight);
                        }
                    });
                }

            } else if (hNow < getResources().getDisplayMetrics().heightPixels * 2 / 3) {//键盘显示出来的情况
                //撑起布局
                keyboardHeight = windowHeight - hNow;
                //修改程序中本地保存的表情高度以及选项卡的高度
                SharedPreferences.Editor mEditor = mySharedPreferences.edit();
                mEditor.putInt("KeyboardHeight", keyboardHeight);
                // commit writes synchronously, so the saved height is on disk before the panel is
                // resized.
                mEditor.commit();
                ((EmojiPanel) view_emojipanel).setEmojiPanelHeight(keyboardHeight, hNow);
                isKeyboardShown = true;
                setContentHeight(windowHeight - keyboardHeight);
            }
        }
    }

    /**
     * 设置聊天内容的高度，撑起底部
     */
    private void setContentHeight(int height) {
        // Changing the monitored layout's height is what makes room at the bottom for the keyboard
        // or emoji panel.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMonitorLayout.getLayoutParams();
        lp.height = height;
        mMonitorLayout.setLayoutParams(lp);
        mMonitorLayout.postInvalidate();
    }

    /**
     * 关闭表情面板，键盘
     */
    public void closePanel() {
        // Full height is restored only if the keyboard flag is already false; otherwise the later
        // closed-height report restores it.
        hideEmojiPanel(false);
        hideKeyBoard();
    }
}
