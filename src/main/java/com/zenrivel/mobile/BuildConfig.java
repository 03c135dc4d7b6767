package com.zenrivel.mobile;

/** The build's constants, as the Android build would generate them, and the servers' addresses. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zenrivel.mobile";
    public static final boolean DEBUG = false;
    public static final boolean DEV_BUILD = false;

    /** The backend's and the chat server's scheme and authority; a run or a test points them elsewhere
     *  with the system properties zenrivel.api and zenrivel.chat (for instance http://127.0.0.1:8080). */
    public static final String API_URL = System.getProperty("zenrivel.api", "https://api.backend.example");
    public static final String CHAT_URL = System.getProperty("zenrivel.chat", "https://server.example");
}
