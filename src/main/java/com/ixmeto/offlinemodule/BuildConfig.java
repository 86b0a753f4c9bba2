package com.ixmeto.offlinemodule;

/**
 * The offline module's build constants.
 */
public final class BuildConfig {
    /** Room schema version of the module database; a new value drops the old tables. */
    public static final int DB_VERSION = 1;
}
