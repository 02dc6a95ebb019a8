/*
 * Connects a bottom navigation bar to the app's four tab activities. setup marks the current tab
 * and installs a listener that maps the tapped item to an activity class via claseDeTab and starts
 * it through navegarATab. A screen that is not a primary tab finishes on any valid tap.
 */
package gt.luisalbizures.gastochapin.ui

import android.app.Activity
import android.content.Intent
import android.view.MenuItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import gt.luisalbizures.gastochapin.FacturasActivity
import gt.luisalbizures.gastochapin.GastosActivity
import gt.luisalbizures.gastochapin.MainActivity
import gt.luisalbizures.gastochapin.MasActivity
import gt.luisalbizures.gastochapin.R

/**
 * Navegación entre las pestañas del bottom nav. Si la pantalla no es una pestaña primaria,
 * se cierra al elegir cualquier pestaña.
 */
object BottomNavHelper {

    fun setup(activity: Activity, bottomNav: BottomNavigationView, currentTabId: Int, isPrimaryTab: Boolean = true) {
        // Set before the listener is attached, so marking the initial tab starts no navigation.
        bottomNav.selectedItemId = currentTabId
        bottomNav.setOnItemSelectedListener { item: MenuItem ->
            val targetClass = claseDeTab(item.itemId) ?: return@setOnItemSelectedListener false
            val mismaTab = item.itemId == currentTabId
            if (mismaTab && isPrimaryTab) {
                return@setOnItemSelectedListener true
            }
            // Runs even when the current tab is tapped; the screen then closes and nothing new
            // starts.
            if (!isPrimaryTab) {
                activity.finish()
            }
            // Abre la pestaña destino sin animación.
            if (!mismaTab) {
                navegarATab(activity, targetClass)
            }
            true
        }
    }

    private fun claseDeTab(itemId: Int): Class<out Activity>? = when (itemId) {
        R.id.nav_inicio -> MainActivity::class.java
        R.id.nav_gastos -> GastosActivity::class.java
        R.id.nav_facturas -> FacturasActivity::class.java
        R.id.nav_mas -> MasActivity::class.java
        else -> null
    }

    private fun navegarATab(activity: Activity, targetClass: Class<out Activity>) {
        val intent = Intent(activity, targetClass).apply {
            // Reuses an existing instance of the target tab and clears activities above it instead
            // of stacking a duplicate.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        activity.startActivity(intent)
        activity.overridePendingTransition(0, 0)
    }
}
