package app.download;

/**
 * Drawable resource ids.
 */
public abstract class DrawableIds {

     

   /**
    * Each value must equal a drawable id in the compiled resources. A stale value loads the wrong
    * image or fails the lookup.
    */
   public static int drawableIdA = 2131230850;
    public static int drawableIdB = 2131230852;
    public static int drawableIdC = 2131230889;
    public static int drawableIdD = 2131230890;
    public static int drawableIdE = 2131230892;
    public static int drawableIdF = 2131230893;
    public static int drawableIdG = 2131230894;
    public static int drawableIdH = 2131230895;
    public static int drawableIdI = 2131230896;

    
}
