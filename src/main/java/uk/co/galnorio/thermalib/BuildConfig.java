package uk.co.galnorio.thermalib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "uk.co.galnorio.thermalib";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "uk.co.galnorio.thermalib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fullBle";
  public static final int VERSION_CODE = 3000000;
  public static final String VERSION_NAME = "3.0.0";
  // Field from product flavor: transport
  public static final String FLAVOR_transport = "ble";
  // Field from product flavor: accessMode
  public static final String FLAVOR_accessMode = "full";
}
