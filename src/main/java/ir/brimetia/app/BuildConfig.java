package ir.brimetia.app;

public final class BuildConfig {
  public static final String FLAVOR = "site";
  public static final String STORE = "site";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ir.brimetia.app";
  public static final int VERSION_CODE = 30302;
  public static final String VERSION_NAME = "3.3.2";
}
