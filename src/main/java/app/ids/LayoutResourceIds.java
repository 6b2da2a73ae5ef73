/*
 * Holds one layout resource id in a public, non-final static field.
 */
package app.ids;

public abstract class LayoutResourceIds {
    public static int layoutMain = 2131492895;
}
