package gt.luisalbizures.gastochapin.data.db

import gt.luisalbizures.gastochapin.R

/**
 * Categorías de factura usadas para el ícono en el listado.
 * Cada tipo apunta a un ícono y a un drawable de background.
 */
enum class TipoFactura(val iconRes: Int, val bgIconRes: Int) {
    LUZ(R.drawable.ic_lightbulb, R.drawable.bg_factura_luz),
    INTERNET(R.drawable.ic_wifi, R.drawable.bg_factura_internet),
    AGUA(R.drawable.ic_water_drop, R.drawable.bg_factura_agua),
    CABLE(R.drawable.ic_tv, R.drawable.bg_factura_cable),
    RENTA(R.drawable.ic_cat_vivienda, R.drawable.bg_factura_renta),
    NETFLIX(R.drawable.ic_netflix_n, R.drawable.bg_factura_netflix),
    /**
     * Fallback for empty or unmatched names.
     */
    OTRA(R.drawable.ic_receipt_line, R.drawable.bg_icon_circle);

    companion object {
        /**
         * Detecta el tipo a partir del nombre de la factura usando palabras clave.
         * El nombre nunca se modifica, solo se usa para elegir el ícono y color.
         */
        fun fromNombre(nombre: String): TipoFactura {
            // lowercase() is locale-independent, so keyword matching doesn't depend on the device
            // language.
            val n = nombre.lowercase().trim()
            // Branches are checked top to bottom and the first match wins, so "Internet y cable"
            // yields INTERNET, not CABLE; reordering changes results.
            return when {
                n.contains("luz") || n.contains("energ") || n.contains("electric") -> LUZ
                n.contains("internet") || n.contains("wifi") || n.contains("fibra") -> INTERNET
                n.contains("agua") -> AGUA
                n.contains("cable") || n.contains("tv") -> CABLE
                n.contains("renta") || n.contains("alquiler") -> RENTA
                n.contains("netflix") || n.contains("hbo") || n.contains("stream") -> NETFLIX
                else -> OTRA
            }
        }
    }
}
