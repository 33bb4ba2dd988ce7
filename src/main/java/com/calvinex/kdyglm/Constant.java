/*
 * Central settings shared by the app: switches between release and debug endpoints, names the
 * platform and bundled game package, and holds SDK credentials. UPDATE_FLAG is the one mutable
 * value, rewritten from the version check and read when the game engine starts.
 */
package com.calvinex.kdyglm;

public class Constant {
    /**
     * Read by GameActivity to pick the debug endpoints instead of the release ones.
     */
    public static final Boolean debugMode = false;
    // release
    public static final String RELEASE_UPDATE_URL = "https://game.example/h5/app_update/update.php";
    public static final String CHECK_DOWNLOAD_URL = "https://game.example/h5/app_version_check/versioncheck.php";

    // debug
    public static final String DEBUG_UPDATE_URL = "http://192.168.0.118/test/app_update/update.php";
    public static final String DEBUG_CHECK_DOWNLOAD_URL = "http://192.168.0.118/test/app_version_check/versioncheck.php";

    public static final String PLATE_CODE = "xiaomi";

    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_KEY = "YOUR_APP_KEY";

    // bundled game zip
    public static final String GAME_ZIP_VERSION = "game_code_1.2.3.870.zip";

    /**
     * Starts at 1, which selects the remote loader URL; the version check sets it to 0, which
     * makes setLoaderUrl fall back to the bundled zip.
     */
    public static int UPDATE_FLAG = 1;  // loader mode passed to setLoaderUrl
}
