package app.ralrezo.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099698;

    public static int iconBackground = 2131099763;

    public static int splashscreen_background = 2131100605;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_img_auth_biometricscan = 2131230839;

    public static int assets_img_auth_email = 2131230840;

    public static int assets_img_auth_lock = 2131230841;

    public static int assets_img_auth_privacyshield = 2131230842;

    public static int assets_img_auth_user = 2131230843;

    public static int assets_img_brand_apple = 2131230844;

    public static int assets_img_brand_google = 2131230845;

    public static int assets_img_dashboard_avatardefault = 2131230846;

    public static int assets_img_giftcards_bestbuy = 2131230847;

    public static int assets_img_giftcards_coach = 2131230848;

    public static int assets_img_giftcards_gamestop = 2131230849;

    public static int assets_img_giftcards_lululemon = 2131230850;

    public static int assets_img_giftcards_sephora = 2131230851;

    public static int assets_img_onboarding_bills_billfolder = 2131230852;

    public static int assets_img_onboarding_bills_invoice = 2131230853;

    public static int assets_img_onboarding_binance = 2131230854;

    public static int assets_img_onboarding_bitcoin = 2131230855;

    public static int assets_img_onboarding_chainlink = 2131230856;

    public static int assets_img_onboarding_giftcard_applemusic = 2131230857;

    public static int assets_img_onboarding_giftcard_playstation = 2131230858;

    public static int assets_img_onboarding_giftcard_xbox = 2131230859;

    public static int assets_img_onboarding_tether = 2131230860;

    public static int assets_img_welcome_crypto0 = 2131230861;

    public static int assets_img_welcome_crypto1 = 2131230862;

    public static int assets_img_welcome_crypto2 = 2131230863;

    public static int assets_img_welcome_crypto3 = 2131230864;

    public static int assets_img_welcome_crypto4 = 2131230865;

    public static int assets_img_welcome_crypto5 = 2131230866;

    public static int assets_img_welcome_crypto6 = 2131230867;

    public static int assets_img_welcome_crypto7 = 2131230868;

    public static int assets_img_welcome_crypto8 = 2131230869;

    public static int assets_img_welcome_globe = 2131230870;

    public static int assets_img_welcome_orbit1 = 2131230871;

    public static int assets_img_welcome_orbit2 = 2131230872;

    public static int assets_img_welcome_orbit3 = 2131230873;

    public static int assets_img_welcome_polkadot = 2131230874;

    public static int ic_launcher_background = 2131230930;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231005;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231006;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231007;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231008;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231009;

    public static int rn_edit_text_material = 2131231027;

    public static int splashscreen_logo = 2131231029;

    public static int transparent_splash = 2131231033;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361863;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_background = 2131689473;

    public static int ic_launcher_foreground = 2131689474;

    public static int ic_launcher_monochrome = 2131689475;

    public static int ic_launcher_round = 2131689476;
  }

  public static final class raw {
    private raw() {}

    public static int assets_fonts_aeonikbold = 2131820544;

    public static int assets_fonts_aeonikmedium = 2131820545;

    public static int assets_fonts_aeonikregular = 2131820546;

    public static int assets_fonts_interbold = 2131820547;

    public static int assets_fonts_interregular = 2131820548;

    public static int assets_fonts_intersemibold = 2131820549;

    public static int keep = 2131820551;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131886109;

    public static int expo_splash_screen_resize_mode = 2131886191;

    public static int gcm_defaultSenderId = 2131886208;

    public static int google_api_key = 2131886212;

    public static int google_app_id = 2131886213;

    public static int google_crash_reporting_api_key = 2131886214;

    public static int google_storage_bucket = 2131886215;

    public static int project_id = 2131886347;

    public static int react_native_dev_server_ip = 2131886349;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131951629;

    public static int Theme_App_SplashScreen = 2131952225;
  }
}
