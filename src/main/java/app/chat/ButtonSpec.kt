/*
 * Carries one message button's display style, label, target and optional web action.
 */
package app.chat

import org.json.JSONObject

data class ButtonSpec(
    val style: String,
    val label: String,
    val emoji: String?,
    val customId: String?,
    val url: String?,
    val disabled: Boolean,
    val webAction: JSONObject?
)
