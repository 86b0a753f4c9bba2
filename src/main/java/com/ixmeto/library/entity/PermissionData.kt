/*
 * Plain holder pairing a permission name with its description text.
 */
package com.ixmeto.library.entity

class PermissionData(
    val name: String,
    val desc: String
)
