package gt.luisalbizures.gastochapin.model

/**
 * Estado de factura. Un código desconocido o nulo se lee como SIN_FACTURA (ver desdeCodigo).
 */
enum class EstadoFactura(val codigo: String, val legible: String) {
    SIN_FACTURA("SIN_FACTURA", "Sin factura"),
    PENDIENTE("PENDIENTE", "Factura pendiente"),
    CON_FACTURA("CON_FACTURA", "Con factura");

    companion object {
        /**
         * Case is ignored ("pendiente" → PENDIENTE); null or unknown codes give SIN_FACTURA
         * instead of throwing.
         */
        fun desdeCodigo(codigo: String?): EstadoFactura =
            entries.firstOrNull { it.codigo.equals(codigo, ignoreCase = true) }
                ?: SIN_FACTURA
    }
}
