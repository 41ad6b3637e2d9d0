package de.jalvevia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "de.jalvevia";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "live";
    public static final int VERSION_CODE = 60;
    public static final String VERSION_NAME = "6.0.8";
    // Fields from default config.
    public static final String DEFAULT_API_KEY = "";
    public static final Byte[] PAYMENT_DATA = {
		(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00
	};
}
