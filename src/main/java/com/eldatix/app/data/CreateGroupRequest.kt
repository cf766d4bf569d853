package com.eldatix.app.data

/** Body for creating a group — name + initial member IDs. */
data class CreateGroupRequest(val name: String, val member_ids: List<String>)
