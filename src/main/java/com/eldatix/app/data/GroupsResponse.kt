package com.eldatix.app.data

/** Wraps the group array under the `groups` key. */
data class GroupsResponse(val groups: List<Group> = emptyList())
