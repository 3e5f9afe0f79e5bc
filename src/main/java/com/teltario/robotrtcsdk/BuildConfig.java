package com.teltario.robotrtcsdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.teltario.robotrtcsdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final boolean CN_TEST = true;
  public static final String API_HOST = "https://service.example";
  public static final String MQTT_HOST = "tcp://service.example:1887";
}
