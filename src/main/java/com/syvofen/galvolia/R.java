package com.syvofen.galvolia;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int splash_bg = 0x7f020006;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner_play = 0x7f040000;
    public static int banner_squad = 0x7f040001;
    public static int banner_sweet = 0x7f040002;
    public static int home_recharge = 0x7f040005;
    public static int ic_github = 0x7f04000c;
    public static int ic_globe = 0x7f04000d;
    public static int ic_notify = 0x7f04000e;
    public static int ic_tag = 0x7f04000f;
    public static int icon = 0x7f040010;
    public static int pay_adfree = 0x7f04001f;
    public static int pay_alipay = 0x7f040020;
    public static int pay_effects = 0x7f040021;
    public static int pay_favorites = 0x7f040022;
    public static int pay_float = 0x7f040023;
    public static int pay_game = 0x7f040024;
    public static int pay_gem = 0x7f040025;
    public static int pay_packs = 0x7f040026;
    public static int pay_support = 0x7f040027;
    public static int pay_voice = 0x7f040028;
    public static int pay_wechat = 0x7f040029;
    public static int profile_avatar = 0x7f04002a;
    public static int profile_copy = 0x7f04002b;
    public static int profile_cover = 0x7f04002c;
    public static int profile_medal = 0x7f04002d;
    public static int scene_chat = 0x7f04002e;
    public static int scene_game = 0x7f04002f;
    public static int splash_microphone = 0x7f040030;
    public static int splash_rounded_icon = 0x7f040031;
    public static int store_back = 0x7f040032;
    public static int store_chat = 0x7f040033;
    public static int store_diamond = 0x7f040034;
    public static int store_downloads = 0x7f040035;
    public static int store_game = 0x7f040036;
    public static int store_help = 0x7f040037;
    public static int store_home = 0x7f040038;
    public static int store_home_active = 0x7f040039;
    public static int store_me = 0x7f04003a;
    public static int store_me_active = 0x7f04003b;
    public static int store_packs = 0x7f04003c;
    public static int store_profile = 0x7f04003d;
    public static int store_voice = 0x7f04003e;
    public static int store_voice_active = 0x7f04003f;
    public static int voice_hero = 0x7f040040;
    public static int voice_splash_mic = 0x7f040041;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_bg = 0x7f080001;
    public static int ic_launcher_fg = 0x7f080002;
    public static int ic_launcher_mono = 0x7f080003;
    public static int icon_launcher = 0x7f080004;
  }

  public static final class raw {
    private raw() {}

    public static int home_member = 0x7f090000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0006;
    public static int payment_retry = 0x7f0a0063;
    public static int qq_watch_desc = 0x7f0a005e;
    public static int share_label = 0x7f0a0062;
  }

  public static final class style {
    private style() {}

    public static int Theme_MicMask = 0x7f0b0010;
    public static int Theme_MicMask_Crash = 0x7f0b0011;
    public static int Theme_MicMask_Starting = 0x7f0b0012;
  }

  public static final class xml {
    private xml() {}

    public static int crash_paths = 0x7f0d0000;
    public static int file_paths = 0x7f0d0001;
    public static int member_network_security = 0x7f0d0002;
    public static int qq_watch_config = 0x7f0d0003;
  }
}
