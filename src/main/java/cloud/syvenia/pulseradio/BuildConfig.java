package cloud.syvenia.pulseradio;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cloud.syvenia.pulseradio";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "1.4.1";
    public static final String BASE_URL = System.getProperty("pulse.baseUrl", "https://pulse.example");
}
