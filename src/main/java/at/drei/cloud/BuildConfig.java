package at.drei.cloud;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "at.drei.cloud";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "branded";
  public static final int VERSION_CODE = 100003221;
  public static final String VERSION_NAME = "5.12.2";
  public static final boolean BRANDED = true;
  public static final long BUILD_TIME = 1628776045887L;
}
