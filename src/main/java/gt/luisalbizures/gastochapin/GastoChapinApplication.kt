package gt.luisalbizures.gastochapin

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.crashlytics.FirebaseCrashlytics
import gt.luisalbizures.gastochapin.data.repository.GastoRepository
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.data.repository.RecurrentesRepository
import gt.luisalbizures.gastochapin.model.TemaApp
import gt.luisalbizures.gastochapin.notificaciones.NotificacionesManager
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class GastoChapinApplication : Application() {

    /**
     * SupervisorJob keeps a failed child from cancelling the others. Main.immediate runs the theme
     * collector on the main thread, where recreate() must be called.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Referencia a la ultima Activity que se resumio.
    private var currentActivity: WeakReference<Activity>? = null

    override fun onCreate() {
        super.onCreate()
        val perfilRepo = PerfilRepository.getInstance(this)

        // Se fuerza a true la recoleccion de reportes de crash.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        crearNotificationChannels()

        // Rastrear la Activity visible para poder recrearla desde fuera de una Activity.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // A WeakReference lets a finished Activity be collected instead of being held by
                // the Application.
                currentActivity = WeakReference(activity)
            }
            override fun onActivityPaused(activity: Activity) {
                // Limpia la referencia solo si era la Activity que se esta pausando (evita
                // borrar una referencia valida de una Activity mas reciente por orden de callbacks).
                if (currentActivity?.get() == activity) currentActivity = null
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        // Aplicar el modo nocturno guardado ANTES de que ninguna Activity se cree.
        val temaInicial = runBlocking { perfilRepo.perfil.first().tema }
        // This must run before any Activity is created. That is why the read above blocks the main
        // thread until the profile's first value arrives.
        AppCompatDelegate.setDefaultNightMode(temaInicial.nightMode)

        // Reaccionar a cambios futuros del tema (se ignora el valor inicial ya aplicado):
        // se llama a `setDefaultNightMode` y ademas se recrea la Activity actual.
        appScope.launch {
            // distinctUntilChanged comes before drop(1), so only the first distinct theme is
            // skipped. Later emissions with an unchanged theme never trigger a recreate.
            perfilRepo.perfil
                .map { it.tema }
                .distinctUntilChanged()
                .drop(1)
                .collect { nuevoTema -> aplicarCambioDeTema(nuevoTema) }
        }

        // Vuelve a registrar al arrancar las notificaciones que el usuario tiene activas.
        appScope.launch(Dispatchers.IO) {
            try {
                val perfil = perfilRepo.perfil.first()
                val notif = NotificacionesManager.getInstance(this@GastoChapinApplication)

                if (perfil.notificacionesFacturasActivas) {
                    val recurrentes = RecurrentesRepository.getInstance(this@GastoChapinApplication)
                        .obtenerEntitiesParaNotificaciones()
                    // An empty list skips rescheduling entirely.
                    if (recurrentes.isNotEmpty()) notif.reagendarTodos(recurrentes)
                }
                // Los recordatorios de gastos solo se renuevan si el usuario los tenia activos
                // (notificacionesGastosActivas=true).
                if (perfil.notificacionesGastosActivas) {
                    // Both reminders depend on the same flag, so they are always rescheduled
                    // together.
                    notif.programarRecordatorioGastosDiario()
                    notif.programarResumenMensual()
                }
            } catch (_: Exception) { /* best-effort, no bloquear el arranque */ }
        }

        // Poblar `comercio` en los gastos que aun no lo tienen.
        appScope.launch(Dispatchers.IO) {
            try {
                GastoRepository.getInstance(this@GastoChapinApplication).backfillComercios()
            } catch (_: Exception) { /* best-effort */ }
        }
    }

    /**
     * Aplica el nuevo tema y, si hay una Activity visible, la recrea para que
     * todos los estados derivados del tema se vuelvan a evaluar.
     */
    private fun aplicarCambioDeTema(nuevoTema: TemaApp) {
        AppCompatDelegate.setDefaultNightMode(nuevoTema.nightMode)
        // If no Activity is resumed, only the default mode changes. The next Activity created
        // picks it up.
        currentActivity?.get()?.recreate()
    }

    private fun crearNotificationChannels() {
        // Notification channels exist only from API 26. Older versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(NotificationManager::class.java) ?: return

        val recurrentes = NotificationChannel(
            "facturas_vencimiento",
            "Recurrentes por vencer",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Avisos para que no olvides pagar tus cuentas recurrentes (luz, agua, internet, etc)."
        }

        val recordatorios = NotificationChannel(
            "gastos_recordatorio",
            "Recordatorios de gastos",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Recordatorios opcionales para registrar tus gastos del día y resúmenes de fin de mes."
        }

        // Users' per-channel settings attach to these ids, so the ids must stay stable and match
        // those used when posting. Creating an existing channel again does not reset its
        // importance.
        mgr.createNotificationChannel(recurrentes)
        mgr.createNotificationChannel(recordatorios)
    }
}
