package ca.vallania.nee_vo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ca.vallania.ferrellfill";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ferrellfill";
  public static final int VERSION_CODE = 205;
  public static final String VERSION_NAME = "";
}
