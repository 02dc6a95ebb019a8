package gt.luisalbizures.gastochapin.notificaciones

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import gt.luisalbizures.gastochapin.data.db.FacturaEntity
import java.util.Calendar
import java.util.Date

/**
 * Programa y cancela las alarmas de las notificaciones:
 *  - Recordatorios de vencimiento de recurrentes (3 días y 1 día antes), canal facturas_vencimiento.
 *  - Recordatorio diario de gastos y resumen mensual, canal gastos_recordatorio.
 *
 * Cada alarma es un PendingIntent hacia un BroadcastReceiver ([RecordatorioReceiver] o
 * [ResumenMensualReceiver]), que al dispararse lee los datos del momento y publica la notificación.
 */
class NotificacionesManager private constructor(private val appContext: Context) {

    private val alarmManager: AlarmManager =
        appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Resumen del mes: el último día del mes a las 20:00, para que el receiver sume ese mismo mes.
     * Si esa hora ya pasó, queda para el último día del mes siguiente.
     */
    fun programarResumenMensual() {
        val cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
        fijarHora(cal, HORA_RESUMEN_MENSUAL)
        if (cal.timeInMillis <= System.currentTimeMillis()) {
            cal.set(Calendar.DAY_OF_MONTH, 1)
            cal.add(Calendar.MONTH, 1)
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
        }
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.timeInMillis, intentResumenMensual())
    }

    /** Recordatorio para registrar los gastos, todos los días a las 20:00 (el próximo que venga). */
    fun programarRecordatorioGastosDiario() {
        val cal = Calendar.getInstance()
        fijarHora(cal, HORA_RECORDATORIO_GASTOS)
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_MONTH, 1)
        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP, cal.timeInMillis, AlarmManager.INTERVAL_DAY, intentGastosDiario()
        )
    }

    /** Cancela el recordatorio diario y el resumen mensual. */
    fun cancelarRecordatoriosGastos() {
        alarmManager.cancel(intentGastosDiario())
        alarmManager.cancel(intentResumenMensual())
    }

    /**
     * Vuelve a programar los avisos de cada recurrente: 3 días y 1 día antes del vencimiento, a
     * las 9:00, según las preferencias del contrato. Los avisos que ya pasaron no se programan.
     */
    fun reagendarTodos(facturas: List<FacturaEntity>) {
        val ahora = System.currentTimeMillis()
        facturas.forEach { factura ->
            cancelar(factura.id)
            for ((dias, activo) in listOf(3 to factura.recordatorio3Dias, 1 to factura.recordatorio1Dia)) {
                if (!activo) continue
                val disparo = momentoDelAviso(factura.fechaVencimientoProxima, dias)
                if (disparo <= ahora) continue
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, disparo, intentFactura(factura.id, dias)
                )
            }
        }
    }

    /** Cancela los avisos de vencimiento de las instancias con estos ids. */
    fun cancelarTodos(ids: List<String>) {
        ids.forEach { cancelar(it) }
    }

    private fun cancelar(instanciaId: String) {
        DIAS_AVISO.forEach { alarmManager.cancel(intentFactura(instanciaId, it)) }
    }

    private fun momentoDelAviso(vencimiento: Date, diasAntes: Int): Long =
        Calendar.getInstance().apply {
            time = vencimiento
            add(Calendar.DAY_OF_MONTH, -diasAntes)
            fijarHora(this, HORA_AVISO_FACTURA)
        }.timeInMillis

    private fun fijarHora(cal: Calendar, hora: Int) {
        cal.set(Calendar.HOUR_OF_DAY, hora)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
    }

    /**
     * El data URI distingue cada instancia y cada aviso, porque los extras no cuentan al comparar
     * PendingIntents; así cancelar uno no toca los demás.
     */
    private fun intentFactura(instanciaId: String, dias: Int): PendingIntent {
        val intent = Intent(appContext, RecordatorioReceiver::class.java)
            .setAction(RecordatorioReceiver.ACTION_FACTURA)
            .setData(Uri.parse("gastochapin://recurrente/$instanciaId/$dias"))
            .putExtra(RecordatorioReceiver.EXTRA_INSTANCIA_ID, instanciaId)
        return PendingIntent.getBroadcast(appContext, 0, intent, FLAGS)
    }

    private fun intentGastosDiario(): PendingIntent {
        val intent = Intent(appContext, RecordatorioReceiver::class.java)
            .setAction(RecordatorioReceiver.ACTION_GASTOS_DIARIO)
        return PendingIntent.getBroadcast(appContext, REQUEST_GASTOS_DIARIO, intent, FLAGS)
    }

    private fun intentResumenMensual(): PendingIntent {
        val intent = Intent(appContext, ResumenMensualReceiver::class.java)
        return PendingIntent.getBroadcast(appContext, REQUEST_RESUMEN_MENSUAL, intent, FLAGS)
    }

    companion object {
        private const val REQUEST_GASTOS_DIARIO = 2001
        private const val REQUEST_RESUMEN_MENSUAL = 2002
        private const val HORA_AVISO_FACTURA = 9
        private const val HORA_RECORDATORIO_GASTOS = 20
        private const val HORA_RESUMEN_MENSUAL = 20
        private val DIAS_AVISO = listOf(3, 1)
        private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        @Volatile private var instancia: NotificacionesManager? = null

        fun getInstance(context: Context): NotificacionesManager =
            instancia ?: synchronized(this) {
                instancia ?: NotificacionesManager(context.applicationContext).also { instancia = it }
            }
    }
}
