/*
 * Holds one emoji entry, namely its name, hex code point string and drawable id, and derives a
 * text form from the hex string into emojiSign. Only the constructor computes emojiSign, so later
 * setName, setUnified or setResId calls leave it unchanged.
 */
package com.galleno.android.oldwine.widget.emojipanel.emoji;

public class Emoji {
    private String name;
    private String unified;
    private int resId;
    private String emojiSign;

    public Emoji(String name, String unified, int resId) {
        this.name = name;
        this.unified = unified;
        this.resId = resId;

        // Four hex digits become one char. Five digits, such as 1F600, give a code point above
        // 0xFFFF. Any other length, or null, leaves emojiSign null.
        if (unified != null){
            if(unified.length() == 5){
                fromCodePoint(Integer.valueOf(unified, 16));
            }else if(unified.length() == 4){
                int codePoint = Integer.valueOf(unified, 16);
                fromChar((char) codePoint);
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnified() {
        return unified;
    }

    public void setUnified(String unified) {
        this.unified = unified;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public String getEmojiSign() {
        return emojiSign;
    }

    public void fromCodePoint(int codePoint) {
        emojiSign = newString(codePoint);
    }

    public String newString(int codePoint) {
        // Code points above 0xFFFF need two chars (a surrogate pair), so Character.toChars builds
        // them instead of a single cast.
        if (Character.charCount(codePoint) == 1) {
            return String.valueOf((char) codePoint);
        } else {
            return new String(Character.toChars(codePoint));
        }
    }

    public void fromChar(char value) {
        emojiSign = Character.toString(value);
    }
}
