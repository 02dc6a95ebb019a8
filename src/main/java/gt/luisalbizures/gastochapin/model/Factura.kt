package gt.luisalbizures.gastochapin.model

import androidx.annotation.DrawableRes
import gt.luisalbizures.gastochapin.R
import java.io.Serializable
import java.util.UUID

/**
 * Representa una factura activa o un aviso de servicio pendiente.
 */
data class Factura(
    val nombre: String,
    val empresa: String,
    val diasParaVencer: Int,    // días restantes
    val monto: Double,
    @DrawableRes val iconRes: Int,
    @DrawableRes val bgIconRes: Int = R.drawable.bg_icon_circle,
    val frecuencia: String = "Mensual",
    val pagada: Boolean = false,
    val fechaPago: String? = null,
    // Valor por defecto: UUID aleatorio generado al instanciar.
    val id: String = UUID.randomUUID().toString()
) : Serializable {

    companion object {
        /** Clave del extra que lleva una [Factura]. */
        const val EXTRA_KEY = "extra_factura"

        /**
         * Fixed, so a Factura passed as a Serializable extra keeps deserializing as long as its
         * fields stay compatible.
         */
        private const val serialVersionUID = 1L
    }

    /**
     * Estado clasificado según pago y días para vencer:
     *  pagada       → PAGADA
     *  3 días o menos → URGENTE
     *  4-7 días     → PROXIMA
     *  >7 días      → NORMAL
     */
    val estado: Estado get() = when {
        // Checked first: a paid invoice is PAGADA even when diasParaVencer is 3 or negative.
        pagada -> Estado.PAGADA
        // Negative values also land here, e.g. -2 → URGENTE.
        diasParaVencer <= 3 -> Estado.URGENTE
        diasParaVencer <= 7 -> Estado.PROXIMA
        else -> Estado.NORMAL
    }

    enum class Estado { URGENTE, PROXIMA, NORMAL, PAGADA }
}
