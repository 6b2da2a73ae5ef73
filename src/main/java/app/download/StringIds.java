/*
 * Keeps string resource ids in public static ints that screens pass to lookups such as getString.
 * The first block holds fixed integer literals in ascending order, which do not follow the build.
 * The second block takes each value from the generated R.string class, and several of its fields
 * hold the same id as another field.
 */
package app.download;

import it.bridelin.offline.R;

/**
 * String resource ids.
 */
public abstract class StringIds {
	 
	
	/**
	 * A fixed literal: if the build gives this string a different id, getString returns whatever
	 * string now has it, or throws Resources.NotFoundException when none does.
	 */
	public static int newTab = 2131689501;
	public static int stringIdB = 2131689503;
	public static int stringIdC = 2131689506;
	/**
	 * Like every field here it is set once when StringIds is initialized and changes after that
	 * only if some class assigns it; a read sees the latest assignment.
	 */
	public static int browser = 2131689509;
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
	public static int stringIdUpperA = 2131689579;
	public static int stringIdUpperB = 2131689580;
	/**
	 * Holds a literal like its neighbours, so the same rule applies: it must match the built id by
	 * hand.
	 */
	public static int errorOpenLink = 2131689581;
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
	public static int recordTitle = 2131689634;
	public static int stringIdUpperV = 2131689635;
	public static int stringIdUpperW = 2131689641;
	public static int stringIdUpperX = 2131689642;
	public static int stringIdUpperY = 2131689646;
	public static int stringIdUpperZ = 2131689651;
	public static int stringIdA0 = 2131689652;
	public static int stringIdB0 = 2131689653;
	public static int stringIdC0 = 2131689655;
	public static int stringIdD0 = 2131689656;
	public static int stringIdE0 = 2131689657;
	public static int stringIdF0 = 2131689660;
	public static int stringIdG0 = 2131689661;
	public static int stringIdH0 = 2131689662;
	/**
	 * recordingStarted, recordMessage and recordingStopped are plain literals too and carry ids
	 * only, not text; the text comes from resolving them at run time.
	 */
	public static int recordingStarted = 2131689663;
	public static int recordMessage = 2131689664;
	public static int stringIdK0 = 2131689665;
	public static int stringIdL0 = 2131689666;
	public static int recordingStopped = 2131689667;
	public static int stringIdN0 = 2131689671;
	public static int stringIdO0 = 2131689686;
	public static int newWindowQuestion = 2131689688;
	public static int stringIdQ0 = 2131689689;
	/**
	 * The pref-named literals hold resource ids, not preference keys or values; a caller wanting
	 * the text must resolve them through getString first.
	 */
	public static int prefFullscreen = 2131689692;
	public static int prefOrientation = 2131689695;
	public static int stringIdT0 = 2131689698;
	public static int stringIdU0 = 2131689701;
	public static int stringIdV0 = 2131689704;
	public static int prefRememberScroll = 2131689707;
	public static int stringIdX0 = 2131689710;
	public static int stringIdY0 = 2131689713;
	public static int stringIdZ0 = 2131689715;
	public static int stringIdUpperA0 = 2131689716;
	public static int stringIdUpperB0 = 2131689719;
	public static int stringIdUpperC0 = 2131689722;
	public static int prefScrollKeys = 2131689725;
	public static int stringIdUpperE0 = 2131689732;
	public static int stringIdUpperF0 = 2131689735;
	public static int stringIdUpperG0 = 2131689743;
	public static int stringIdUpperH0 = 2131689744;
	public static int stringIdUpperI0 = 2131689745;
	/**
	 * Last of the literal block; every field below takes its value from R.string instead.
	 */
	public static int stringIdUpperJ0 = 2131689759;

