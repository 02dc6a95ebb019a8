/*
 * Runs a pager whose one action button either moves forward a page or, on the last page, opens the
 * budget sheet. Confirming the sheet starts MainActivity and closes this screen. The slides list
 * drives the adapter's page count, the dot indicator, the button label and the last-page check.
 * Adding or removing an entry therefore changes all four at once.
 */
package gt.luisalbizures.gastochapin

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * Onboarding de 4 pantallas. ViewPager2 + TabLayout con puntos, enlazados
 * con un TabLayoutMediator. "Empezar" en slides 1-3, "Empezar ahora" en la 4:
 * aparece el BottomSheet de presupuesto; al confirmarlo se navega a
 * MainActivity.
 */
class OnboardingActivity : AppCompatActivity() {

    /**
     * Holds resource IDs only; the slide fragment resolves them when its view is created.
     */
    private data class Slide(
        @param:DrawableRes val imagen: Int,
        @param:StringRes val titulo: Int,
        @param:StringRes val subtitulo: Int,
    )

    private val slides = listOf(
        Slide(R.drawable.onboarding_1_bienvenida, R.string.onboarding_slide_1_titulo, R.string.onboarding_slide_1_subtitulo),
        Slide(R.drawable.onboarding_2_registro, R.string.onboarding_slide_2_titulo, R.string.onboarding_slide_2_subtitulo),
        Slide(R.drawable.onboarding_3_recordatorios, R.string.onboarding_slide_3_titulo, R.string.onboarding_slide_3_subtitulo),
        Slide(R.drawable.onboarding_4_setup, R.string.onboarding_slide_4_titulo, R.string.onboarding_slide_4_subtitulo)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        val viewPager = findViewById<ViewPager2>(R.id.vpOnboarding)
        val dots = findViewById<TabLayout>(R.id.tabDotsOnboarding)
        val btnAccion = findViewById<TextView>(R.id.btnOnboardingAccion)

        /**
         * The adapter must be set before the mediator attaches, because TabLayoutMediator.attach
         * throws if the ViewPager2 has no adapter yet.
         */
        viewPager.adapter = SlidesAdapter()

        // indicador de puntos: un punto por slide, sin texto en las pestañas
        TabLayoutMediator(dots, viewPager) { _, _ -> }.attach()

        /**
         * This fires on swipes as well as on button taps, so the label follows the page however it
         * was reached. With four slides, only position 3 shows the "empezar ahora" text.
         */
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                btnAccion.setText(
                    if (position == slides.lastIndex) R.string.onboarding_btn_empezar_ahora
                    else R.string.onboarding_btn_empezar
                )
            }
        })

        /**
         * Each tap moves one page forward: from position 0, three taps reach index 3 (lastIndex),
         * and the fourth tap opens the sheet instead.
         */
        btnAccion.setOnClickListener {
            if (viewPager.currentItem == slides.lastIndex) {
                mostrarBottomSheetPresupuesto()
            } else {
                viewPager.currentItem = viewPager.currentItem + 1
            }
        }
    }

    /**
     * Onboarding ends only through the onConfirmado callback, which is assigned here before the
     * sheet is shown.
     */
    private fun mostrarBottomSheetPresupuesto() {
        PresupuestoInicialBottomSheet().apply {
            onConfirmado = { terminarOnboarding() }
        }.show(supportFragmentManager, PresupuestoInicialBottomSheet.TAG)
    }

    /**
     * CLEAR_TOP plus NEW_TASK starts MainActivity, and finish() removes this screen so Back from
     * MainActivity does not return to the slides.
     */
    private fun terminarOnboarding() {
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
    }

    /**
     * Tied to the activity's lifecycle; createFragment builds a new page for each position from
     * that slide's three IDs.
     */
    private inner class SlidesAdapter : FragmentStateAdapter(this@OnboardingActivity) {
        override fun getItemCount(): Int = slides.size

        override fun createFragment(position: Int): Fragment {
            val slide = slides[position]
            return OnboardingSlideFragment.nuevaInstancia(slide.imagen, slide.titulo, slide.subtitulo)
        }
    }
}
