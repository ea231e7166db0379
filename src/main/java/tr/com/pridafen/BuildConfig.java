package tr.com.pridafen;

public final class BuildConfig {

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "0.13.4";

  public static final String APPLICATION_ID = "tr.com.pridafen";
  public static final String BUILD_TYPE = "debug";
}