	/**
	 * Names the screens read, bound to the resources that aapt builds.
	 */
	public static int add_help = R.string.add_help;
	/**
	 * Values from R.string follow the generated resources, so these stay right after resources
	 * change, unlike the literals above.
	 */
	public static int addedToDeferred = R.string.addedToDeferred;
	public static int alert_button = R.string.alert_button;
	public static int browseLink = R.string.browseLink;
	public static int browseLocalLink = R.string.browseLocalLink;
	public static int cachedOptionLocked = R.string.cachedOptionLocked;
	public static int cancel = R.string.cancel;
	public static int cancelLink = R.string.cancelLink;
	public static int category_name = R.string.category_name;
	public static int channelName = R.string.channelName;
	public static int completedTitle = R.string.completedTitle;
	public static int contextItemTitle = R.string.contextItemTitle;
	public static int copyLink = R.string.copyLink;
	public static int credentials = R.string.credentials;
	public static int delete = R.string.delete;
	public static int deleteConfirm = R.string.deleteConfirm;
	public static int deleteFileConfirm = R.string.deleteFileConfirm;
	public static int deleteLink = R.string.deleteLink;
	public static int dialog_root_title = R.string.dialog_root_title;
	public static int dialogtext_export = R.string.dialogtext_export;
	public static int diskError = R.string.diskError;
	public static int downloadError = R.string.downloadError;
	public static int downloadLink = R.string.downloadLink;
	public static int downloadNextTime = R.string.downloadNextTime;
	public static int downloadNow = R.string.downloadNow;
	public static int downloadNowNewTab = R.string.downloadNowNewTab;
	public static int download_all = R.string.download_all;
	public static int download_button = R.string.download_button;
	public static int editLink = R.string.editLink;
	public static int editLinkTitle = R.string.editLinkTitle;
	public static int emptyNameError = R.string.emptyNameError;
	public static int errorHttp = R.string.errorHttp;
	public static int errorNoNetwork = R.string.errorNoNetwork;
	/**
	 * Holds the same id as error_wifi_required; each field keeps its own int, so reassigning one
	 * leaves the other unchanged.
	 */
	public static int errorNoWifi = R.string.error_wifi_required;
	public static int errorOutOfMemory = R.string.errorOutOfMemory;
	public static int errorTitle = R.string.errorTitle;
	public static int errorUrl = R.string.errorUrl;
	public static int error_connect = R.string.error_connect;
	public static int error_export_db = R.string.error_export_db;
	public static int error_import_db_ok = R.string.error_import_db_ok;
	public static int error_no_restore_db = R.string.error_no_restore_db;
	public static int error_nocache = R.string.error_nocache;
	public static int error_nolink = R.string.error_nolink;
	public static int error_nosddir = R.string.error_nosddir;
	public static int error_wifi_required = R.string.error_wifi_required;
	public static int fileNotFound = R.string.fileNotFound;
	public static int goOnline = R.string.goOnline;
	public static int hide = R.string.hide;
	public static int invalidFolder = R.string.invalidFolder;
	public static int ioError = R.string.ioError;
	/**
	 * An id, not the key text: code that uses it as a preference key must first turn it into a
	 * string through getString.
	 */
	public static int key_data_dir = R.string.key_data_dir;
	public static int key_recreate_categories = R.string.key_recreate_categories;
	public static int linkCheckFailedMessage = R.string.linkCheckFailedMessage;
	public static int linkCheckFailedTitle = R.string.linkCheckFailedTitle;
	public static int linkDeferred = R.string.linkDeferred;
	public static int linkNotAvailable = R.string.linkNotAvailable;
	/**
	 * Holds the same id as notDownloaded; the two fields are separate ints, so changing one at run
	 * time does not change the other.
	 */
	public static int linkNotDownloaded = R.string.notDownloaded;
	public static int link_list_import_ok = R.string.link_list_import_ok;
	/**
	 * Also an id rather than the key itself; it must be resolved through getString before use as a
	 * key.
	 */
	public static int maxThreadsPrefKey = R.string.maxThreadsPrefKey;
	public static int menuDelete = R.string.menuDelete;
	/**
	 * Same id as downloadNextTime, kept as a separate field, so reassigning one leaves the other
	 * as it was.
	 */
	public static int menuDownloadNextTime = R.string.downloadNextTime;
	/**
	 * Same id as downloadNow, kept as a separate field.
	 */
	public static int menuDownloadNow = R.string.downloadNow;
	/**
	 * Same id as goOnline, kept as a separate field.
	 */
	public static int menuGoOnline = R.string.goOnline;
	/**
	 * Same id as noAction, kept as a separate field.
	 */
	public static int menuNoAction = R.string.noAction;
	public static int menuSelect = R.string.menuSelect;
	public static int menu_category_modify = R.string.menu_category_modify;
	public static int menu_category_new = R.string.menu_category_new;
	public static int menu_category_remove = R.string.menu_category_remove;
	public static int menu_category_sort = R.string.menu_category_sort;
	public static int menu_link_list_exportpro = R.string.menu_link_list_exportpro;
	public static int noAction = R.string.noAction;
	public static int notDownloaded = R.string.notDownloaded;
	/**
	 * Same id as optionsDialogTitle, so the menu and the dialog show one string unless a field is
	 * reassigned.
	 */
	public static int offlineMenuTitle = R.string.optionsDialogTitle;
	public static int onlineSearchTitle = R.string.onlineSearchTitle;
	public static int optionsDialogTitle = R.string.optionsDialogTitle;
	public static int page_not_downloaded = R.string.page_not_downloaded;
	public static int prefHideZoomControls = R.string.prefHideZoomControls;
	/**
	 * An id, not the key text; getString gives the key string.
	 */
	public static int prefKeyRetries = R.string.prefKeyRetries;
	public static int prefMinFontSize = R.string.prefMinFontSize;
	public static int pref_date_format = R.string.pref_date_format;
	public static int pref_password = R.string.pref_password;
	public static int pref_stop_on_exit = R.string.pref_stop_on_exit;
	public static int problemLink = R.string.problemLink;
	public static int progressTitle = R.string.progressTitle;
	public static int rename = R.string.rename;
	public static int renderLink = R.string.renderLink;
	public static int requested_download = R.string.requested_download;
	public static int requested_update = R.string.requested_update;
	public static int root_set_error = R.string.root_set_error;
	/**
	 * An id like the other key-named fields; resolve it through getString before using it as a
	 * key.
	 */
	public static int saveOptionsPrefKey = R.string.saveOptionsPrefKey;
	public static int search = R.string.search;
	public static int shareLink = R.string.shareLink;
	public static int stopping_download = R.string.stopping_download;
	public static int storageError = R.string.storageError;
	public static int storageUnavailable = R.string.storageUnavailable;
	public static int updateLink = R.string.updateLink;
	/**
	 * Like the rest of this block it follows R.string, so it needs no upkeep when ids are
	 * renumbered.
	 */
	public static int use_cache = R.string.use_cache;
}
