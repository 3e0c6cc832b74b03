package com.melrevio.entregador;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_dashboard = 2131427356;
        public static int activity_earnings_day_detail = 2131427357;
        public static int activity_login = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_order_detail = 2131427360;
        public static int fragment_available_orders = 2131427378;
        public static int fragment_history = 2131427379;
        public static int fragment_profile = 2131427380;
        public static int fragment_routes = 2131427381;
        public static int item_order = 2131427386;
        public static int item_earnings_day = 2131427385;

        public static int item_order_item = 2131427387;
        public static int item_available_order = 2131427384;
        public static int dialog_ifood_route = 2131427377;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {
        }
    }

    public static final class style {
        public static int Theme_EntregadorMelrevio = 2131886644;
        public static int Theme_EntregadorMelrevio_Splash = 2131886645;
        public static int MelrevioCard = 2131886082;
        public static int MelrevioInput = 2131886083;
        public static int MelrevioMapIconButton = 2131886084;
        public static int MelrevioPrimaryButton = 2131886085;
        public static int MelrevioSecondaryButton = 2131886086;
        public static int MelrevioSecondaryButtonOnDark = 2131886087;
        public static int ThemeEntregadorMelrevioBase = 2131886723;

        private style() {
        }
    }

    public static final class id {
        public static int bottomNavigation = 2131230818;
        public static int fragmentContainer = 2131230952;
        public static int btnLogout = 2131230832;
        public static int btnRefreshOrders = 2131230838;
        public static int progressBar = 2131231126;

        public static int recyclerOrders = 2131231134;
        public static int recyclerAvailable = 2131231133;
        public static int availableSection = 2131230810;

        public static int tvActionLabel = 2131231266;
        public static int tvDriverName = 2131231284;
        public static int tvTitle = 2131231315;
        public static int tvSubtitle = 2131231313;
        public static int tvOnlineTitle = 2131231302;
        public static int tvOnlineStatus = 2131231301;
        public static int tvError = 2131231290;
        public static int swipeRefresh = 2131231212;
        public static int switchOnline = 2131231213;
        public static int nav_home = 2131231068;
        public static int nav_routes = 2131231070;
        public static int nav_history = 2131231067;
        public static int nav_profile = 2131231069;
        public static int toolbar = 2131231254;
        public static int tvEmpty = 2131231288;
        public static int tvAvailableEmpty = 2131231275;
        public static int rowDaily = 2131231148;
        public static int rowCash = 2131231147;
        public static int rowAdjustments = 2131231146;
        public static int tvDate = 2131231279;
        public static int tvDaily = 2131231278;
        public static int tvCash = 2131231276;
        public static int tvAdjustments = 2131231268;
        public static int tvTotal = 2131231319;
        public static int recyclerView = 2131231135;

        public static int tvStoreName = 2131231312;
        public static int tvCustomerName = 2131231277;
        public static int tvAddress = 2131231267;
        public static int tvItemName = 2131231293;
        public static int tvItemQty = 2131231296;
        public static int tvItemPrice = 2131231295;
        public static int tvItemSubtotal = 2131231297;
        public static int tvItemObs = 2131231294;
        public static int checkPickedUp = 2131230858;

        public static int tvDistance = 2131231282;
        public static int tvDeliveries = 2131231280;
        public static int tvEarning = 2131231287;
        public static int btnAccept = 2131230823;
        public static int btnDetails = 2131230830;
        public static int tvOrderNumber = 2131231303;
        public static int tvStore = 2131231311;
        public static int tvStatus = 2131231310;
        public static int tvFees = 2131231292;
        public static int tvPayment = 2131231304;
        public static int tvEmptyOrders = 2131231289;
        public static int tvNavigationInstruction = 2131231299;
        public static int tvNavigationTarget = 2131231300;
        public static int tvTodayOnline = 2131231318;
        public static int tvTodayDeliveries = 2131231316;
        public static int tvTodayEarnings = 2131231317;
        public static int btnAiRoute = 2131230826;
        public static int etPin = 2131230933;

        public static int loginModeGroup = 2131231005;
        public static int btnModePin = 2131230834;
        public static int btnModeOtp = 2131230833;
        public static int tilPhone = 2131231246;
        public static int etPhone = 2131230932;
        public static int tilOtp = 2131231245;
        public static int etOtp = 2131230930;
        public static int tilPin = 2131231247;
        public static int tilReference = 2131231248;
        public static int etReference = 2131230934;
        public static int btnSendOtp = 2131230839;
        public static int btnVerifyOtp = 2131230843;
        public static int btnLoginPin = 2131230831;
        public static int tvDriverPhone = 2131231285;
        public static int tvDriverVehicle = 2131231286;
        public static int btnWhatsApp = 2131230844;
        public static int btnOpenMap = 2131230835;
        public static int tvProofStatus = 2131231306;
        public static int tvProofMode = 2131231305;
        public static int btnStartRoute = 2131230841;
        public static int btnProof = 2131230836;
        public static int progressStatus = 2131231127;
        public static int btnUpdateStatus = 2131230842;
        public static int tvRouteMetric = 2131231307;
        public static int onlineDot = 2131231092;
        public static int btnRecenter = 2131230837;
        public static int tvArrivalTitle = 2131231274;
        public static int tvArrivalDistance = 2131231273;
        public static int mapView = 2131231007;
        public static int routeSummaryCard = 2131231145;
        public static int routeMetricCard = 2131231144;
        public static int routeBottomCard = 2131231143;
        public static int arrivalBanner = 2131230803;
        public static int tvRouteTitle = 2131231309;
        public static int tvRouteSubtitle = 2131231308;
        public static int tvDistanceMetric = 2131231283;
        public static int tvEta = 2131231291;
        public static int btnCall = 2131230829;

        public static int ivLogo = 2131230991;
        public static int tilAddress = 2131231244;
        public static int etAddress = 2131230928;
        public static int btnAddIfood = 2131230824;
        public static int etCustomer = 2131230929;
        public static int etPayment = 2131230931;
        public static int btnAi = 2131230825;
        public static int tvAiAdvice = 2131231269;
        public static int btnBack = 2131230828;
        public static int btnSpeak = 2131230840;
        public static int homeContainer = 2131230970;

        public static int tvMonthEarnings = 2131231298;
        public static int tvWeekEarnings = 2131231323;
        public static int tvTotalDeliveries = 2131231321;
        public static int tvTotalEarnings = 2131231322;
        public static int tvTotalDays = 2131231320;
        public static int btnArrivalFinish = 2131230827;
        public static int tvAppName = 2131231270;
        public static int tvAppTagline = 2131231271;
        public static int tvAppVersion = 2131231272;
        public static int tvDeliveriesCount = 2131231281;
        public static int tvTagline = 2131231314;

        private id() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131820644;
        public static int google_api_key = 2131820646;
        public static int google_app_id = 2131820647;
        public static int google_crash_reporting_api_key = 2131820648;
        public static int google_storage_bucket = 2131820649;
        public static int project_id = 2131820812;
        public static int app_name = 2131820572;
        public static int app_version = 2131820573;
        public static int title_available_orders = 2131820839;
        public static int title_active_orders = 2131820837;

        public static int splash_brand_title = 2131820823;
        public static int splash_tagline = 2131820826;
        public static int splash_footer = 2131820824;
        public static int error_unknown = 2131820639;
        public static int login_title = 2131820673;
        public static int login_subtitle = 2131820672;
        public static int error_invalid_order = 2131820633;
        public static int new_order_received = 2131820793;
        public static int status_offline = 2131820832;
        public static int status_online = 2131820833;
        public static int status_pending = 2131820834;
        public static int status_assigned = 2131820828;
        public static int status_arrived_at_store = 2131820827;
        public static int status_picked_up = 2131820835;
        public static int status_delivered = 2131820831;
        public static int status_cancelled = 2131820830;
        public static int no_available_orders = 2131820795;
        public static int no_active_orders = 2131820794;
        public static int waiting_orders = 2131820841;
        public static int hello_driver = 2131820650;
        public static int btn_call = 2131820583;
        public static int btn_details = 2131820588;
        public static int btn_accept_order = 2131820581;
        public static int btn_whatsapp = 2131820596;
        public static int btn_open_map = 2131820590;
        public static int offline_map_note = 2131820802;
        public static int label_payment = 2131820664;
        public static int login_mode_pin = 2131820670;
        public static int login_mode_whatsapp = 2131820671;
        public static int hint_phone = 2131820654;
        public static int hint_otp = 2131820653;
        public static int btn_send_otp = 2131820593;
        public static int btn_verify_otp = 2131820595;
        public static int otp_sent_message = 2131820805;
        public static int error_phone_required = 2131820636;
        public static int error_otp_required = 2131820635;
        public static int error_pin_required = 2131820637;
        public static int error_login_failed = 2131820634;
        public static int label_address = 2131820658;
        public static int btn_add_ifood = 2131820582;
        public static int hint_pin = 2131820655;
        public static int logout = 2131820674;
        public static int earnings_today = 2131820630;
        public static int label_earnings_today = 2131820661;
        public static int online_time = 2131820803;
        public static int label_deliveries = 2131820660;
        public static int go_online_hint = 2131820645;
        public static int error_toggle_online = 2131820638;
        public static int route_eta_format = 2131820816;
        public static int route_distance_format = 2131820815;
        public static int no_map_app = 2131820797;
        public static int new_order_notification_title = 2131820792;
        public static int new_order_notification_body = 2131820791;
        public static int notification_channel_location = 2131820799;
        public static int notification_channel_location_desc = 2131820800;
        public static int notification_location_tracking = 2131820801;
        public static int btn_start_route = 2131820594;
        public static int btn_chegou_loja = 2131820585;
        public static int btn_route_ai = 2131820592;
        public static int btn_coletar = 2131820586;
        public static int title_ai_logistics = 2131820838;
        public static int last_seven_days = 2131820668;
        public static int btn_capture_proof = 2131820584;
        public static int btn_confirmar_entrega = 2131820587;
        public static int btn_login_pin = 2131820589;
        public static int btn_recenter = 2131820591;
        public static int call_permission_required = 2131820604;
        public static int camera_permission_required = 2131820605;
        public static int cancel = 2131820606;
        public static int driver_name_placeholder = 2131820629;
        public static int hello_driver_placeholder = 2131820651;
        public static int label_customer = 2131820659;
        public static int label_items = 2131820662;
        public static int label_observations = 2131820663;
        public static int label_phone = 2131820665;
        public static int label_total = 2131820666;
        public static int label_vehicle = 2131820667;
        public static int location_permission_required = 2131820669;
        public static int logout_confirm_message = 2131820675;
        public static int logout_confirm_title = 2131820676;
        public static int month_earnings = 2131820722;
        public static int nav_active_orders = 2131820785;
        public static int nav_available = 2131820786;
        public static int nav_history = 2131820787;
        public static int nav_home = 2131820788;
        public static int nav_profile = 2131820789;
        public static int nav_routes = 2131820790;
        public static int no_history = 2131820796;
        public static int not_informed = 2131820798;
        public static int order_detail_title = 2131820804;
        public static int profile_info_title = 2131820811;
        public static int proof_required_message = 2131820813;
        public static int proof_sent = 2131820814;
        public static int splash_loading = 2131820825;
        public static int status_updated_success = 2131820836;
        public static int title_smart_route = 2131820840;
        public static int week_earnings = 2131820842;

        private string() {
        }
    }

    public static final class drawable {
        public static int melrevio_app_icon_master = 2131165303;
        public static int ic_launcher_background = 2131165374;
        public static int ic_launcher_foreground = 2131165377;
        public static int ic_launcher_bg_pedit = 2131165375;
        public static int ic_launcher_fg_pedit = 2131165376;
        public static int bg_arrival_banner = 2131165306;
        public static int bg_arrival_icon = 2131165307;
        public static int bg_avatar = 2131165308;
        public static int bg_bottom_nav = 2131165309;
        public static int bg_brand_splash = 2131165310;
        public static int bg_error = 2131165311;
        public static int bg_map_metric = 2131165312;
        public static int bg_online_pill = 2131165313;
        public static int bg_primary_gradient = 2131165314;
        public static int bg_splash_clean = 2131165315;
        public static int bg_splash_fade = 2131165316;
        public static int bg_splash_logo_plate = 2131165317;
        public static int bg_splash_orb = 2131165318;
        public static int bg_splash_pill = 2131165319;
        public static int bg_status_badge = 2131165320;
        public static int bg_surface_round = 2131165321;
        public static int ic_camera = 2131165365;
        public static int ic_delivery_logo = 2131165368;
        public static int ic_directions = 2131165369;
        public static int ic_email = 2131165370;
        public static int ic_history = 2131165371;
        public static int ic_home = 2131165372;
        public static int ic_location = 2131165378;
        public static int ic_lock = 2131165379;
        public static int ic_map = 2131165383;
        public static int ic_marker_moto = 2131165384;
        public static int ic_navigation_puck = 2131165389;
        public static int ic_notification = 2131165390;
        public static int ic_orders = 2131165391;
        public static int ic_person = 2131165392;
        public static int ic_person_large = 2131165393;
        public static int ic_phone = 2131165394;
        public static int ic_pin_destination = 2131165395;
        public static int ic_pin_store = 2131165396;
        public static int ic_profile = 2131165397;
        public static int ic_recenter = 2131165398;
        public static int ic_route = 2131165399;
        public static int ic_sparkle = 2131165401;
        public static int ic_whatsapp = 2131165402;
        public static int pedit_entregador_mark = 2131165495;

        private drawable() {
        }
    }

    public static final class plurals {
        public static int delivery_count = 2131689472;

        private plurals() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017152;

        private xml() {
        }
    }

    public static final class color {
        public static int primary = 2131034895;
        public static int on_primary = 2131034890;
        public static int status_entregue = 2131034921;
        public static int background = 2131034141;
        public static int black = 2131034146;
        public static int bottom_nav_color = 2131034147;
        public static int brand_blue_soft = 2131034148;
        public static int brand_navy_soft = 2131034149;
        public static int brand_success_soft = 2131034150;
        public static int divider = 2131034218;
        public static int divider_on_dark = 2131034219;
        public static int error = 2131034220;
        public static int info = 2131034227;
        public static int map_icon_bg = 2131034660;
        public static int map_icon_stroke = 2131034661;
        public static int muted = 2131034886;
        public static int on_error = 2131034889;
        public static int on_primary_container = 2131034891;
        public static int on_secondary = 2131034892;
        public static int on_surface = 2131034893;
        public static int on_surface_variant = 2131034894;
        public static int primary_container = 2131034896;
        public static int primary_dark = 2131034897;
        public static int primary_light = 2131034900;
        public static int ripple = 2131034907;
        public static int secondary = 2131034910;
        public static int secondary_container = 2131034911;
        public static int splash_background = 2131034916;
        public static int splash_background_end = 2131034917;
        public static int status_cancelado = 2131034918;
        public static int status_coletado = 2131034919;
        public static int status_em_rota = 2131034920;
        public static int status_offline = 2131034922;
        public static int status_online = 2131034923;
        public static int status_pendente = 2131034924;
        public static int success = 2131034925;
        public static int surface = 2131034926;
        public static int surface_elevated = 2131034927;
        public static int surface_glass = 2131034928;
        public static int surface_variant = 2131034929;
        public static int text_on_dark = 2131034936;
        public static int text_on_dark_variant = 2131034937;
        public static int transparent = 2131034940;
        public static int warning = 2131034941;
        public static int white = 2131034942;

        private color() {
        }
    }
}
