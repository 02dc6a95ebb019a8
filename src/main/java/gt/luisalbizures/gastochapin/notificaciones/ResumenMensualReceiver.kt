package gt.luisalbizures.gastochapin.notificaciones

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import gt.luisalbizures.gastochapin.MainActivity
import gt.luisalbizures.gastochapin.R
import gt.luisalbizures.gastochapin.data.repository.GastoRepository
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.data.repository.RecurrentesRepository
import gt.luisalbizures.gastochapin.model.Gasto
import gt.luisalbizures.gastochapin.model.Moneda
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Calcula y muestra el resumen del mes actual y se autoprograma para el próximo mes.
 *
 * Lógica:
 *   1. Leer los gastos y pagos de recurrentes desde el inicio del mes actual
 *   2. Calcular: total gastado y diferencia vs presupuesto mensual
 *   3. Generar mensaje con el formato acordado
 *   4. Mostrar la notificación
 *   5. Reprogramar el siguiente resumen
 */
class ResumenMensualReceiver : BroadcastReceiver() {

    companion object {
        private const val NOTIFICATION_ID_RESUMEN_MENSUAL = 1002
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // goAsync keeps the broadcast alive past onReceive until finish() is called, so the
        // coroutine can do suspend reads.
        val pendingResult = goAsync()
        // The application context is kept because the receiver's context should not be used after
        // onReceive returns.
        val appContext = context.applicationContext

        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val perfilRepo = PerfilRepository.getInstance(appContext)
                val perfil = perfilRepo.perfil.first()

                // Returning here also skips rescheduling, so the monthly chain stops while
                // notifications are off; the finally block still calls finish().
                if (!perfil.notificacionesGastosActivas) return@launch

                val totalGastado = calcularGastadoEsteMes(appContext)

                val mensaje = construirMensaje(
                    totalGastado = totalGastado,
                    presupuestoMensual = perfil.presupuestoMensual,
                    moneda = perfil.moneda
                )

                mostrarNotificacion(appContext, mensaje)

                // Reprogramar el siguiente resumen mensual
                NotificacionesManager.getInstance(appContext).programarResumenMensual()
            } catch (_: Exception) {
                // Si falla la lectura o la notificación, se omite el resumen
            } finally {
                // Runs on every path, including the early return, so the broadcast is always
                // released.
                pendingResult.finish()
            }
        }
    }

    /**
     * Suma gastos del mes actual + pagos de recurrentes registrados en el mes.
     */
    private suspend fun calcularGastadoEsteMes(appContext: Context): Double {
        val gastoRepo = GastoRepository.getInstance(appContext)
        val recRepo = RecurrentesRepository.getInstance(appContext)
        val inicioDeMes = primerDiaDelMesActual()
        val inicioMesSiguiente = Calendar.getInstance().apply { time = inicioDeMes; add(Calendar.MONTH, 1) }.time

        val gastos = gastoRepo.observarTodos().first()
        val pagos = recRepo.observarPagosComoMovimientos().first()

        // Only GASTO entries count. The start of the month is inclusive and the start of the next
        // one exclusive, so an entry applied to a later month is left for that month.
        val gastosEsteMes = gastos
            .filter {
                it.tipo == Gasto.Tipo.GASTO && !it.fechaEfectiva.before(inicioDeMes) &&
                    it.fechaEfectiva.before(inicioMesSiguiente)
            }
            .sumOf { it.monto }
        val pagosEsteMes = pagos
            .filter { !it.fecha.before(inicioDeMes) && it.fecha.before(inicioMesSiguiente) }
            .sumOf { it.monto }

        return gastosEsteMes + pagosEsteMes
    }

    /**
     * Genera el mensaje del resumen según si el usuario gastó más o menos que su presupuesto.
     */
    private fun construirMensaje(
        totalGastado: Double,
        presupuestoMensual: Double,
        moneda: Moneda
    ): String {
        val totalFormateado = moneda.format(totalGastado)

        // A budget of zero or below is treated as unset.
        if (presupuestoMensual <= 0) {
            // Sin presupuesto configurado → mensaje neutral
            return "Resumen del mes: gastaste $totalFormateado."
        }

        val diferencia = totalGastado - presupuestoMensual

        // With a budget of 1000, spending 800 reports 200 saved, and spending 1200 reports 200
        // over. Exactly 1000 reports 0 saved.
        return if (diferencia <= 0) {
            val ahorro = moneda.format(-diferencia)
            "Resumen del mes: gastaste $totalFormateado. Este mes te ahorraste $ahorro. ¡Bien jugado!"
        } else {
            val exceso = moneda.format(diferencia)
            "Resumen del mes: gastaste $totalFormateado. Te pasaste por $exceso — el próximo mes la apretamos."
        }
    }

    /** Devuelve el primer día del mes actual a las 00:00:00. */
    private fun primerDiaDelMesActual(): Date =
        Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time

    private fun mostrarNotificacion(context: Context, mensaje: String) {
        val tapIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 0, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // On Android 8 and later this channel must already exist, or the notification is not
        // shown.
        val builder = NotificationCompat.Builder(context, "gastos_recordatorio")
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle("GastoChapín — Resumen del mes")
            .setContentText(mensaje)
            .setStyle(NotificationCompat.BigTextStyle().bigText(mensaje))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        try {
            // The fixed ID replaces any earlier monthly summary that is still showing.
            NotificationManagerCompat.from(context)
                .notify(NOTIFICATION_ID_RESUMEN_MENSUAL, builder.build())
        } catch (_: SecurityException) {
            // Permiso POST_NOTIFICATIONS no otorgado, se ignora
        }
    }
}
