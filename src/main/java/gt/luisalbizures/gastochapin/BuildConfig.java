package gt.luisalbizures.gastochapin;

/**
 * Compile-time constants for this flavor / build type.
 */
public final class BuildConfig {
  /**
   * Whether the build is debuggable or not.
   */
  public static final boolean DEBUG = false;
  /**
   * The application ID.
   */
  public static final String APPLICATION_ID = "gt.luisalbizures.gastochapin";
  /**
   * Build type.
   */
  public static final String BUILD_TYPE = "release";
  /**
   * Flavor name for this build.
   */
  public static final String FLAVOR = "prod";
  /**
   * Version code.
   */
  public static final int VERSION_CODE = 5;
  /**
   * Version name.
   */
  public static final String VERSION_NAME = "1.0.4";
  /**
   * Web3Forms access key.
   */
  public static final String WEB3FORMS_KEY = "YOUR_WEB3FORMS_KEY";
  /**
   * URL of the JSON file describing the latest published version.
   */
  public static final String VERSION_JSON_URL = "https://updates.example/version/gastochapin.json";
  /**
   * Whether destructive database migrations are allowed.
   */
  public static final boolean ALLOW_DESTRUCTIVE_MIGRATION = false;
}
