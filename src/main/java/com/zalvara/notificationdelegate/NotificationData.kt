package com.zalvara.notificationdelegate

import org.json.JSONArray

data class NotificationData(
    val type: String,
    val typeId: String?,
    val tid: String?,
    val landingUrl: String?,
    val title: String?,
    val message: String?,
    val actions: List<Action>
) {

    /**
     * Must be called before the actions are used, since each action's bundle is made here.
     */
    fun make() {
        actions.forEach { it.make() }
    }

    companion object {
        // Throws when the actions field is not a JSON array of actions.
        fun parser(map: Map<String, String>) = NotificationData(
            type = map["notification_type"] ?: "",
            typeId = map["notification_type_id"],
            tid = map["notification_tid"],
            landingUrl = map["landing_url"],
            title = map["title"],
            message = map["message"],
            actions = map["actions"]?.let { parseActions(it) } ?: emptyList()
        )

        private fun parseActions(json: String) = JSONArray(json).let { array ->
            (0 until array.length()).map {
                val action = array.getJSONObject(it)
                // label and url are required, and getString throws without them. A missing
                // action_image becomes "".
                Action(action.getString("label"), action.optString("action_image"), action.getString("url"))
            }
        }
    }
}
