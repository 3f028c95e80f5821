/*
 * Gathers the app's fixed values in one class with no methods: status codes, server endpoints
 * built by appending paths to BASE_URL, queue task names, file and directory names, preference
 * keys, user messages and a client header pair. Several endpoint constants end in an open query
 * parameter, so callers append the id or data value to them.
 */
package com.lorrotro.lorrotro.data;

public class AppData {
    //Server URL
    public static final String BASE_URL = "https://mobile.vendor.example/";

    //CONFIGURATION AND SERVER ERROR STATUS
    public static final int FAIL_STATUS = 0;
    public static final int CANCEL_STATUS = 1;
    public static final int TOKEN_EXIST_STATUS = 2;
    public static final int JSON_ERROR = 4;
    public static final int QR_STATUS = 5;
    public static final int QR_NOTFOUND = 6;
    public static final int TOKEN_MORE = 7;
    public static final int SERVER_ERROR_STATUS = 3;
    //WebServer URL
    public static final String LOADING_CODE_URL = BASE_URL + "5a/Default.aspx?type=device&action=new&data=";
    public static final String GET_TOKEN_INFO_URL = BASE_URL + "5a/Default.aspx?type=device&action=done&id=";

    private static String cpasswordSettingsJSON = "passwordSettings.json";
    private static String cError = "ERROR";
    private static String cSuccess = "success";
    /**
     * The directory where the JSON files are stored in the mobile phone
     */
    public static final String TOKEN_DIRECTORY_NAME = "mitoken";
    /**
     * The logo file
     */
    public static final String LOGOFILE = "/logo.png";
    /**
     * The JSON configuration file
     */
    public static final String JSONCONFIG = "/config.json";
    /**
     * Temporary directory for content downloaded from a QR code
     */
    private static String temporalDirectory = "downloadfromQR_tmp";

    //DOWNLOAD PARAMETERS
    /**
     * GET SEED connection string
     */
    public static final String SEED_PROVISIONING_URL = BASE_URL + "5a/Default.aspx";
    /**
     * These are computed from BASE_URL when the class loads, so changing BASE_URL moves every
     * endpoint here except HELP_URL, which is a separate absolute address.
     */
    public static final String TIME_SERVER_URL = BASE_URL + "4/time";
    public static final String TOKEN_SEED_URL = BASE_URL + "5a/Default.aspx?type=device&action=query&id=";
    public static final String THEME_PROVISIONING_URL = BASE_URL + "5d.tp/ThemeProvider.aspx";

    static public final String HELP_URL = "https://helpdesk.vendor.example/support/home";
/*
    Constants for Queue Tasks*/
    public static final String TASKLOADINGCODE = "LOADINGCODE";
    public static final String TASKTOKENSEED = "TOKENSEED";
    public static final String TASKGETSEED = "GETSEED";
    public static final String TASKGETTOKENINFO = "GETTOKENINFO";
    public static final String TASKGETKEYS = "GETKEYS";

    /**
     * <p><b>Status code (200) indicating the request succeeded normally.</b>
     */
    private static Integer OK_RESPONSE = 200;
    //user space
    public static final String PREFERENCES = "lorrotro";
    private static String keyTokens = "keyTokens";
    private static String keyInitialized = "is_initialized";
    private static String cConfigJSON = "config.json";
    private static String keyPassword = "is_password_required";
    private static String keyAppPassword = "app_password";
    private static String accessAppData = "access";

    private static String msgSuccessLoadingCode = "Loading Code";
    private static String msgSuccessKeys = "Keys created ...";
    private static String msgFailKeys = "Fail to create keys.";
    private static String msgDeleteToken = "Do you wish to replace the initialization data for curtomer";
    private static String titleTokenExist = "Acme Auth is already initialized";
    private static Boolean is_initialized_default = false;


    // The HTTP header identifying the client
    private static String HEADER_DOWNLOAD_ZIP = "X-MiToken-Client";
    private static String HEADER_DOWNLOAD_ZIP_DEVICE = "android";


}
