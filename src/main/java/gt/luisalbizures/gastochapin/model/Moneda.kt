package gt.luisalbizures.gastochapin.model

import java.text.NumberFormat
import java.util.Locale

/**
 * Divisas soportadas. El nombre legible es para la UI.
 */
enum class Moneda(
    val simbolo: String,
    val codigo: String,
    val nombreLegible: String
) {
    QUETZAL("Q", "GTQ", "Quetzal"),
    DOLAR("$", "USD", "Dólar"),
    EURO("€", "EUR", "Euro"),
    PESO_MEXICANO("MX$", "MXN", "Peso mexicano");

    /**
     * Formatea un monto en esta moneda con separador de miles y 2 decimales,
     * precedido por el símbolo de la moneda.
     */
    fun format(amount: Double): String {
        // The fixed locale keeps separators independent of the device locale. A new instance is
        // created per call because NumberFormat is not thread-safe.
        val nf = NumberFormat.getNumberInstance(Locale("es", "GT"))
        // Min and max of two force exactly two decimals: 3 prints as 3.00 and 2.999 rounds to
        // 3.00.
        nf.minimumFractionDigits = 2
        nf.maximumFractionDigits = 2
        return simbolo + " " + nf.format(amount)
    }

    /**
     * A null, blank or unknown value falls back to QUETZAL instead of throwing, because
     * equals(null) is false for every constant.
     */
    companion object {
        /** Devuelve la moneda cuyo `codigo` coincida; QUETZAL como fallback. */
        fun desdeCodigo(codigo: String?): Moneda =
            values().firstOrNull { it.codigo.equals(codigo, ignoreCase = true) } ?: QUETZAL

        /** Devuelve la moneda cuyo nombre legible coincida; QUETZAL como fallback. */
        fun desdeNombre(nombre: String?): Moneda =
            values().firstOrNull { it.nombreLegible.equals(nombre, ignoreCase = true) } ?: QUETZAL
    }
}
