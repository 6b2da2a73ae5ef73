/*
 * Keeps view ids in public static ints that screens pass to lookups such as findViewById. The
 * first block holds fixed integer literals that do not follow the build, and the second takes each
 * value from the generated R.id class. extraPanel is the one field here that ProUpgradeHelper
 * reads, when it wires the panel's click to the store page.
 */
package app.download;

import it.bridelin.offline.R;

/**
 * View resource ids.
 */
public abstract class ViewIds {
	
	/**
	 * A fixed literal that must be kept equal to the built view id by hand; if no view in the
	 * hierarchy has it, findViewById returns null.
	 */
	public static int viewIdA = 2131296314;
	public static int viewIdB = 2131296317;
	public static int viewIdC = 2131296324;
	public static int viewIdD = 2131296325;
	public static int viewIdE = 2131296338;
	public static int viewIdF = 2131296339;
	public static int viewIdG = 2131296340;
	public static int viewIdH = 2131296341;
	public static int viewIdI = 2131296342;
	public static int viewIdK = 2131296344;
	public static int viewIdJ = 2131296343;
	public static int viewIdL = 2131296345;
	public static int viewIdM = 2131296346;
	public static int viewIdN = 2131296347;
	public static int viewIdO = 2131296348;
	/**
	 * searchClose and the other search ids are literals, so a layout change that renumbers those
	 * views leaves these fields pointing at nothing or at another view.
	 */
	public static int searchClose = 2131296353;
	public static int viewIdQ = 2131296355;
	public static int viewIdS = 2131296357;
	public static int viewIdR = 2131296356;
	public static int viewIdT = 2131296360;
	public static int viewIdU = 2131296361;
	public static int viewIdV = 2131296364;
	public static int viewIdW = 2131296365;
	public static int viewIdX = 2131296372;
	public static int viewIdY = 2131296373;
	public static int viewIdZ = 2131296377;
	/**
	 * customViewContainer and webViewContainer hold ids only; findViewById gives null when the
	 * current layout has no view with that id.
	 */
	public static int customViewContainer = 2131296382;
    /**
     * Read by ProUpgradeHelper.setupProLabel through findViewById: the activity passed there must
     * have a view with this id, or that call gets null and fails on setOnClickListener.
     */
    public static int extraPanel = 2131296383;
    public static int viewIdUpperC = 2131296385;
    public static int viewIdUpperD = 2131296395;
    
    
    public static int viewIdUpperE = 2131296400;
    public static int webViewContainer = 2131296404;
    public static int viewIdUpperG = 2131296405;
    
    public static int viewIdUpperH = 2131296407;
    public static int viewIdUpperI = 2131296409;
    /**
     * If menu handlers compare these values with MenuItem.getItemId, a literal that no longer
     * matches the inflated menu means that item is never recognised.
     */
    public static int menuBack = 2131296410;
    public static int viewIdUpperK = 2131296411;
    
    public static int viewIdUpperL = 2131296412;
    public static int viewIdUpperM = 2131296413;
    public static int viewIdUpperN = 2131296414;
    public static int menuClose = 2131296415;
    
    public static int menuDownload = 2131296416;
    public static int viewIdUpperQ = 2131296417;
    public static int menuTextSmaller = 2131296418;
    public static int menuTextBigger = 2131296419;
    
    public static int menuForward = 2131296420;
    public static int viewIdUpperU = 2131296421;
    public static int viewIdUpperV = 2131296422;
    public static int menuRecord = 2131296423;
    
    public static int viewIdUpperX = 2131296424;
    public static int menuSearch = 2131296425;
    public static int menuSelectText = 2131296426;
    
    public static int menuTabs = 2131296427;
    public static int viewIdB0 = 2131296428;
    public static int menuOpenBrowser = 2131296429;
    public static int viewIdD0 = 2131296430;
    
    public static int menuStopRecord = 2131296431;
    public static int menuZoomIn = 2131296432;
    public static int menuZoomOut = 2131296433;
    public static int searchNext = 2131296438;
    
    public static int viewIdI0 = 2131296450;
    public static int searchPrevious = 2131296451;
    public static int viewIdK0 = 2131296457;
    public static int viewIdL0 = 2131296460;
    
    public static int viewIdM0 = 2131296461;
    public static int viewIdN0 = 2131296462;
    public static int viewIdO0 = 2131296463;
    public static int viewIdP0 = 2131296464;
    
    public static int viewIdQ0 = 2131296465;
    public static int searchBar = 2131296470;
    public static int searchText = 2131296480;
    public static int viewIdT0 = 2131296484;
    
