/*
 * Keeps drawable resource ids in public static ints. The literal values stay fixed whatever the
 * build produces, while the fields taken from R.drawable get the ids the build generates.
 */
package app.download;

import it.bridelin.offline.R;

/**
 * Drawable resource ids.
 */
public abstract class DrawableIds {

     

   /**
    * Literal ids must be kept equal to the built drawables by hand; an id with no drawable makes a
    * lookup throw Resources.NotFoundException.
    */
   public static int downloadAllIcon = 2131230850;
    public static int closeIcon = 2131230852;
    public static int ic_btn_gray_pause = 2131230889;
    public static int ic_btn_gray_play = 2131230890;
    public static int progressFrame1 = 2131230892;
    public static int progressFrame2 = 2131230893;
    public static int progressFrame3 = 2131230894;
    public static int progressFrame4 = 2131230895;
    public static int progressFrame5 = 2131230896;

    /**
     * Names the screens read, bound to the resources that aapt builds.
     */
    public static int notificationIcon = R.drawable.notification_icon;
    public static int shortcutIcon = R.drawable.shortcut_icon;
}
