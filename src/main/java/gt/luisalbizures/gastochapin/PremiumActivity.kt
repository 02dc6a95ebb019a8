/*
 * Shows the premium screen, where the join, pay and restore buttons all share one listener that
 * only shows a short "próximamente" toast. The bottom navigation is set up with nav_mas as the
 * current tab.
 */
package gt.luisalbizures.gastochapin

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomnavigation.BottomNavigationView

import gt.luisalbizures.gastochapin.ui.BottomNavHelper

/**
 * Pantalla Gastochapin Premium. Todos los botones muestran el Toast
 * "Próximamente".
 */
class PremiumActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        setupBotones()
        setupBottomNavigation()
    }

    private fun setupBotones() {
        val proximamente = View.OnClickListener {
            Toast.makeText(this, getString(R.string.premium_proximamente), Toast.LENGTH_SHORT).show()
        }

        findViewById<TextView>(R.id.btnPremiumUnirse).setOnClickListener(proximamente)
        findViewById<TextView>(R.id.btnPremiumPagar).setOnClickListener(proximamente)

        // botón de restaurar subrayado vía código
        val restaurar = findViewById<TextView>(R.id.btnPremiumRestaurar)
        // OR-ing adds the underline while keeping the paint flags already set, instead of
        // replacing them.
        restaurar.paintFlags = restaurar.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        restaurar.setOnClickListener(proximamente)
    }

    private fun setupBottomNavigation() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        // The last positional argument is the isPrimaryTab flag, which NuevaFacturaActivity passes
        // by name.
        BottomNavHelper.setup(this, bottomNav, R.id.nav_mas, false)
    }
}
