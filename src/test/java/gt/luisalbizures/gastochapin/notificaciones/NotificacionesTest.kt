/*
 * Tests the app's reminder scheduling under Robolectric. Each test seeds recurring contracts and
 * expenses through the repositories, then either toggles the two switches in MasActivity or calls
 * NotificacionesManager directly. It then reads the shadow AlarmManager and NotificationManager.
 * Alarms are flattened into sorted "target@trigger" strings, so a whole schedule is compared as
 * one list. Firing alarms publishes notifications whose channel and text are checked. The setup
 * step completes onboarding with 2000.0 and grants POST_NOTIFICATIONS before each test.
 */
package gt.luisalbizures.gastochapin.notificaciones

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.android.material.switchmaterial.SwitchMaterial
import gt.luisalbizures.gastochapin.MasActivity
import gt.luisalbizures.gastochapin.PruebaApp
import gt.luisalbizures.gastochapin.R
import gt.luisalbizures.gastochapin.data.db.ContratoRecurrenteEntity
import gt.luisalbizures.gastochapin.data.repository.GastoRepository
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.data.repository.RecurrentesRepository
import gt.luisalbizures.gastochapin.esperarHasta
import gt.luisalbizures.gastochapin.model.Categoria
import gt.luisalbizures.gastochapin.model.Gasto
import gt.luisalbizures.gastochapin.model.Moneda
import java.util.Calendar
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

/** Job 14: alarmas que programan los switches de Más y las notificaciones que publican al dispararse. */
class NotificacionesTest : PruebaApp() {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are getters rather than stored values, so each read sees the current shadow state
     * after alarms are scheduled, fired or cancelled.
     */
    private val alarmas get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val avisos get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val repo get() = RecurrentesRepository.getInstance(app)

