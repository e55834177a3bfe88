package com.misalio;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorPrimary = 0x7f060036;
        public static int colorPrimaryDark = 0x7f060037;
        public static int splashscreen_background = 0x7f060323;
    }

    public static final class drawable {
        private drawable() {}

        public static int badge_background = 0x7f08007a;
        public static int cognition_svg_3a410e = 0x7f080084;
        public static int node_modules_reactnativechessboard_src_assets_bb = 0x7f080194;
        public static int node_modules_reactnativechessboard_src_assets_bk = 0x7f080195;
        public static int node_modules_reactnativechessboard_src_assets_bn = 0x7f080196;
        public static int node_modules_reactnativechessboard_src_assets_bp = 0x7f080197;
        public static int node_modules_reactnativechessboard_src_assets_bq = 0x7f080198;
        public static int node_modules_reactnativechessboard_src_assets_br = 0x7f080199;
        public static int node_modules_reactnativechessboard_src_assets_wb = 0x7f08019a;
        public static int node_modules_reactnativechessboard_src_assets_wk = 0x7f08019b;
        public static int node_modules_reactnativechessboard_src_assets_wn = 0x7f08019c;
        public static int node_modules_reactnativechessboard_src_assets_wp = 0x7f08019d;
        public static int node_modules_reactnativechessboard_src_assets_wq = 0x7f08019e;
        public static int node_modules_reactnativechessboard_src_assets_wr = 0x7f08019f;
        public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 0x7f0801a0;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f0801a1;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f0801a2;
        public static int node_modules_reanimatedcolorpicker_lib_src_assets_angularluminance = 0x7f0801a3;
        public static int node_modules_reanimatedcolorpicker_lib_src_assets_arrowicon = 0x7f0801a4;
        public static int node_modules_reanimatedcolorpicker_lib_src_assets_blackgradient = 0x7f0801a5;
        public static int node_modules_reanimatedcolorpicker_lib_src_assets_blackradial = 0x7f0801a6;
        public static int node_modules_reanimatedcolorpicker_lib_src_assets_circularhue = 0x7f0801a7;
        public static int node_modules_reanimatedcolorpicker_lib_src_assets_grid = 0x7f0801a8;
        public static int node_modules_reanimatedcolorpicker_lib_src_assets_hue = 0x7f0801a9;
        public static int node_modules_reanimatedcolorpicker_lib_src_assets_transparenttexture = 0x7f0801aa;
        public static int plugin = 0x7f0801ba;
        public static int rn_edit_text_material = 0x7f0801bd;
        public static int school_svg_708e17 = 0x7f0801bf;
        public static int src_assets_images_apps = 0x7f0801c1;
        public static int src_assets_images_apps_agents_alarm = 0x7f0801c2;
        public static int src_assets_images_apps_agents_calendar = 0x7f0801c3;
        public static int src_assets_images_apps_agents_context = 0x7f0801c4;
        public static int src_assets_images_apps_agents_ddg = 0x7f0801c5;
        public static int src_assets_images_apps_agents_email = 0x7f0801c6;
        public static int src_assets_images_apps_agents_eval = 0x7f0801c7;
        public static int src_assets_images_apps_agents_extracttext = 0x7f0801c8;
        public static int src_assets_images_apps_agents_googlemaps = 0x7f0801c9;
        public static int src_assets_images_apps_agents_googlenews = 0x7f0801ca;
        public static int src_assets_images_apps_agents_grammar = 0x7f0801cb;
        public static int src_assets_images_apps_agents_http = 0x7f0801cc;
        public static int src_assets_images_apps_agents_icon = 0x7f0801cd;
        public static int src_assets_images_apps_agents_mcp = 0x7f0801ce;
        public static int src_assets_images_apps_agents_notes = 0x7f0801cf;
        public static int src_assets_images_apps_agents_remove = 0x7f0801d0;
        public static int src_assets_images_apps_agents_rss = 0x7f0801d1;
        public static int src_assets_images_apps_agents_sms = 0x7f0801d2;
        public static int src_assets_images_apps_agents_spotify = 0x7f0801d3;
        public static int src_assets_images_apps_agents_striphtml = 0x7f0801d4;
        public static int src_assets_images_apps_agents_thumbnail = 0x7f0801d5;
        public static int src_assets_images_apps_agents_timer = 0x7f0801d6;
        public static int src_assets_images_apps_agents_wait = 0x7f0801d7;
        public static int src_assets_images_apps_agents_weather = 0x7f0801d8;
        public static int src_assets_images_apps_agents_web = 0x7f0801d9;
        public static int src_assets_images_apps_anarchychess_icon = 0x7f0801da;
        public static int src_assets_images_apps_anarchychess_thumbnail = 0x7f0801db;
        public static int src_assets_images_apps_backgroundinference_icon = 0x7f0801dc;
        public static int src_assets_images_apps_benchmark_icon = 0x7f0801dd;
        public static int src_assets_images_apps_cc_ai = 0x7f0801de;
        public static int src_assets_images_apps_cc_createchar = 0x7f0801df;
        public static int src_assets_images_apps_cc_icon = 0x7f0801e0;
        public static int src_assets_images_apps_cc_live2d = 0x7f0801e1;
        public static int src_assets_images_apps_cc_rive = 0x7f0801e2;
        public static int src_assets_images_apps_characterexpressions_icon = 0x7f0801e3;
        public static int src_assets_images_apps_claude_icon = 0x7f0801e4;
        public static int src_assets_images_apps_downloadmgr_icon = 0x7f0801e5;
        public static int src_assets_images_apps_dream_icon = 0x7f0801e6;
        public static int src_assets_images_apps_dream_thumbnail = 0x7f0801e7;
        public static int src_assets_images_apps_elevenlabs_icon = 0x7f0801e8;
        public static int src_assets_images_apps_executorch_icon = 0x7f0801e9;
        public static int src_assets_images_apps_horoscopes_bg = 0x7f0801ea;
        public static int src_assets_images_apps_horoscopes_celestia = 0x7f0801eb;
        public static int src_assets_images_apps_horoscopes_icon = 0x7f0801ec;
        public static int src_assets_images_apps_hub_icon = 0x7f0801ed;
        public static int src_assets_images_apps_hub_thumbnail = 0x7f0801ee;
        public static int src_assets_images_apps_kokoro_icon = 0x7f0801ef;
        public static int src_assets_images_apps_laylacloud_bg = 0x7f0801f0;
        public static int src_assets_images_apps_laylacloud_birdwing = 0x7f0801f1;
        public static int src_assets_images_apps_laylacloud_bluemorpho = 0x7f0801f2;
        public static int src_assets_images_apps_laylacloud_free = 0x7f0801f3;
        public static int src_assets_images_apps_laylacloud_icon = 0x7f0801f4;
        public static int src_assets_images_apps_laylacloud_monarch = 0x7f0801f5;
        public static int src_assets_images_apps_live2d_icon = 0x7f0801f6;
        public static int src_assets_images_apps_live2d_modelicon = 0x7f0801f7;
        public static int src_assets_images_apps_live2d_thumbnail = 0x7f0801f8;
        public static int src_assets_images_apps_longtermmemory_icon = 0x7f0801f9;
        public static int src_assets_images_apps_longtermmemory_thumbnail = 0x7f0801fa;
        public static int src_assets_images_apps_mcp_icon = 0x7f0801fb;
        public static int src_assets_images_apps_mirostat_icon = 0x7f0801fc;
        public static int src_assets_images_apps_mobilevlm_icon = 0x7f0801fd;
        public static int src_assets_images_apps_mobilevlm_thumbnail = 0x7f0801fe;
        public static int src_assets_images_apps_mormon_book = 0x7f0801ff;
        public static int src_assets_images_apps_mormon_icon = 0x7f080200;
        public static int src_assets_images_apps_mormon_thumbnail = 0x7f080201;
        public static int src_assets_images_apps_openai_icon = 0x7f080202;
        public static int src_assets_images_apps_ph_downloadtavernpng = 0x7f080203;
        public static int src_assets_images_apps_ph_goldie = 0x7f080204;
        public static int src_assets_images_apps_ph_importbutton = 0x7f080205;
        public static int src_assets_images_apps_piper_high_icon = 0x7f080206;
        public static int src_assets_images_apps_piper_medium_engb_icon = 0x7f080207;
        public static int src_assets_images_apps_piper_medium_enus_icon = 0x7f080208;
        public static int src_assets_images_apps_python_icon = 0x7f080209;
        public static int src_assets_images_apps_python_thumbnail = 0x7f08020a;
        public static int src_assets_images_apps_qnninference_qualcomm = 0x7f08020b;
        public static int src_assets_images_apps_quickactions_icon = 0x7f08020c;
        public static int src_assets_images_apps_references_epub = 0x7f08020d;
        public static int src_assets_images_apps_references_html = 0x7f08020e;
        public static int src_assets_images_apps_references_icon = 0x7f08020f;
        public static int src_assets_images_apps_references_pdf = 0x7f080210;
        public static int src_assets_images_apps_references_stlorebook = 0x7f080211;
        public static int src_assets_images_apps_references_thumbnail = 0x7f080212;
        public static int src_assets_images_apps_rmi_brain = 0x7f080213;
        public static int src_assets_images_apps_rmi_cohere = 0x7f080214;
        public static int src_assets_images_apps_rmi_executorch = 0x7f080215;
        public static int src_assets_images_apps_rmi_eye = 0x7f080216;
        public static int src_assets_images_apps_rmi_eye_off = 0x7f080217;
        public static int src_assets_images_apps_rmi_gemma = 0x7f080218;
        public static int src_assets_images_apps_rmi_icon = 0x7f080219;
        public static int src_assets_images_apps_rmi_llamacpp = 0x7f08021a;
        public static int src_assets_images_apps_rmi_meta = 0x7f08021b;
        public static int src_assets_images_apps_rmi_mistral = 0x7f08021c;
        public static int src_assets_images_apps_rmi_qairt = 0x7f08021d;
        public static int src_assets_images_apps_rmi_thumbnail = 0x7f08021e;
        public static int src_assets_images_apps_roleplay_castle = 0x7f08021f;
        public static int src_assets_images_apps_roleplay_castle_bg = 0x7f080220;
        public static int src_assets_images_apps_roleplay_castle_chatbg = 0x7f080221;
        public static int src_assets_images_apps_roleplay_dm = 0x7f080222;
        public static int src_assets_images_apps_roleplay_icon = 0x7f080223;
        public static int src_assets_images_apps_roleplay_light = 0x7f080224;
        public static int src_assets_images_apps_roleplay_light_bg = 0x7f080225;
        public static int src_assets_images_apps_roleplay_light_chatbg = 0x7f080226;
        public static int src_assets_images_apps_roleplay_profile = 0x7f080227;
        public static int src_assets_images_apps_roleplay_random = 0x7f080228;
        public static int src_assets_images_apps_roleplay_roundtable = 0x7f080229;
        public static int src_assets_images_apps_roleplay_roundtable_bg = 0x7f08022a;
        public static int src_assets_images_apps_roleplay_roundtable_chatbg = 0x7f08022b;
        public static int src_assets_images_apps_sd_animemixxl = 0x7f08022c;
        public static int src_assets_images_apps_sd_astrohorse = 0x7f08022d;
        public static int src_assets_images_apps_sd_automatic1111 = 0x7f08022e;
        public static int src_assets_images_apps_sd_braindance = 0x7f08022f;
        public static int src_assets_images_apps_sd_cpu = 0x7f080230;
        public static int src_assets_images_apps_sd_cyberrealisticqnn = 0x7f080231;
        public static int src_assets_images_apps_sd_cyberrealisticxl = 0x7f080232;
        public static int src_assets_images_apps_sd_dreamshaper = 0x7f080233;
        public static int src_assets_images_apps_sd_dreamshaperqnn = 0x7f080234;
        public static int src_assets_images_apps_sd_flux = 0x7f080235;
        public static int src_assets_images_apps_sd_frtznmrg = 0x7f080236;
        public static int src_assets_images_apps_sd_icon = 0x7f080237;
        public static int src_assets_images_apps_sd_iniverse = 0x7f080238;
        public static int src_assets_images_apps_sd_npu = 0x7f080239;
        public static int src_assets_images_apps_sd_realcartoon = 0x7f08023a;
        public static int src_assets_images_apps_sd_realcartoonqnn = 0x7f08023b;
        public static int src_assets_images_apps_sd_realismbyyogiqnn = 0x7f08023c;
        public static int src_assets_images_apps_sd_realisticvisionhyperqnn = 0x7f08023d;
        public static int src_assets_images_apps_sd_sd15 = 0x7f08023e;
        public static int src_assets_images_apps_sd_sd15qnn = 0x7f08023f;
        public static int src_assets_images_apps_sd_sdxlturbo = 0x7f080240;
        public static int src_assets_images_apps_taskmgr_icon = 0x7f080241;
        public static int src_assets_images_apps_taskmgr_tasker = 0x7f080242;
        public static int src_assets_images_apps_todo_sunset = 0x7f080243;
        public static int src_assets_images_apps_transcription_audio_conversion_settings = 0x7f080244;
        public static int src_assets_images_apps_transcription_icon = 0x7f080245;
        public static int src_assets_images_apps_translator_icon = 0x7f080246;
        public static int src_assets_images_apps_translator_thumbnail = 0x7f080247;
        public static int src_assets_images_apps_upscaler_bg = 0x7f080248;
        public static int src_assets_images_apps_upscaler_icon = 0x7f080249;
        public static int src_assets_images_apps_vits_icon = 0x7f08024a;
        public static int src_assets_images_apps_vits_thumbnail = 0x7f08024b;
        public static int src_assets_images_apps_voicechat_icon = 0x7f08024c;
        public static int src_assets_images_apps_voicechat_thumbnail = 0x7f08024d;
        public static int src_assets_images_apps_wallpaper_icon = 0x7f08024e;
        public static int src_assets_images_appscreen_bg = 0x7f08024f;
        public static int src_assets_images_blur = 0x7f080250;
        public static int src_assets_images_characters_akiko = 0x7f080251;
        public static int src_assets_images_characters_akiko_bg = 0x7f080252;
        public static int src_assets_images_characters_akiko_chatbg = 0x7f080253;
        public static int src_assets_images_characters_annie = 0x7f080254;
        public static int src_assets_images_characters_annie_bg = 0x7f080255;
        public static int src_assets_images_characters_eleonora = 0x7f080256;
        public static int src_assets_images_characters_eleonora_bg = 0x7f080257;
        public static int src_assets_images_characters_eva = 0x7f080258;
        public static int src_assets_images_characters_eva_bg = 0x7f080259;
        public static int src_assets_images_characters_eva_chatbg = 0x7f08025a;
        public static int src_assets_images_characters_hana = 0x7f08025b;
        public static int src_assets_images_characters_hana_bg = 0x7f08025c;
        public static int src_assets_images_characters_hana_chatbg = 0x7f08025d;
        public static int src_assets_images_characters_isabella = 0x7f08025e;
        public static int src_assets_images_characters_isabella_bg = 0x7f08025f;
        public static int src_assets_images_characters_isabella_chatbg = 0x7f080260;
        public static int src_assets_images_characters_james = 0x7f080261;
        public static int src_assets_images_characters_james_bg = 0x7f080262;
        public static int src_assets_images_characters_james_chatbg = 0x7f080263;
        public static int src_assets_images_characters_kaito = 0x7f080264;
        public static int src_assets_images_characters_kaito_bg = 0x7f080265;
        public static int src_assets_images_characters_kaito_chatbg = 0x7f080266;
        public static int src_assets_images_characters_kip = 0x7f080267;
        public static int src_assets_images_characters_kip_bg = 0x7f080268;
        public static int src_assets_images_characters_kip_chatbg = 0x7f080269;
        public static int src_assets_images_characters_layla = 0x7f08026a;
        public static int src_assets_images_characters_layla_bg = 0x7f08026b;
        public static int src_assets_images_characters_layla_chatbg = 0x7f08026c;
        public static int src_assets_images_characters_lola = 0x7f08026d;
        public static int src_assets_images_characters_lola_bg = 0x7f08026e;
        public static int src_assets_images_characters_max = 0x7f08026f;
        public static int src_assets_images_characters_max_bg = 0x7f080270;
        public static int src_assets_images_characters_max_chatbg = 0x7f080271;
        public static int src_assets_images_characters_ruby = 0x7f080272;
        public static int src_assets_images_characters_ruby_bg = 0x7f080273;
        public static int src_assets_images_characters_ruby_chatbg = 0x7f080274;
        public static int src_assets_images_characters_ryu = 0x7f080275;
        public static int src_assets_images_characters_ryu_bg = 0x7f080276;
        public static int src_assets_images_characters_ryu_chatbg = 0x7f080277;
        public static int src_assets_images_characters_writer = 0x7f080278;
        public static int src_assets_images_characters_writer_bg = 0x7f080279;
        public static int src_assets_images_characters_writer_chatbg = 0x7f08027a;
        public static int src_assets_images_dark_bg = 0x7f08027b;
        public static int src_assets_images_default_character_bg = 0x7f08027c;
        public static int src_assets_images_default_character_img = 0x7f08027d;
        public static int src_assets_images_default_roleplay_img = 0x7f08027e;
        public static int src_assets_images_discordlogo = 0x7f08027f;
        public static int src_assets_images_edit_character_profile_image = 0x7f080280;
        public static int src_assets_images_googlelogo = 0x7f080281;
        public static int src_assets_images_layla = 0x7f080282;
        public static int src_assets_images_mesh = 0x7f080283;
        public static int src_assets_images_models_gemmasutra = 0x7f080284;
        public static int src_assets_images_models_impish = 0x7f080285;
        public static int src_assets_images_models_rhaenys = 0x7f080286;
        public static int src_assets_images_models_violettwilight = 0x7f080287;
        public static int src_assets_images_models_wingless = 0x7f080288;
    }

    public static final class id {
        private id() {}

        public static int editTextAntiprompt = 0x7f0a00d5;
        public static int editTextInputPrefix = 0x7f0a00d6;
        public static int editTextInputSuffix = 0x7f0a00d7;
        public static int editTextSysPromptEnd = 0x7f0a00d8;
        public static int editTextSysPromptStart = 0x7f0a00d9;
        public static int floating_frame_layout = 0x7f0a0138;
        public static int floating_icon = 0x7f0a0139;
        public static int message_badge = 0x7f0a018f;
        public static int spinnerFileSelect = 0x7f0a022a;
        public static int taskmgr_floating_frame_layout = 0x7f0a024e;
        public static int taskmgr_floating_icon = 0x7f0a024f;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 0x7f0b0047;
    }

    public static final class layout {
        private layout() {}

        public static int activity_config_new_infer_task = 0x7f0d001c;
        public static int floating_widget_layout = 0x7f0d0041;
        public static int taskmgr_floating_widget_layout = 0x7f0d009a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int gear = 0x7f100000;
        public static int ic_launcher = 0x7f100001;
        public static int ic_launcher_background = 0x7f100002;
        public static int ic_launcher_foreground = 0x7f100003;
        public static int ic_launcher_monochrome = 0x7f100004;
        public static int ic_launcher_round = 0x7f100005;
    }

    public static final class raw {
        private raw() {}

        public static int ai_listening_ping = 0x7f120000;
        public static int ai_processing_ping = 0x7f120001;
        public static int animgears = 0x7f120002;
        public static int annie = 0x7f120003;
        public static int background_fragment_shader = 0x7f120004;
        public static int background_vertex_shader = 0x7f120005;
        public static int butterfly = 0x7f120006;
        public static int eleonora = 0x7f120009;
        public static int features = 0x7f12000a;
        public static int keep = 0x7f12000b;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f12000c;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f12000d;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f12000e;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f12000f;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f120010;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f120011;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f120012;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f120013;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f120014;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f120015;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f120016;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f120017;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f120018;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f120019;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f12001a;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f12001b;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f12001c;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f12001d;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f12001e;
        public static int splash1 = 0x7f12001f;
        public static int src_assets_icons_cognition = 0x7f120020;
    }

    public static final class string {
        private string() {}

        public static int appCenterAnalytics_whenToEnableAnalytics = 0x7f13001f;
        public static int appCenterCrashes_whenToSendCrashes = 0x7f130020;
        public static int app_name = 0x7f130021;
        public static int expo_runtime_version = 0x7f1300c8;
        public static int facebook_app_id = 0x7f1300ce;
        public static int facebook_client_token = 0x7f1300cf;
        public static int react_native_dev_server_ip = 0x7f130172;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f14000d;
        public static int Theme_Layla_Assistant = 0x7f140265;
    }

    public static final class xml {
        private xml() {}

        public static int voice_interaction_service = 0x7f16000b;
    }
}
