package app.download;

import it.bridelin.offline.R;

/**
 * Drawable resource ids.
 */
public abstract class DrawableIds {

     

   /**
    * Each value must equal a drawable id in the compiled resources. A stale value loads the wrong
    * image or fails the lookup.
    */
   public static int drawableIdA = 2131230850;
    public static int closeIcon = 2131230852;
    public static int drawableIdC = 2131230889;
    public static int drawableIdD = 2131230890;
    public static int drawableIdE = 2131230892;
    public static int drawableIdF = 2131230893;
    public static int drawableIdG = 2131230894;
    public static int drawableIdH = 2131230895;
    public static int drawableIdI = 2131230896;

    /**
     * Names the screens read, bound to the resources that aapt builds.
     */
    public static int downloadAllIcon = R.drawable.download_all_icon;
    public static int ic_btn_gray_pause = R.drawable.ic_btn_gray_pause;
    public static int ic_btn_gray_play = R.drawable.ic_btn_gray_play;
    public static int notificationIcon = R.drawable.notification_icon;
    public static int shortcutIcon = R.drawable.shortcut_icon;
    public static int progressFrame1 = R.drawable.progress_frame1;
    public static int progressFrame2 = R.drawable.progress_frame2;
    public static int progressFrame3 = R.drawable.progress_frame3;
    public static int progressFrame4 = R.drawable.progress_frame4;
    public static int progressFrame5 = R.drawable.progress_frame5;
}
