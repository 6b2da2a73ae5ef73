/*
 * Holds four view resource ids as public, non-final static int fields.
 */
package app.ids;

public abstract class ResourceIds {
    public static int idFourth = 2131296336;
    public static int idThird  = 2131296455;
    public static int idSecond = 2131296529;
    public static int idFirst  = 2131296543;
}