    @Before fun perfil() = runBlocking {
        PerfilRepository.getInstance(app).completarOnboarding(2000.0)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Returns epoch millis for today shifted by dias days, at hora:00:00.000 local time; for
     * example, a(2, 9) is 09:00 two days from now.
     */
    private fun a(dias: Int, hora: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, dias)
        set(Calendar.HOUR_OF_DAY, hora); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun intent(alarma: ScheduledAlarm): Intent = shadowOf(alarma.operation).savedIntent
    /** Cada alarma como "destino@disparo": el data URI del aviso de la recurrente, o la acción o el receiver. */
    private fun programadas() = alarmas.scheduledAlarms.map {
        // The target falls back from the data URI to the action, then to the receiver's short
        // class name; the !! throws if an alarm has none of these.
        val i = intent(it)
        "${i.dataString ?: i.action ?: i.component!!.shortClassName}@${it.triggerAtTime}"
    }.sorted()

    /**
     * Joins the channel id and EXTRA_TEXT so a single string comparison checks both.
     */
    private fun texto(n: Notification) = "${n.channelId}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"

    /**
     * Creates a contract whose instance is due at noon, vence days from today, with either
     * reminder optional.
     */
    private suspend fun recurrente(nombre: String, empresa: String, monto: Double, vence: Int,
                                   tres: Boolean = true, uno: Boolean = true): String {
        val c = ContratoRecurrenteEntity(UUID.randomUUID().toString(), nombre, empresa, "OTRA", monto, "Mensual",
            1, fechaCreacion = Date(), recordatorio3Dias = tres, recordatorio1Dia = uno)
        repo.crearContrato(c, Date(a(vence, 12)))
        // single() fails unless creating the contract produced exactly one history instance, whose
        // id is returned.
        return repo.observarHistorialDeContrato(c.id).first().single().id
    }

    @Test fun losSwitchesProgramanYCancelanLasAlarmasYAvisanConCifrasReales() {
        val internet = runBlocking {
            // Agua was due two days ago, has both reminders off and is paid at 80.0, so it
            // schedules nothing.
            recurrente("Agua", "", 80.0, -2, tres = false, uno = false).let { repo.pagarInstancia(it, 80.0) }
            GastoRepository.getInstance(app).insertar(Gasto(120.0, Gasto.Tipo.GASTO, Date(), Categoria.ALIMENTACION, null))
            GastoRepository.getInstance(app).insertar(Gasto(500.0, Gasto.Tipo.INGRESO, Date(), Categoria.OTROS, null))
            // Fechado el mes que viene: no es de hoy ni de este mes.
            val mesQueViene = Calendar.getInstance().apply { add(Calendar.MONTH, 1); set(Calendar.DAY_OF_MONTH, 5) }.time
            GastoRepository.getInstance(app).insertar(Gasto(300.0, Gasto.Tipo.GASTO, mesQueViene, Categoria.OTROS, null))
            recurrente("Internet", "Tigo", 250.0, 5)
        }
        val mas = Robolectric.buildActivity(MasActivity::class.java).setup().get()
        val facturas = mas.findViewById<SwitchMaterial>(R.id.swNotifFacturas)
        val gastos = mas.findViewById<SwitchMaterial>(R.id.swNotifGastos)
        // The screen starts with the bills switch on and the expenses switch off.
        assertTrue(esperarHasta { facturas.isChecked && !gastos.isChecked })
        facturas.performClick()
        // Turning bills off must both clear every alarm and persist the flag in the profile.
        assertTrue(esperarHasta { programadas().isEmpty() && !runBlocking { PerfilRepository.getInstance(app).perfil.first() }.notificacionesFacturasActivas })
        facturas.performClick()
        gastos.performClick()
        // This is the last day of this month at 20:00, or of next month if that time has passed.
        // Moving to day 1 before adding a month keeps, say, the 31st from rolling past a shorter
        // month.
        val finDeMes = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH)); set(Calendar.HOUR_OF_DAY, 20)
            set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            if (timeInMillis <= System.currentTimeMillis()) { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, 1)
                set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH)) }
        }.timeInMillis
        // Internet is due at noon in 5 days, so its 3-day reminder is at 09:00 in 2 days and its
        // 1-day reminder at 09:00 in 4 days. The daily reminder is at 20:00 today, or tomorrow if
        // that hour has passed.
        val esperadas = listOf("gastochapin://recurrente/$internet/3@${a(2, 9)}", "gastochapin://recurrente/$internet/1@${a(4, 9)}",
            "${RecordatorioReceiver.ACTION_GASTOS_DIARIO}@${a(if (a(0, 20) <= System.currentTimeMillis()) 1 else 0, 20)}",
            ".notificaciones.ResumenMensualReceiver@$finDeMes").sorted()
        assertTrue(esperarHasta { programadas() == esperadas })
        assertEquals(AlarmManager.INTERVAL_DAY, alarmas.scheduledAlarms.single { intent(it).action == RecordatorioReceiver.ACTION_GASTOS_DIARIO }.interval)

        alarmas.scheduledAlarms.forEach { alarmas.fireAlarm(it) }
        val q = Moneda.QUETZAL::format
        // Today's text counts only the 120.0 expense. The monthly 200.0 is 120.0 plus the 80.0
        // Agua payment, and 1800.0 is 2000.0 minus 200.0. Neither the 500.0 income nor next
        // month's 300.0 appears.
        val textos = listOf(
            "facturas_vencimiento: Internet (Tigo) vence en 5 días: ${q(250.0)}.",
            "gastos_recordatorio: Hoy llevás ${q(120.0)} en 1 gasto. ¿Te falta registrar alguno?",
            "gastos_recordatorio: Resumen del mes: gastaste ${q(200.0)}. Este mes te ahorraste ${q(1800.0)}. ¡Bien jugado!")
        assertTrue(esperarHasta { avisos.map(::texto).sorted() == textos.sorted() })

        gastos.performClick()
        facturas.performClick()
        assertTrue(esperarHasta { programadas().isEmpty() })
    }

    @Test fun losAvisosRespetanLasPreferenciasYNoAvisanLoPagadoNiLoBorrado() {
        // The five ids returned are Luz (due in 2 days), Cable (due in 6, 1-day reminder only),
        // Renta (due in 6, 3-day only), Gimnasio and Netflix (due in 10). Agua has both reminders
        // off and is created but not returned.
        val (pasado, solo1, solo3, pagada, borrada) = runBlocking {
            listOf(recurrente("Luz", "", 1.0, 2), recurrente("Cable", "", 1.0, 6, tres = false),
                recurrente("Renta", "Don Beto", 1500.0, 6, uno = false), recurrente("Gimnasio", "", 1.0, 10),
                recurrente("Netflix", "", 1.0, 10)).also { recurrente("Agua", "", 1.0, 6, tres = false, uno = false) }
        }
        val notif = NotificacionesManager.getInstance(app)
        // Rescheduling twice must still leave one alarm per reminder, not duplicates.
        repeat(2) { notif.reagendarTodos(runBlocking { repo.obtenerEntitiesParaNotificaciones() }) }
        val uri = "gastochapin://recurrente"
        // Luz's 3-day reminder would fall yesterday, so only its 1-day alarm appears.
        assertEquals(listOf("$uri/$pasado/1@${a(1, 9)}", "$uri/$solo1/1@${a(5, 9)}", "$uri/$solo3/3@${a(3, 9)}",
            "$uri/$pagada/3@${a(7, 9)}", "$uri/$pagada/1@${a(9, 9)}", "$uri/$borrada/3@${a(7, 9)}",
            "$uri/$borrada/1@${a(9, 9)}").sorted(), programadas())

        // Paying and deleting happen after scheduling, so the alarms exist but their instances no
        // longer qualify.
        runBlocking { repo.pagarInstancia(pagada, 1.0); repo.borrarInstancia(borrada) }
        val disparar = { id: String -> alarmas.scheduledAlarms.filter { intent(it).dataString!!.contains(id) }.forEach { alarmas.fireAlarm(it) } }
        disparar(pagada)
        disparar(borrada)
        disparar(solo3)
        assertTrue(esperarHasta { avisos.isNotEmpty() })
        // The condition never holds, so this idles a full second, giving late notifications time
        // to appear before the exact check.
        esperarHasta(1_000) { false }
        // Only Renta's reminder publishes; the paid and deleted instances publish nothing.
        assertEquals(listOf("facturas_vencimiento: Renta (Don Beto) vence en 6 días: ${Moneda.QUETZAL.format(1500.0)}."),
            avisos.map(::texto))

        // After Luz's alarm is cancelled by id, the expected list keeps only Cable's alarm.
        notif.cancelarTodos(listOf(pasado))
        assertEquals(listOf("$uri/$solo1/1@${a(5, 9)}"), programadas())
    }
}
