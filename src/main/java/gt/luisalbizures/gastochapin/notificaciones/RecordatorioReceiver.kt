/*
 * Turns the alarms scheduled by NotificacionesManager into posted notifications. onReceive calls
 * goAsync and moves the work to an IO coroutine, because both paths read the database. It reads
 * the profile first, which decides whether the action may notify at all. It then branches on the
 * intent action: one path loads the instance as a Factura and builds a due-date message, the other
 * totals today's expenses. Both paths end in publicar, which attaches the tap PendingIntent and
 * posts on the given channel.
 */
package gt.luisalbizures.gastochapin.notificaciones

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import gt.luisalbizures.gastochapin.AgregarGastoActivity
import gt.luisalbizures.gastochapin.DetalleFacturaActivity
import gt.luisalbizures.gastochapin.R
import gt.luisalbizures.gastochapin.data.repository.GastoRepository
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.data.repository.RecurrentesRepository
import gt.luisalbizures.gastochapin.model.Factura
import gt.luisalbizures.gastochapin.model.Gasto
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Publica los recordatorios que programa [NotificacionesManager]:
 *  - ACTION_FACTURA: aviso de que una recurrente pendiente está por vencer (facturas_vencimiento).
 *  - ACTION_GASTOS_DIARIO: recordatorio diario para registrar los gastos (gastos_recordatorio).
 *
 * Los datos se leen al dispararse, así el aviso muestra las cifras del momento; una instancia que
 * ya se pagó o se borró no avisa.
 */
class RecordatorioReceiver : BroadcastReceiver() {

    /**
     * These action strings and the extra key must match what NotificacionesManager puts on its
     * intents, or the when below matches nothing and no notification is posted.
     */
    companion object {
        const val ACTION_FACTURA = "gt.luisalbizures.gastochapin.RECORDATORIO_FACTURA"
        const val ACTION_GASTOS_DIARIO = "gt.luisalbizures.gastochapin.RECORDATORIO_GASTOS_DIARIO"
        const val EXTRA_INSTANCIA_ID = "extra_instancia_id"
        private const val NOTIFICATION_ID_GASTOS_DIARIO = 1001
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // goAsync keeps the broadcast alive while the coroutine reads data; pendingResult.finish
        // must then run exactly once, which the finally block ensures.
        val pendingResult = goAsync()
        val appContext = context.applicationContext

        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val perfil = PerfilRepository.getInstance(appContext).perfil.first()
                when (intent?.action) {
                    ACTION_FACTURA -> {
                        // The toggle is checked when the alarm fires, so turning notifications off
                        // in the profile silences alarms that were already scheduled.
                        if (!perfil.notificacionesFacturasActivas) return@launch
                        val id = intent.getStringExtra(EXTRA_INSTANCIA_ID) ?: return@launch
                        val factura = RecurrentesRepository.getInstance(appContext)
                            .obtenerInstanciaComoFactura(id) ?: return@launch
                        // A paid instance stays silent; a deleted one already returned null above.
                        if (factura.pagada) return@launch
                        avisarFactura(appContext, factura, perfil.moneda.format(factura.monto))
                    }
                    ACTION_GASTOS_DIARIO -> {
                        if (!perfil.notificacionesGastosActivas) return@launch
                        // Today is the half-open window from midnight to the next midnight: a
                        // gasto at 23:59 counts, one at 00:00 tomorrow does not, and only
                        // Tipo.GASTO entries are summed.
                        val inicioDeHoy = Calendar.getInstance().apply {
                            set(Calendar.HOUR_OF_DAY, 0)
                            set(Calendar.MINUTE, 0)
                            set(Calendar.SECOND, 0)
                            set(Calendar.MILLISECOND, 0)
                        }.time
                        val manana = Calendar.getInstance()
                            .apply { time = inicioDeHoy; add(Calendar.DAY_OF_MONTH, 1) }.time
                        val deHoy = GastoRepository.getInstance(appContext).observarTodos().first().filter {
                            it.tipo == Gasto.Tipo.GASTO && !it.fecha.before(inicioDeHoy) && it.fecha.before(manana)
                        }
                        // With no gastos today the message nudges the user; otherwise it picks
                        // singular or plural, as in "1 gasto" versus "3 gastos".
                        val mensaje = if (deHoy.isEmpty()) {
                            "Hoy no has registrado gastos. ¿Gastaste en algo? Anotalo antes de que se te olvide."
                        } else {
                            "Hoy llevás ${perfil.moneda.format(deHoy.sumOf { it.monto })} en ${deHoy.size} " +
                                "${if (deHoy.size == 1) "gasto" else "gastos"}. ¿Te falta registrar alguno?"
                        }
                        val tap = Intent(appContext, AgregarGastoActivity::class.java)
                        publicar(appContext, "gastos_recordatorio", NOTIFICATION_ID_GASTOS_DIARIO,
                            "GastoChapín — ¿Registraste tus gastos?", mensaje, tap)
                    }
                }
            } catch (_: Exception) {
                // Si falla la lectura o la notificación, se omite el aviso
            } finally {
                // Runs on every exit, including the early return@launch paths and caught
                // exceptions.
                pendingResult.finish()
            }
        }
    }

    private fun avisarFactura(context: Context, factura: Factura, monto: String) {
        val cuando = when {
            // diasParaVencer counts calendar days, so an overdue instance (for example -1) still
            // reads "vence hoy".
            factura.diasParaVencer <= 0 -> "vence hoy"
            factura.diasParaVencer == 1 -> "vence mañana"
            else -> "vence en ${factura.diasParaVencer} días"
        }
        // A blank empresa adds nothing, so the text reads "Agua vence en 3 días: <monto>." instead
        // of showing empty parentheses.
        val empresa = if (factura.empresa.isNotBlank()) " (${factura.empresa})" else ""
        val mensaje = "${factura.nombre}$empresa $cuando: $monto."
        val tap = Intent(context, DetalleFacturaActivity::class.java)
            .putExtra(Factura.EXTRA_KEY, factura)
        // Un id por instancia: el aviso de 1 día reemplaza al de 3 días de la misma recurrente.
        publicar(context, "facturas_vencimiento", factura.id.hashCode(),
            "Recurrente por vencer", mensaje, tap)
    }

    private fun publicar(
        context: Context,
        canal: String,
        notificationId: Int,
        titulo: String,
        mensaje: String,
        tapIntent: Intent
    ) {
        // NEW_TASK is needed because the activity is started from a receiver context and not from
        // an activity.
        tapIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Using notificationId as the request code keeps each instance's PendingIntent distinct.
        // FLAG_UPDATE_CURRENT then refreshes the Factura extra on any matching intent that already
        // exists.
        val pendingIntent = PendingIntent.getActivity(
            context, notificationId, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, canal)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(titulo)
            .setContentText(mensaje)
            .setStyle(NotificationCompat.BigTextStyle().bigText(mensaje))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (_: SecurityException) {
            // Permiso POST_NOTIFICATIONS no otorgado, se ignora
        }
    }
}
