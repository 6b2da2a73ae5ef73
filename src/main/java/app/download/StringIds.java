package app.download;

/**
 * String resource ids.
 */
public abstract class StringIds {
	 
	
	/**
	 * Each value must equal a string id in the compiled resources. With a stale value, getString
	 * and similar lookups throw Resources.NotFoundException or return the wrong text.
	 */
	public static int stringIdA = 2131689501;
	public static int stringIdB = 2131689503;
	public static int stringIdC = 2131689506;
	public static int stringIdD = 2131689509;
	public static int stringIdE = 2131689520;
	public static int stringIdF = 2131689521;
	public static int stringIdG = 2131689545;
	public static int stringIdH = 2131689551;
	public static int stringIdI = 2131689556;
	public static int stringIdJ = 2131689557;
	public static int stringIdK = 2131689558;
	public static int stringIdL = 2131689559;
	public static int stringIdM = 2131689560;
	public static int stringIdN = 2131689561;
	public static int stringIdO = 2131689563;
	public static int stringIdP = 2131689564;
	public static int stringIdQ = 2131689565;
	public static int stringIdR = 2131689567;
	public static int stringIdS = 2131689568;
	public static int stringIdT = 2131689569;
	public static int stringIdU = 2131689570;
	public static int stringIdV = 2131689571;
	public static int stringIdW = 2131689574;
	public static int stringIdX = 2131689575;
	public static int stringIdY = 2131689576;
	public static int stringIdZ = 2131689578;
	/**
	 * These are plain static fields, not constants. Each read goes through the field, so an
	 * assignment anywhere changes the text every later lookup returns.
	 */
	public static int stringIdUpperA = 2131689579;
	public static int stringIdUpperB = 2131689580;
	public static int stringIdUpperC = 2131689581;
	public static int stringIdUpperD = 2131689582;
	public static int stringIdUpperE = 2131689584;
	public static int stringIdUpperF = 2131689585;
	public static int stringIdUpperG = 2131689586;
	public static int stringIdUpperH = 2131689587;
	public static int stringIdUpperI = 2131689600;
	public static int stringIdUpperJ = 2131689607;
	public static int stringIdUpperK = 2131689609;
	public static int stringIdUpperL = 2131689612;
	public static int stringIdUpperM = 2131689616;
	public static int stringIdUpperN = 2131689617;
	public static int stringIdUpperO = 2131689619;
	public static int stringIdUpperP = 2131689620;
	public static int stringIdUpperQ = 2131689621;
	public static int stringIdUpperR = 2131689629;
	public static int stringIdUpperS = 2131689630;
	public static int stringIdUpperT = 2131689633;
	public static int stringIdUpperU = 2131689634;
	public static int stringIdUpperV = 2131689635;
	public static int stringIdUpperW = 2131689641;
	public static int stringIdUpperX = 2131689642;
	public static int stringIdUpperY = 2131689646;
	public static int stringIdUpperZ = 2131689651;
	/**
	 * Names after stringIdUpperZ continue with a 0 suffix, starting again at A.
	 */
	public static int stringIdA0 = 2131689652;
	public static int stringIdB0 = 2131689653;
	public static int stringIdC0 = 2131689655;
	public static int stringIdD0 = 2131689656;
	public static int stringIdE0 = 2131689657;
	public static int stringIdF0 = 2131689660;
	public static int stringIdG0 = 2131689661;
	public static int stringIdH0 = 2131689662;
	public static int stringIdI0 = 2131689663;
	public static int stringIdJ0 = 2131689664;
	public static int stringIdK0 = 2131689665;
	public static int stringIdL0 = 2131689666;
	public static int stringIdM0 = 2131689667;
	public static int stringIdN0 = 2131689671;
	public static int stringIdO0 = 2131689686;
	public static int stringIdP0 = 2131689688;
	public static int stringIdQ0 = 2131689689;
	public static int stringIdR0 = 2131689692;
	public static int stringIdS0 = 2131689695;
	public static int stringIdT0 = 2131689698;
	public static int stringIdU0 = 2131689701;
	public static int stringIdV0 = 2131689704;
	public static int stringIdW0 = 2131689707;
	public static int stringIdX0 = 2131689710;
	public static int stringIdY0 = 2131689713;
	public static int stringIdZ0 = 2131689715;
	public static int stringIdUpperA0 = 2131689716;
	public static int stringIdUpperB0 = 2131689719;
	public static int stringIdUpperC0 = 2131689722;
	public static int stringIdUpperD0 = 2131689725;
	public static int stringIdUpperE0 = 2131689732;
	public static int stringIdUpperF0 = 2131689735;
	public static int stringIdUpperG0 = 2131689743;
	public static int stringIdUpperH0 = 2131689744;
	public static int stringIdUpperI0 = 2131689745;
	public static int stringIdUpperJ0 = 2131689759;

    
	
    
}
