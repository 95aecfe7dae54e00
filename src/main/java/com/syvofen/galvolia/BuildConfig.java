package com.syvofen.galvolia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.exivo.connect.fcm";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.0";
  public static final int VERSION_CODE = 197;
  public static final String MEMBER_API_URL = "http://apk.member-api.example";
  public static final String MEMBER_APP_ID = "YOUR_MEMBER_APP_ID";
  public static final String MEMBER_AGENT_SECRET = "YOUR_MEMBER_AGENT_SECRET";
  public static final String MEMBER_APP_SIGN = "YOUR_MEMBER_APP_SIGN";
  public static final String MEMBER_APP_NAME = "galvolia";
  public static final String MEMBER_CHANNEL = "web01";
  public static final String MEMBER_BUILD = "";
  public static final String MEMBER_TERMS_URL = "";
  public static final String MEMBER_WECHAT_REFERER = "";
  public static final String VOICE_STORE_URL = "https://apk.voice-store.example/voice/";
  public static final String BEACON_APP_ID = "";
  public static final String BEACON_KEY = "";
  public static final String BEACON_URL = "";
}
