/*
 * Shows one onboarding page from three resource IDs: nuevaInstancia packs them into the arguments
 * Bundle, and onViewCreated reads them back to set the image, title and subtitle. A fragment
 * created without nuevaInstancia has no arguments, and requireArguments then throws.
 */
package gt.luisalbizures.gastochapin

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/**
 * Una página del onboarding: ilustración + título + subtítulo.
 */
class OnboardingSlideFragment : Fragment(R.layout.fragment_onboarding_slide) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        view.findViewById<ImageView>(R.id.ivOnboardingImagen)
            .setImageResource(args.getInt(ARG_IMAGEN))
        view.findViewById<TextView>(R.id.tvOnboardingTitulo)
            .setText(args.getInt(ARG_TITULO))
        view.findViewById<TextView>(R.id.tvOnboardingSubtitulo)
            .setText(args.getInt(ARG_SUBTITULO))
    }

    companion object {
        private const val ARG_IMAGEN = "arg_imagen"
        private const val ARG_TITULO = "arg_titulo"
        private const val ARG_SUBTITULO = "arg_subtitulo"

        /**
         * The IDs travel in a Bundle rather than in constructor parameters, so the system can
         * recreate the fragment with the same page.
         */
        fun nuevaInstancia(
            @DrawableRes imagen: Int,
            @StringRes titulo: Int,
            @StringRes subtitulo: Int,
        ) = OnboardingSlideFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_IMAGEN, imagen)
                putInt(ARG_TITULO, titulo)
                putInt(ARG_SUBTITULO, subtitulo)
            }
        }
    }
}
