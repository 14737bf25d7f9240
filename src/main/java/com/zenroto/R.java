package com.zenroto;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060032;

    public static int iconBackground = 0x7f06006f;

    public static int splashscreen_background = 0x7f0603ba;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_backgrounds_lightningdark = 0x7f080077;

    public static int assets_reservationnozone = 0x7f080078;

    public static int ic_launcher_background = 0x7f0800eb;

    public static int rn_edit_text_material = 0x7f080195;

    public static int splashscreen_logo = 0x7f080196;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0047;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;

    public static int ic_launcher_foreground = 0x7f100001;
  }

  public static final class raw {
    private raw() {}

    public static int __node_modules_expogooglefonts_geist_100thin_geist_100thin = 0x7f120000;

    public static int __node_modules_expogooglefonts_geist_100thin_italic_geist_100thin_italic = 0x7f120001;

    public static int __node_modules_expogooglefonts_geist_200extralight_geist_200extralight = 0x7f120002;

    public static int __node_modules_expogooglefonts_geist_200extralight_italic_geist_200extralight_italic = 0x7f120003;

    public static int __node_modules_expogooglefonts_geist_300light_geist_300light = 0x7f120004;

    public static int __node_modules_expogooglefonts_geist_300light_italic_geist_300light_italic = 0x7f120005;

    public static int __node_modules_expogooglefonts_geist_400regular_geist_400regular = 0x7f120006;

    public static int __node_modules_expogooglefonts_geist_400regular_italic_geist_400regular_italic = 0x7f120007;

    public static int __node_modules_expogooglefonts_geist_500medium_geist_500medium = 0x7f120008;

    public static int __node_modules_expogooglefonts_geist_500medium_italic_geist_500medium_italic = 0x7f120009;

    public static int __node_modules_expogooglefonts_geist_600semibold_geist_600semibold = 0x7f12000a;

    public static int __node_modules_expogooglefonts_geist_600semibold_italic_geist_600semibold_italic = 0x7f12000b;

    public static int __node_modules_expogooglefonts_geist_700bold_geist_700bold = 0x7f12000c;

    public static int __node_modules_expogooglefonts_geist_700bold_italic_geist_700bold_italic = 0x7f12000d;

    public static int __node_modules_expogooglefonts_geist_800extrabold_geist_800extrabold = 0x7f12000e;

    public static int __node_modules_expogooglefonts_geist_800extrabold_italic_geist_800extrabold_italic = 0x7f12000f;

    public static int __node_modules_expogooglefonts_geist_900black_geist_900black = 0x7f120010;

    public static int __node_modules_expogooglefonts_geist_900black_italic_geist_900black_italic = 0x7f120011;

    public static int assets_sounds_payment11 = 0x7f120012;

    public static int assets_sounds_scrub_sound1 = 0x7f120013;

    public static int assets_sounds_scrub_sound2 = 0x7f120014;

    public static int assets_sounds_scrub_sound3 = 0x7f120015;

    public static int assets_sounds_scrub_sound4 = 0x7f120016;

    public static int assets_sounds_scrub_sound5 = 0x7f120017;

    public static int assets_sounds_scrub_sound6 = 0x7f120018;

    public static int assets_sounds_scrub_sound7 = 0x7f120019;

    public static int assets_sounds_scrub_sound8 = 0x7f12001a;

    public static int assets_sounds_scrub_sound9 = 0x7f12001b;

    public static int keep = 0x7f12001c;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f13001d;

    public static int expo_runtime_version = 0x7f1300a0;

    public static int react_native_dev_server_ip = 0x7f130138;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;

    public static int Theme_App_SplashScreen = 0x7f14027f;
  }
}
