/*
 * Holds peer and group identifiers and names, each possibly null.
 */
package com.eldatix.app

data class OpenTarget(
    val peerId: String?,
    val peerUsername: String?,
    val groupId: String?,
    val groupName: String?
)