    public static int viewIdU0 = 2131296485;
    public static int viewIdV0 = 2131296489;
    public static int viewIdW0 = 2131296497;
    public static int viewIdX0 = 2131296500;
    
    public static int viewIdY0 = 2131296502;
    public static int viewIdZ0 = 2131296520;
    public static int viewIdUpperA0 = 2131296521;
    public static int viewIdUpperB0 = 2131296524;
    
    public static int viewIdUpperC0 = 2131296526;
    /**
     * Last of the literal block; every field below takes its value from R.id.
     */
    public static int viewIdUpperD0 = 2131296537;

	/**
	 * Names the screens read, bound to the resources that aapt builds.
	 */
	public static int addNoteButton = R.id.addNoteButton;
	/**
	 * Values from R.id follow the generated resources, so these stay right after ids are
	 * renumbered, unlike the literals above.
	 */
	public static int adsContainer = R.id.adsContainer;
	public static int bt_backup = R.id.bt_backup;
	public static int bt_cancel = R.id.bt_cancel;
	public static int bt_ext_folder = R.id.bt_ext_folder;
	public static int bt_ok = R.id.bt_ok;
	public static int bt_restore = R.id.bt_restore;
	public static int cacheInfoText = R.id.cacheInfoText;
	public static int cancelButton = R.id.cancelButton;
	public static int categoryButton = R.id.categoryButton;
	public static int categoryLabel = R.id.categoryLabel;
	public static int categoryRow = R.id.categoryRow;
	public static int commentInput = R.id.commentInput;
	public static int commentLine = R.id.commentLine;
	public static int confirmButton = R.id.confirmButton;
	public static int depthSpinner = R.id.depthSpinner;
	public static int downloadAllButton = R.id.downloadAllButton;
	public static int downloadButton = R.id.downloadButton;
	public static int filterInput = R.id.filterInput;
	public static int focusHolder = R.id.focusHolder;
	public static int formatRow = R.id.formatRow;
	public static int formatSpinner = R.id.formatSpinner;
	public static int formsCheck = R.id.formsCheck;
	public static int framesCheck = R.id.framesCheck;
	public static int helpButton = R.id.helpButton;
	public static int hiddenPanel = R.id.hiddenPanel;
	public static int imagesCheck = R.id.imagesCheck;
	public static int levelSpinner = R.id.levelSpinner;
	public static int linearButtons = R.id.linearButtons;
	public static int linkInput = R.id.linkInput;
	public static int linkText = R.id.linkText;
	public static int mainLayout = R.id.mainLayout;
	/**
	 * menuBuy, menuUnlock and menuUpgrade hold R.id values, so they match the ids in the built
	 * menu.
	 */
	public static int menuBuy = R.id.menuBuy;
	public static int menuConsent = R.id.menuConsent;
	public static int menuItemAdPref = R.id.menuItemAdPref;
	public static int menuItemAdd = R.id.menuItemAdd;
	public static int menuItemCache = R.id.menuItemCache;
	public static int menuItemClearCookie = R.id.menuItemClearCookie;
	public static int menuItemDummySteps4 = R.id.menuItemDummySteps4;
	public static int menuItemGetLink = R.id.menuItemGetLink;
	public static int menuItemOnline = R.id.menuItemOnline;
	public static int menuUnlock = R.id.menuUnlock;
	public static int menuUpgrade = R.id.menuUpgrade;
	public static int modeOptionsRow = R.id.modeOptionsRow;
	public static int modeSpinner = R.id.modeSpinner;
	public static int nameInput = R.id.nameInput;
	public static int onlineButton = R.id.onlineButton;
	public static int pathLabel = R.id.pathLabel;
	public static int progressContainer = R.id.progressContainer;
	public static int qualitySpinner = R.id.qualitySpinner;
	public static int rowSecondText = R.id.rowSecondText;
	public static int rowText = R.id.rowText;
	public static int sameDomainCheck = R.id.sameDomainCheck;
	public static int saveButton = R.id.saveButton;
	public static int scriptsCheck = R.id.scriptsCheck;
	public static int searchOnlineCheck = R.id.searchOnlineCheck;
	public static int selectedLink = R.id.selectedLink;
	public static int stylesCheck = R.id.stylesCheck;
	public static int titleInput = R.id.titleInput;
	public static int toggleDownloadButton = R.id.toggleDownloadButton;
	public static int tvText = R.id.tvText;
	public static int tvValue = R.id.tvValue;
	/**
	 * Like every field here it is a mutable static int, so any class can reassign it and all later
	 * reads see the new value.
	 */
	public static int videosCheck = R.id.videosCheck;
}
