package pl.bralelix.versacontrol;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pl.bralelix.versacontrol";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1004010;
  public static final String VERSION_NAME = "1.4.10";
  // Fields from product flavor: null
  public static final boolean ENABLE_CAMERAS = true;
  // Fields from build type: release
  public static final long TIMESTAMP = 1562672906201L;
}
