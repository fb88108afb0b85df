package eu.dorretix.smarthome;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "eu.dorretix.smarthome.phone";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "phone";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.1.4";
    // Field from product flavor: phone
    public static final boolean PHONE = true;
}
