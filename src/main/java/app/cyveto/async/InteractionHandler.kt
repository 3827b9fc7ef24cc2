/*
 * Builds a two-argument function whose behaviour is fixed by the action code given at
 * construction. Codes 1 and 0 treat activityRef as the MainActivity, take the message id from p1,
 * and launch a send task in the activity's lifecycleScope. Any other code searches the
 * CharSequence in p1, starting at index p2, for any character in activityRef.
 */
package app.cyveto.async

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import yt.xem.cyveto.MainActivity

class InteractionHandler(
    val action: Int,
    val activityRef: Any?
) : Function2<Any?, Any?, Any?> {

    /**
     * Invoke the function with two arguments
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (action) {
            1 -> {
                val activity = activityRef as MainActivity
                val msgId = p1 as Long
                val customId = p2 as String
                val scope = activity.lifecycleScope
                // The id "__react__" sends a reaction instead of an interaction, and a blank id
                // launches nothing; the result is Unit in every case.
                if (customId == "__react__") {
                    scope.launch { ReactionSendTask(activity, msgId, 1).run() }
                } else if (!customId.isBlank()) {
                    scope.launch { InteractionSender(activity, msgId, customId).run() }
                }
                Unit
            }
            0 -> {
                val activity = activityRef as MainActivity
                val msgId = p1 as Long
                val optionId = p2 as String
                val scope = activity.lifecycleScope
                scope.launch { PollVoteSender(activity, msgId, optionId).run() }
                Unit
            }
            else -> {
                val haystack = p1 as CharSequence
                val startIndex = p2 as Int
                val needles = activityRef as CharArray
                val foundIndex = haystack.indexOfAny(needles, startIndex, false)
                // Returns the hit position paired with length 1, so "a,b" searched from 0 for ','
                // gives (1, 1); a miss gives null.
                if (foundIndex >= 0) {
                    Pair(foundIndex, 1)
                } else {
                    null
                }
            }
        }
    }
}
