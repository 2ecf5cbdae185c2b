package ru.ralbevel.student;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.ralbevel.student";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "1.6.10";
}
