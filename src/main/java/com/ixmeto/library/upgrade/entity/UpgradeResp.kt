/*
 * Upgrade reply wrapping a code, a message and the version details in Data.
 */
package com.ixmeto.library.upgrade.entity

data class UpgradeResp(
    val code: Int,
    val data: Data,
    val message: String
)
