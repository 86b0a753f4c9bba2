package com.ixmeto.offlinemodule.internal.data

/**
 * This file name is shared with Room. Renaming it starts a new empty database.
 */
const val DATABASE_NAME: String = "offline_module.db"
