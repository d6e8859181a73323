package com.syritix.apk.share;

/** Filled from pom.xml properties by maven-resources-plugin. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "${applicationId}";
    public static final int VERSION_CODE = ${versionCode};
    public static final String VERSION_NAME = "${versionName}";
}
