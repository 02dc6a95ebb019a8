/*
 * Serializable record of profile settings: name, contact details, currency, monthly budget, theme,
 * onboarding state and notification flags.
 */
package gt.luisalbizures.gastochapin.importjson

import kotlinx.serialization.Serializable

/**
 * No field has a default value, so decoding fails unless every field is present in the input.
 */
@Serializable
data class BackupPerfil(
    val nombre: String,
    val correo: String,
    val telefono: String,
    val monedaCodigo: String,
    val presupuestoMensual: Double,
    val temaCodigo: String,
    val onboardingCompletado: Boolean,
    val notificacionesFacturasActivas: Boolean,
    val notificacionesGastosActivas: Boolean
)
