package com.fenmenix.wawuh;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060032;
    public static int colorPrimaryDark = 0x7f060033;
    public static int iconBackground = 0x7f06006f;
    public static int splashscreen_background = 0x7f06030f;
  }

  public static final class drawable {
    private drawable() {}

    public static int __node_modules_exporouter_assets_arrow_down = 0x7f080028;
    public static int __node_modules_exporouter_assets_error = 0x7f080029;
    public static int __node_modules_exporouter_assets_file = 0x7f08002a;
    public static int __node_modules_exporouter_assets_forward = 0x7f08002b;
    public static int __node_modules_exporouter_assets_pkg = 0x7f08002c;
    public static int __node_modules_exporouter_assets_sitemap = 0x7f08002d;
    public static int __node_modules_exporouter_assets_unmatched = 0x7f08002e;
    public static int __node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f08002f;
    public static int __node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080030;
    public static int __node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080031;
    public static int __node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080032;
    public static int __node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080033;
    public static int assets_3d_akun = 0x7f080083;
    public static int assets_3d_api = 0x7f080084;
    public static int assets_3d_bendera = 0x7f080085;
    public static int assets_3d_berlian = 0x7f080086;
    public static int assets_3d_bingung = 0x7f080087;
    public static int assets_3d_bintang = 0x7f080088;
    public static int assets_3d_bisu = 0x7f080089;
    public static int assets_3d_boneka = 0x7f08008a;
    public static int assets_3d_boost = 0x7f08008b;
    public static int assets_3d_cek = 0x7f08008c;
    public static int assets_3d_chat = 0x7f08008d;
    public static int assets_3d_circle = 0x7f08008e;
    public static int assets_3d_dompet = 0x7f08008f;
    public static int assets_3d_duahati = 0x7f080090;
    public static int assets_3d_filter = 0x7f080091;
    public static int assets_3d_gembok = 0x7f080092;
    public static int assets_3d_gir = 0x7f080093;
    public static int assets_3d_grafik = 0x7f080094;
    public static int assets_3d_gunung = 0x7f080095;
    public static int assets_3d_halo = 0x7f080096;
    public static int assets_3d_hati = 0x7f080097;
    public static int assets_3d_hatiberbinar = 0x7f080098;
    public static int assets_3d_hatipink = 0x7f080099;
    public static int assets_3d_hp = 0x7f08009a;
    public static int assets_3d_kalender = 0x7f08009b;
    public static int assets_3d_kamera = 0x7f08009c;
    public static int assets_3d_kilat = 0x7f08009d;
    public static int assets_3d_kilau = 0x7f08009e;
    public static int assets_3d_kopi = 0x7f08009f;
    public static int assets_3d_kunci = 0x7f0800a0;
    public static int assets_3d_larangan = 0x7f0800a1;
    public static int assets_3d_lewati = 0x7f0800a2;
    public static int assets_3d_lokasi = 0x7f0800a3;
    public static int assets_3d_lonceng = 0x7f0800a4;
    public static int assets_3d_mawar = 0x7f0800a5;
    public static int assets_3d_megafon = 0x7f0800a6;
    public static int assets_3d_mikrofon = 0x7f0800a7;
    public static int assets_3d_pasangan = 0x7f0800a8;
    public static int assets_3d_paus = 0x7f0800a9;
    public static int assets_3d_penggaris = 0x7f0800aa;
    public static int assets_3d_pensil = 0x7f0800ab;
    public static int assets_3d_peringatan = 0x7f0800ac;
    public static int assets_3d_perisai = 0x7f0800ad;
    public static int assets_3d_pesta = 0x7f0800ae;
    public static int assets_3d_pintu = 0x7f0800af;
    public static int assets_3d_premium = 0x7f0800b0;
    public static int assets_3d_rumah = 0x7f0800b1;
    public static int assets_3d_sampah = 0x7f0800b2;
    public static int assets_3d_siaran = 0x7f0800b3;
    public static int assets_3d_suara = 0x7f0800b4;
    public static int assets_3d_suratcinta = 0x7f0800b5;
    public static int assets_3d_tambah = 0x7f0800b6;
    public static int assets_3d_telepon = 0x7f0800b7;
    public static int assets_3d_teman = 0x7f0800b8;
    public static int assets_3d_toko = 0x7f0800b9;
    public static int assets_3d_uang = 0x7f0800ba;
    public static int assets_3d_ulang = 0x7f0800bb;
    public static int assets_3d_video = 0x7f0800bc;
    public static int assets_3d_zaquarius = 0x7f0800bd;
    public static int assets_3d_zaries = 0x7f0800be;
    public static int assets_3d_zcancer = 0x7f0800bf;
    public static int assets_3d_zcapricorn = 0x7f0800c0;
    public static int assets_3d_zgemini = 0x7f0800c1;
    public static int assets_3d_zleo = 0x7f0800c2;
    public static int assets_3d_zlibra = 0x7f0800c3;
    public static int assets_3d_zpisces = 0x7f0800c4;
    public static int assets_3d_zsagitarius = 0x7f0800c5;
    public static int assets_3d_zscorpio = 0x7f0800c6;
    public static int assets_3d_ztaurus = 0x7f0800c7;
    public static int assets_3d_zvirgo = 0x7f0800c8;
    public static int assets_fx_acchalo = 0x7f0800c9;
    public static int assets_fx_acchatipipi = 0x7f0800ca;
    public static int assets_fx_acckacamatabulat = 0x7f0800cb;
    public static int assets_fx_acckacamatahitam = 0x7f0800cc;
    public static int assets_fx_accmahkota = 0x7f0800cd;
    public static int assets_fx_acctelingakucing = 0x7f0800ce;
    public static int assets_fx_acctopiberuang = 0x7f0800cf;
    public static int assets_fx_bgblur = 0x7f0800d0;
    public static int assets_fx_bgmalam = 0x7f0800d1;
    public static int assets_fx_bgneon = 0x7f0800d2;
    public static int assets_fx_bgpantai = 0x7f0800d3;
    public static int assets_fx_bgsenja = 0x7f0800d4;
    public static int assets_fx_bgstudio = 0x7f0800d5;
    public static int assets_fx_funanjing = 0x7f0800d6;
    public static int assets_fx_funbadut = 0x7f0800d7;
    public static int assets_fx_funkumis = 0x7f0800d8;
    public static int assets_fx_funmatabesar = 0x7f0800d9;
    public static int assets_fx_funpipianime = 0x7f0800da;
    public static int assets_fx_lookauto = 0x7f0800db;
    public static int assets_fx_lookchina = 0x7f0800dc;
    public static int assets_fx_lookjawa = 0x7f0800dd;
    public static int assets_fx_lookkorea = 0x7f0800de;
    public static int assets_fx_lookpria = 0x7f0800df;
    public static int assets_level_level1 = 0x7f0800e0;
    public static int assets_level_level2 = 0x7f0800e1;
    public static int assets_level_level3 = 0x7f0800e2;
    public static int assets_level_level4 = 0x7f0800e3;
    public static int assets_level_level5 = 0x7f0800e4;
    public static int ic_launcher_background = 0x7f08011a;
    public static int rn_edit_text_material = 0x7f080174;
    public static int splashscreen_logo = 0x7f080176;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0044;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_background = 0x7f0f0001;
    public static int ic_launcher_foreground = 0x7f0f0002;
    public static int ic_launcher_monochrome = 0x7f0f0003;
    public static int ic_launcher_round = 0x7f0f0004;
  }

  public static final class raw {
    private raw() {}

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f110000;
    public static int keep = 0x7f110002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001d;
    public static int expo_splash_screen_resize_mode = 0x7f120063;
    public static int expo_splash_screen_status_bar_translucent = 0x7f120064;
    public static int gcm_defaultSenderId = 0x7f120070;
    public static int google_api_key = 0x7f120074;
    public static int google_app_id = 0x7f120075;
    public static int google_crash_reporting_api_key = 0x7f120076;
    public static int google_storage_bucket = 0x7f120077;
    public static int project_id = 0x7f1200f7;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000d;
    public static int Theme_App_SplashScreen = 0x7f130222;
  }
}
