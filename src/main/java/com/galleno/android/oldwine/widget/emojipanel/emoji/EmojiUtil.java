/*
 * Keeps a process-wide emoji table, parsed once from the emoji XML resource, and uses it to
 * replace emoji characters in text with image spans. initEmoji fills the ordered list, the
 * code-point-to-drawable map and the page count. getEmojiList serves that list in pages of 32, and
 * the setEmojiText variants pass text through addEmojis, which looks up each code point in the
 * map. All state is static, so one parse serves every panel and text view, and mContext holds the
 * context most recently passed to initEmoji.
 */
package com.galleno.android.oldwine.widget.emojipanel.emoji;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import com.galleno.android.oldwine.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EmojiUtil {

    /**
     * Keys are code points and values are drawable ids; 230 is only the initial capacity.
     */
    private static SparseIntArray sEmojisMap = new SparseIntArray(230);
    private static List<Emoji> mEmojis;
    private static int emojiCount = 0;
    private static final int PAGE_SIZE = 32;
    public static int pageCount = 0;
    public static Context mContext;

    public static void initEmoji(Context context){
        mContext = context;
        // mContext is replaced on every call, but the XML is parsed only the first time.
        if(mEmojis == null){
            mEmojis = new ArrayList<>();
            pullXml(context);
        }
    }

    private static void pullXml(Context context){
        XmlResourceParser parser  = context.getResources().getXml(R.xml.emoji);
        try {
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                // Each exp element is read by attribute position: the first attribute is both the
                // emoji name and the drawable resource name, and the fifth is the hex code point.
                if (parser.getEventType() == XmlPullParser.START_TAG && TextUtils.equals(parser.getName(), "exp")) {
                    String nameStr = parser.getAttributeValue(0);
                    Emoji emoji = new Emoji(nameStr, parser.getAttributeValue(4), context.getResources().getIdentifier(
                            nameStr, "drawable", context.getPackageName()));
                    // getIdentifier yields 0 when no drawable has that name, and addEmojis treats
                    // a 0 value as no emoji. Such entries stay in the list but are never drawn
                    // inside text.
                    sEmojisMap.put(Integer.valueOf(emoji.getUnified(), 16), emoji.getResId());
                    mEmojis.add(emoji);
                }
                parser.next();
            }
        } catch (XmlPullParserException e) {
            // Parse errors are only logged. Entries read before the failure stay loaded, and the
            // page count below is still computed from them.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        parser.close();

        //计算页数
        if(mEmojis != null) {
            emojiCount = mEmojis.size();
            // Ceiling division: 230 emojis give 7 full pages plus one page of 6, so pageCount is
            // 8, while 224 give exactly 7.
            if (emojiCount % PAGE_SIZE == 0) {
                pageCount = emojiCount / PAGE_SIZE;
            } else {
                pageCount = emojiCount / PAGE_SIZE + 1;
            }
        }

    }

    /**
     * Returns a view of the shared list, not a copy. For page 7 of 230 emojis, start is 224 and
     * end 256 is clamped to 230, giving 6 items.
     */
    public static List<Emoji> getEmojiList(int page){
        int end = (page+1)*PAGE_SIZE;
        if(end >= emojiCount){
            end = emojiCount;
        }
        return  mEmojis.subList(page* PAGE_SIZE,end);
    }

    public static int getEmojiCount() {
        return emojiCount;
    }

    public static SparseIntArray getEmojisMap() {
        return sEmojisMap;
    }

    public static void setEmojiText(String source,TextView mTextView){
        // Lets these helpers work before any panel has been built, by loading the table with the
        // view's own context.
        if(mContext == null){
            initEmoji(mTextView.getContext());
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(source);
        // Here the emoji images are drawn 10dp larger than the text. The next overload takes the
        // size directly, and the EditText one uses the text size itself.
        int oneMoreSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,mContext.getResources().getDisplayMetrics());
        int size = (int)(mTextView.getTextSize() + oneMoreSize);
        EmojiUtil.addEmojis(mContext, sb, size, (int)mTextView.getTextSize(), 0, -1);
        mTextView.setText(sb);
    }

    public static void setEmojiText(String source,TextView mTextView,int emojiSize){
        if(mContext == null){
            initEmoji(mTextView.getContext());
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(source);
        EmojiUtil.addEmojis(mContext, sb, emojiSize, (int)mTextView.getTextSize(), 0, -1);
        mTextView.setText(sb);
    }

    public static void setEmojiText(String source,EditText mTextView){
        if(mContext == null){
            initEmoji(mTextView.getContext());
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(source);
        EmojiUtil.addEmojis(mContext, sb, (int)mTextView.getTextSize(), (int)mTextView.getTextSize(), 0, -1);
        mTextView.setText(sb);
    }

    /**
     * Add emojis for a Spannable instance.
     * 对一个Spannable进行表情转化 Start with first character and and end with last
     * character.
     *
     * @param context  Context
     * @param text     Spannable where to replace emojis
     * @param emojiSize 实际占用的大小
     * @param textSize 文字大小
     * @param index    Start position where emoji should be added
     * @param length   Length of the text for emoji additions
     */
    public static void addEmojis(Context context, Spannable text, int emojiSize, int textSize, int index, int length) {

        // A negative length, or one that reaches past the end, means everything from index to the
        // end is processed. For 10 chars, index 2 and length -1, 8 chars are scanned.
        int textLength = text.length();
        int textLengthToProcessMax = textLength - index;
        int textLengthToProcess = (length < 0 || length >= textLengthToProcessMax) ? textLengthToProcessMax
                : length;

        // remove spans throughout the text view
        EmojiconSpan[] oldSpans = text.getSpans(0, textLength, EmojiconSpan.class);
        // Old spans are removed across the whole text, not only the processed range, so a call on
        // part of the text also drops emoji images outside it.
        for (int i = 0; i < oldSpans.length; i++) {
            text.removeSpan(oldSpans[i]);
        }

        int skip;
        for (int i = index; i < index + textLengthToProcess; i += skip) {
            skip = 0;
            int unicode = 0;
            int resource = 0;
            if (resource == 0) {
                // codePointAt joins a surrogate pair into one code point, and skip becomes 2 for
                // it, so the span then covers both chars.
                unicode = Character.codePointAt(text, i);
                skip = Character.charCount(unicode);
                // Code points of 0xff and below (ASCII and Latin-1) are never looked up.
                if(unicode > 0xff)
                    resource = getEmojiResource(context, unicode);
                if (resource == 0 && i + skip < index + textLengthToProcess) {
                    int followUnicode = Character.codePointAt(text, i + skip);
                    if (followUnicode == '⃣') {
                        int followSkip = 0;
                        skip += followSkip;
                    } else {
                        int followSkip = 0;
                        skip += followSkip;
                    }
                }
            }
            if (resource > 0) {
                text.setSpan(new EmojiconSpan(context, resource, emojiSize, textSize), i, i + skip,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * SparseIntArray.get returns 0 for a code point that is not in the table, and the caller reads
     * 0 as no emoji.
     */
    private static int getEmojiResource(Context context, int codePoint) {
        return sEmojisMap.get(codePoint);
    }

    /**
     * Needs initEmoji to have run, since it reads mContext. Below xhigh density it returns 28dp
     * converted to pixels, otherwise 33dp.
     */
    public static int getEmojiItemSize() {
        if (mContext.getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XHIGH) {
            return getTypeValue(28);
        } else {
            return getTypeValue(33);
        }
    }

    private static int getTypeValue(int size) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, mContext.getResources().getDisplayMetrics());
    }
}
