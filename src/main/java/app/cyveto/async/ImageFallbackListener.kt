package app.cyveto.async

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.chat.Profile
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.util.Locale

/**
 * Repli de l'avatar du profil si l'image ne charge pas : on retire l'image
 * et on affiche la première lettre du pseudo en majuscule.
 */
class ImageFallbackListener(
    private val imageView: ImageView,
    private val fallbackText: TextView,
    private val profile: Profile,
) : ImageRequest.Listener {

    override fun onSuccess(request: ImageRequest, result: SuccessResult) = Unit

    override fun onStart(request: ImageRequest) = Unit

    override fun onCancel(request: ImageRequest) = Unit

    /**
     * Only errors change the views. Start, success and cancel leave them as they are.
     */
    override fun onError(request: ImageRequest, result: ErrorResult) {
        // The image is cleared and hidden so only the text fallback stays visible.
        imageView.setImageDrawable(null)
        imageView.visibility = View.GONE
        fallbackText.visibility = View.VISIBLE
        // Locale.ROOT keeps the uppercasing independent of the device language.
        fallbackText.text = profile.pseudo.take(1).uppercase(Locale.ROOT)
    }
}
