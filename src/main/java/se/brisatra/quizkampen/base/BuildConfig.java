package se.brisatra.quizkampen.base;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "se.brisatra.quizkampen.id.lite";
  public static final String BUILD_TYPE = "qkrelease";
  public static final String FLAVOR = "id_qLite";
  public static final int VERSION_CODE = 1313;
  public static final String VERSION_NAME = "3.1.3";
  // Fields from product flavor: id_qLite
  public static final String FLAVOR_language = "id_q";
  public static final String FLAVOR_type = "lite";
}
