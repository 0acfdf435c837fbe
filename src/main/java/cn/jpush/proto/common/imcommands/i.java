/*
 * Turns JSON into IM command objects chosen by a numeric type code, and back into JSON. The static
 * a(String, int) maps each type code to one concrete subclass and casts the result of the shared
 * e_2 for that class to i. e() hands the current object to the same e_2 to get its string form. An
 * object keeps a callback and the int h_2, and a(String) joins f_3 with the subclass's a(g_2,
 * appKey) result into a commands.c. Subclasses supply only the abstract a(long, String).
 */
package cn.jpush.proto.common.imcommands;

import cn.jpush.im.api.BasicCallback;

public abstract class i {
    private static final String z;
    static
    {
        // Builds z once per class load by XORing each character with a key picked by its position
        // modulo 5 and writing it back into the same array.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        if(length <= 1 || length > index)
        {
            do
            {
                int position = index;
                char[] buffer = chars;
                for(;;)
                {
                    char current = buffer[index];
                    int key;
                    switch(position % 5)
                    {
	                case 0:
	                    key = 63;
	                    break;

	                case 1:
	                    key = 117;
	                    break;

	                case 2:
	                    key = 71;
	                    break;

	                case 3:
	                    key = 4;
	                    break;

	                default:
	                    key = 6;
	                    break;
                    }
                    buffer[index] = (char) (key ^ current);
                    // The inner loop exits after one character whenever length is non-zero, so the
                    // outer do-while is what walks index through every character exactly once.
                    index = position + 1;
                    if(length != 0)
                    {
                    	break;
                    }
                    buffer = chars;
                    position = index;
                    index = length;
                }
            } while(length > index);
        }
        // The interned z is only used as a prefix in the message printed for an unmapped type
        // code.
        z = (new String(chars)).intern();
    }

    @com.google.gson.jpush.annotations.a
    protected long f_3 = 0L;
    @com.google.gson.jpush.annotations.a
    protected long g_2 = 0L;

    protected int h_2;
    protected BasicCallback i;

    abstract h a(long sessionId, String appKey);

    /**
     * Joins this object's fields with the subclass result, so f_3 and g_2 must be set before
     * calling it.
     */
    public final cn.jpush.proto.common.commands.c a(String appKey) {
        return new cn.jpush.proto.common.commands.c(f_3,
                a(g_2, appKey));
    }

    public final void a(BasicCallback callback) {
        i = callback;
    }

    protected static com.google.gson.jpush.f e_2 = new com.google.gson.jpush.f();

    /**
     * Eleven codes are mapped (1 to 4, 8 to 12, 18 and 19). Any other code prints z followed by
     * the code and returns null, so callers must handle null.
     */
    public static i a(String json, int type) {
        Class c = null;
        switch (type) {
            case 1:
                c = j.class;
                break;
            case 2:
                c = k.class;
                break;
            case 3:
                c = m.class;
                break;
            case 4:
                c = g.class;
                break;
            case 8:
                c = c.class;
                break;
            case 9:
                c = f.class;
                break;
            case 10:
                c = b.class;
                break;
            case 11:
                c = e.class;
                break;
            case 12:
                c = n.class;
                break;
            case 18:
                c = a.class;
                break;
            case 19:
                c = d.class;
                break;
            default:
                System.out.println(z + type);
                return null;
        }
        // The result is cast to i, which holds because every mapped class is in the i package
        // hierarchy expected by callers.
        return (i) e_2.a(json, c);
    }

    public final String e() {
        // Uses the same static e_2 as a(String, int), so the string form lines up with what that
        // method reads.
        return e_2.a(this).toString();
    }

    public final int f() {
        return h_2;
    }

    public final BasicCallback g() {
        return i;
    }

}
