package gt.luisalbizures.gastochapin.model

/**
 * Datos del perfil del usuario y sus preferencias.
 */
data class Perfil(
    val nombre: String = "Ana",
    val correo: String = "",
    val telefono: String = "",
    val moneda: Moneda = Moneda.QUETZAL,
    val presupuestoMensual: Double = 2000.0,
    val tema: TemaApp = TemaApp.SISTEMA,
    val onboardingCompletado: Boolean = false,
    // Switch maestro "Facturas próximas a vencer". Encendido por defecto.
    val notificacionesFacturasActivas: Boolean = true,
    // Switch "Gastos frecuentes". Apagado por defecto.
    val notificacionesGastosActivas: Boolean = false,
    // Timestamp (ms) del último aviso de update mostrado.
    val ultimoAvisoUpdateMs: Long = 0L
)
