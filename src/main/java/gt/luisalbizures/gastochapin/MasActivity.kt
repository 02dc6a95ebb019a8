package gt.luisalbizures.gastochapin

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.switchmaterial.SwitchMaterial
import gt.luisalbizures.gastochapin.data.repository.BackupRepository
import gt.luisalbizures.gastochapin.data.repository.GastoRepository
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.data.repository.RecurrentesRepository
import gt.luisalbizures.gastochapin.model.Perfil
import gt.luisalbizures.gastochapin.model.TemaApp
import gt.luisalbizures.gastochapin.notificaciones.NotificacionesManager
import gt.luisalbizures.gastochapin.ui.BottomNavHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pantalla "Más": perfil, preferencias, notificaciones, SAT y backup.
 */
class MasActivity : AppCompatActivity() {

    internal lateinit var perfilRepo: PerfilRepository
    private lateinit var recurrentesRepo: RecurrentesRepository
    internal lateinit var gastoRepo: GastoRepository
    internal lateinit var backupRepo: BackupRepository
    private lateinit var notificaciones: NotificacionesManager

    /** Tema actual seleccionado por el usuario (sincronizado desde el flow). */
    internal var temaActual: TemaApp = TemaApp.SISTEMA

    /** Resultado de export preparado en IO, pendiente de que el usuario elija destino. */
    private var exportPendiente: GastoRepository.ExportResultado? = null

    /**
     * ActivityResultLauncher del `CreateDocument` SAF para el export.
     * Le pasamos el nombre sugerido y MIME JSON; el sistema muestra el picker
     * de "guardar como" con la carpeta que el usuario escoja.
     */
    private val pickerExportLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { srcUri: Uri? ->
        val datos = exportPendiente
        // The pending result is cleared before the URI is checked, so a cancelled picker also
        // drops it. A later pick can never write stale data, and each export prepares its data
        // again.
        exportPendiente = null
        if (srcUri != null && datos != null) {
            escribirExport(srcUri, datos)
        } else if (srcUri != null) {
            // The screen was recreated while the picker was open, which loses the field: the
            // export is prepared again for the chosen file.
            lifecycleScope.launch { escribirExport(srcUri, withContext(Dispatchers.IO) { iniciarExportResultado() }) }
        }
        // Si srcUri == null el usuario canceló el picker → no se hace nada.
    }

    /**
     * Backup completo: CreateDocument con MIME JSON. El resultado preparado
     * queda pendiente hasta que el usuario elige destino.
     */
    private var backupExportPendiente: BackupRepository.ExportResultado? = null
    /**
     * Each export has its own launcher and its own pending field. That way a callback only ever
     * writes the data prepared for its own picker.
     */
    private val pickerBackupExportLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { srcUri: Uri? ->
        val datos = backupExportPendiente
        // This is cleared before the URI check for the same reason as the SAF export: after a
        // cancel, the next backup must call iniciarBackupExportResultado again.
        backupExportPendiente = null
        if (srcUri != null && datos != null) {
            escribirBackupExport(srcUri, datos)
        } else if (srcUri != null) {
            // Recreated while the picker was open, as in the SAF export above.
            lifecycleScope.launch {
                escribirBackupExport(srcUri, withContext(Dispatchers.IO) { iniciarBackupExportResultado() })
            }
        }
    }

    /**
     * Backup completo: OpenDocument con MIME JSON o cualquier tipo.
     * Después del pick mostramos un diálogo de confirmación destructiva antes
     * de aplicar el restore.
     */
    private val pickerBackupRestoreLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { srcUri: Uri? ->
        if (srcUri != null) leerYConfirmarRestore(srcUri)
    }

    /**
     * Launchers are created as property initializers, so they are registered before onCreate, as
     * registerForActivityResult requires.
     */
    private val requestNotifPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedido ->
        if (concedido) {
            activarNotifFacturas()
        } else {
            // Permiso denegado: se deja la preferencia apagada.
            lifecycleScope.launch { perfilRepo.guardarNotifFacturas(false) }
            Toast.makeText(this, R.string.notif_permiso_denegado, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * This is a second permission launcher because the RequestPermission result is only a Boolean.
     * Keeping the launchers separate tells the callback which preference to turn on.
     */
    private val requestNotifPermLauncherParaGastos = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedido ->
        if (concedido) {
            activarNotifGastos()
        } else {
            lifecycleScope.launch { perfilRepo.guardarNotifGastos(false) }
            Toast.makeText(this, R.string.notif_permiso_denegado, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mas)

        // Repositories must be assigned before the setup calls and the collector. The handlers and
        // renderTarjetaPerfil read these lateinit fields and would throw if they were not set.
        perfilRepo = PerfilRepository.getInstance(applicationContext)
        recurrentesRepo = RecurrentesRepository.getInstance(applicationContext)
        gastoRepo = GastoRepository.getInstance(applicationContext)
        backupRepo = BackupRepository.getInstance(applicationContext)
        notificaciones = NotificacionesManager.getInstance(applicationContext)

        setupPerfil()
        setupPlaceholders()
        setupTema()
        setupImportarSat()
        setupExportarSat()
        setupBackupCompleto()
        setupNotifFacturas()
        setupNotifGastos()
        setupFeedback()
        setupBottomNavigation()

        // Una sola coroutina observa el flujo del perfil completo — derivamos
        // tanto la tarjeta como el tema actual desde el mismo objeto.
        lifecycleScope.launch {
            // Collection is cancelled whenever the activity drops below STARTED, so views are not
            // touched in the background. It starts again each time the screen returns to STARTED.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                perfilRepo.perfil.collect { perfil ->
                    temaActual = perfil.tema
                    renderTarjetaPerfil(perfil)
                }
            }
        }
    }

    /**
     * Refresca la card de perfil + items que muestran estado actual del usuario.
     *
     * - Header: inicial del nombre, nombre, correo, moneda.
     * - Item moneda: nombre legible de la moneda.
     * - Item tema: nombre legible del tema.
     * - Switches notif: estado real de [Perfil.notificacionesFacturasActivas]
     *   y [Perfil.notificacionesGastosActivas].
     */
    internal fun renderTarjetaPerfil(perfil: Perfil) {
        // Avatar: inicial de la primera palabra del nombre.
        val inicial = perfil.nombre.trim()
            .split(' ')
            .firstOrNull()
            ?.firstOrNull()
            ?.toString()
            ?.uppercase()
            ?: "?"
        // For "  maría luisa" this shows "M". For a blank name, trim gives "", split gives [""],
        // and that string has no first char, so "?" is shown.
        findViewById<TextView>(R.id.tvMasAvatar).text = inicial

        findViewById<TextView>(R.id.tvMasNombre).text =
            perfil.nombre.ifBlank { "Sin nombre" }
        findViewById<TextView>(R.id.tvMasSubtitulo).text =
            perfil.correo.ifBlank { "¡Bienvenido de nuevo!" }
        findViewById<TextView>(R.id.tvMasMonedaBadge).text = perfil.moneda.codigo
        findViewById<TextView>(R.id.tvMasMonedaSub).text = perfil.moneda.nombreLegible
        findViewById<TextView>(R.id.tvMasTemaValor).text = perfil.tema.nombreLegible

        // Notif switch — actualizar SIN disparar onCheckedChange (usamos
        // setOnCheckedChangeListener(null) temporal para evitar loop con
        // re-pedido de permiso).
        val swNotif = findViewById<SwitchMaterial>(R.id.swNotifFacturas)
        swNotif.setOnCheckedChangeListener(null)
        // While no listener is attached, setting isChecked here can't call onSwitchNotifChanged.
        // Without the detach, every render could save the flag again, reschedule, or ask for the
        // permission again.
        swNotif.isChecked = perfil.notificacionesFacturasActivas
        swNotif.setOnCheckedChangeListener { _, isChecked -> onSwitchNotifChanged(isChecked) }

        val swNotifGastos = findViewById<SwitchMaterial>(R.id.swNotifGastos)
        swNotifGastos.setOnCheckedChangeListener(null)
        swNotifGastos.isChecked = perfil.notificacionesGastosActivas
        swNotifGastos.setOnCheckedChangeListener { _, isChecked -> onSwitchNotifGastosChanged(isChecked) }
    }

    private fun setupPerfil() {
        findViewById<TextView>(R.id.btnMasEditarPerfil).setOnClickListener {
            startActivity(Intent(this, EditarPerfilActivity::class.java))
        }
    }

    /**
     * Handlers para los menu-items + cards.
     * - Moneda → Toast indicando que se cambia desde Editar perfil.
     * - Resto → abre su pantalla o acción correspondiente.
     */
    private fun setupPlaceholders() {
        val placeholder = View.OnClickListener { v ->
            val mensaje = when (v.id) {
                R.id.itemMoneda -> "La moneda se cambia desde Editar perfil"
                R.id.itemNotificaciones -> "Notificaciones (próximamente)"
                else -> "Próximamente"
            }
            Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show()
        }
        // Solo los items que siguen siendo placeholder se conectan acá — los
        // implementados se asignan abajo.
        for (id in listOf(R.id.itemMoneda)) {
            findViewById<LinearLayout>(id).setOnClickListener(placeholder)
        }
        findViewById<LinearLayout>(R.id.itemCategorias).setOnClickListener {
            startActivity(Intent(this, CategoriasActivity::class.java))
        }
        // Calificar en Play Store — abre via intent market:// o https://
        findViewById<LinearLayout>(R.id.itemCalificar).setOnClickListener {
            abrirPlayStore()
        }
        // Compartir app — share sheet del OS con texto preformateado
        findViewById<LinearLayout>(R.id.itemCompartir).setOnClickListener {
            compartirApp()
        }
        // Acerca de — dialog con versión + fecha de última actualización + privacy
        findViewById<LinearLayout>(R.id.itemAcercaDe).setOnClickListener {
            mostrarAcercaDe()
        }
        // Política de privacidad — abre la URL de R.string.privacy_policy_url.
        findViewById<LinearLayout>(R.id.itemPrivacidad).setOnClickListener {
            abrirPrivacyPolicy()
        }
        // Premium: abre PremiumActivity.
        // Mismo handler para el item del menú y el botón del header.
        val abrirPremium = View.OnClickListener {
            startActivity(Intent(this, PremiumActivity::class.java))
        }
        // The menu item and the header button share one listener, so both open PremiumActivity.
        findViewById<LinearLayout>(R.id.itemRespaldoNube).setOnClickListener(abrirPremium)
        findViewById<TextView>(R.id.btnMasObtenerPremium).setOnClickListener(abrirPremium)
    }

    /**
     * Abre la URL de la política de privacidad leída de R.string.privacy_policy_url.
     *
     * Usa un Intent ACTION_VIEW genérico. Si no hay ningún navegador, muestra
     * un Toast con la URL.
     */
    private fun abrirPrivacyPolicy() {
        val url = getString(R.string.privacy_policy_url)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Only ActivityNotFoundException is caught. In that case the URL is shown in the Toast so
        // the user can still reach it.
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                this,
                "No se pudo abrir el navegador. La URL es:\n$url",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Abre la app en Play Store. Primero intenta el deep link `market://`
     * (abre la app de Play Store directo). Si no hay Play Store instalado,
     * cae a la web.
     */
    private fun abrirPlayStore() {
        val packageName = BuildConfig.APPLICATION_ID
        val deepLink = Uri.parse("market://details?id=$packageName")
        val web = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
        try {
            startActivity(Intent(Intent.ACTION_VIEW, deepLink))
        } catch (_: ActivityNotFoundException) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, web))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this, "No se pudo abrir Play Store.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Share sheet nativo del OS con un texto preformateado que incluye la
     * URL de Play Store. El usuario elige por qué canal compartir.
     */
    private fun compartirApp() {
        val packageName = BuildConfig.APPLICATION_ID
        val url = "https://play.google.com/store/apps/details?id=$packageName"
        val mensaje = getString(R.string.compartir_texto, url)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.compartir_asunto))
            putExtra(Intent.EXTRA_TEXT, mensaje)
        }
        // createChooser shows the share sheet every time, instead of sending straight to a default
        // app.
        startActivity(
            Intent.createChooser(
                intent,
                getString(R.string.compartir_chooser)
            )
        )
    }

    /**
     * Dialog "Acerca de" con versión + fecha última actualización + link a
     * política de privacidad. Usa `PackageInfo.lastUpdateTime` para la fecha.
     */
    private fun mostrarAcercaDe() {
        val versionText = BuildConfig.VERSION_NAME
        val fechaActualizacion = formatearFechaUltimaActualizacion()
        val mensaje = getString(R.string.acerca_mensaje, versionText, fechaActualizacion)

        // Prueba de Crashlytics: fuerza un crash; no está conectada a ningún botón.
        val crashDePrueba = DialogInterface.OnClickListener { _, _ ->
            Toast.makeText(
                this,
                "Crash forzado en 1 segundo — la app se va a cerrar",
                Toast.LENGTH_SHORT
            ).show()
            findViewById<View>(android.R.id.content).postDelayed({
                throw RuntimeException("Crashlytics smoke test")
            }, 1000L)
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.acerca_titulo)
            .setMessage(mensaje)
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.acerca_ver_privacidad) { _, _ ->
                abrirPrivacyPolicy()
            }
            .show()
    }

    /**
     * Devuelve la fecha del último update del APK con formato
     * "d 'de' MMMM yyyy" en español, o "—" si no se puede obtener.
     */
    private fun formatearFechaUltimaActualizacion(): String {
        return try {
            // getPackageInfo can throw. Any Throwable in this block ends with "—".
            val info = packageManager.getPackageInfo(packageName, 0)
            val fecha = Date(info.lastUpdateTime)
            // With Locale es-GT the month prints as its full Spanish name, between the day number,
            // the literal "de" and the four-digit year.
            val fmt = SimpleDateFormat("d 'de' MMMM yyyy", Locale("es", "GT"))
            fmt.format(fecha)
        } catch (_: Throwable) {
            "—"
        }
    }

    // ------------------------------------------------------------------
    // Notificaciones de facturas
    // ------------------------------------------------------------------

    private fun setupNotifFacturas() {
        // Tappear la fila delega al switch para que sea cómodo.
        findViewById<LinearLayout>(R.id.itemNotificaciones).setOnClickListener {
            // toggle() fires the switch's checked-change listener, so tapping the row takes the
            // same permission and activation path as tapping the switch.
            findViewById<SwitchMaterial>(R.id.swNotifFacturas).toggle()
        }
    }

    private fun onSwitchNotifChanged(isChecked: Boolean) {
        if (isChecked) {
            if (tienePermisoNotifs()) {
                activarNotifFacturas()
            } else {
                requestNotifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            // Turning off saves false first, then cancels by the id of each invoice returned. An
            // empty list cancels nothing.
            lifecycleScope.launch {
                perfilRepo.guardarNotifFacturas(false)
                // Cancelar las notificaciones de todas las facturas.
                val facturas = recurrentesRepo.obtenerEntitiesParaNotificaciones()
                notificaciones.cancelarTodos(facturas.map { it.id })
                Toast.makeText(
                    this@MasActivity,
                    R.string.notif_desactivadas,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    // ------------------------------------------------------------------
    // Notificaciones gastos — recordatorio diario + resumen mensual
    // ------------------------------------------------------------------

    private fun setupNotifGastos() {
        findViewById<LinearLayout>(R.id.itemRecordatoriosGastos).setOnClickListener {
            findViewById<SwitchMaterial>(R.id.swNotifGastos).toggle()
        }
    }

    private fun onSwitchNotifGastosChanged(isChecked: Boolean) {
        if (isChecked) {
            if (tienePermisoNotifs()) {
                activarNotifGastos()
            } else {
                requestNotifPermLauncherParaGastos.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            lifecycleScope.launch {
                perfilRepo.guardarNotifGastos(false)
                NotificacionesManager.getInstance(applicationContext)
                    .cancelarRecordatoriosGastos()
                Toast.makeText(
                    this@MasActivity,
                    R.string.notif_gastos_desactivados,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun activarNotifGastos() {
        lifecycleScope.launch {
            // Turning on schedules both the daily reminder and the monthly summary. The only
            // cancel call shown for gastos is cancelarRecordatoriosGastos.
            perfilRepo.guardarNotifGastos(true)
            val mgr = NotificacionesManager.getInstance(applicationContext)
            mgr.programarRecordatorioGastosDiario()
            mgr.programarResumenMensual()
            Toast.makeText(
                this@MasActivity,
                R.string.notif_gastos_activados,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun activarNotifFacturas() {
        // Flujo de activación: persistir flag → reagendar las notificaciones
        // de las facturas → mostrar Toast.
        lifecycleScope.launch {
            // Saving the flag comes before rescheduling, so the stored preference is already on
            // when the notifications are scheduled.
            perfilRepo.guardarNotifFacturas(true)
            val facturas = recurrentesRepo.obtenerEntitiesParaNotificaciones()
            notificaciones.reagendarTodos(facturas)
            Toast.makeText(
                this@MasActivity,
                R.string.notif_activadas,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun tienePermisoNotifs(): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that no
        // grant is needed, so the launchers are never launched there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    // ------------------------------------------------------------------
    // Feedback
    // ------------------------------------------------------------------

    private fun setupFeedback() {
        findViewById<LinearLayout>(R.id.itemEnviarFeedback).setOnClickListener {
            startActivity(Intent(this, FeedbackActivity::class.java))
        }
    }

    // ------------------------------------------------------------------
    // Tema — item "Modo oscuro"
    // ------------------------------------------------------------------

    private fun setupTema() {
        findViewById<LinearLayout>(R.id.itemModoOscuro).setOnClickListener {
            mostrarDialogoTema()
        }
    }

    // ------------------------------------------------------------------
    // SAT — importación de facturas
    // ------------------------------------------------------------------

    private fun setupImportarSat() {
        findViewById<LinearLayout>(R.id.itemImportarSat).setOnClickListener {
            startActivity(Intent(this, ImportarFacturasActivity::class.java))
        }
    }

    // ------------------------------------------------------------------
    // SAT — exportar facturas
    // ------------------------------------------------------------------

    private fun setupExportarSat() {
        findViewById<LinearLayout>(R.id.itemExportarSat).setOnClickListener {
            iniciarExport()
        }
    }

    /**
     * Pipeline:
     * 1. Prepara el export en IO.
     * 2. Lanza el picker SAF. Cuando aterriza el URI (en el callback arriba)
     *    se escribe el archivo.
     *
     * Si no hay facturas, mostramos Toast en vez de abrir el picker.
     */
    private fun iniciarExport() {
        // Mostramos feedback inmediato mientras se genera el export.
        Toast.makeText(this, R.string.export_sat_generando, Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            val resultado = withContext(Dispatchers.IO) {
                iniciarExportResultado()
            }
            // With zero invoices, exportPendiente is never set and the picker is never opened.
            if (resultado.cantidad == 0) {
                Toast.makeText(
                    this@MasActivity,
                    R.string.export_sat_sin_facturas,
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }
            // This must be set before launching the picker, because the picker's callback reads
            // and clears it.
            exportPendiente = resultado
            // Locale.US keeps the date as eight ASCII digits, year-month-day, whatever the device
            // locale is.
            val nombreSugerido = getString(
                R.string.export_sat_default_filename,
                SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
            )
            pickerExportLauncher.launch(nombreSugerido)
        }
    }

    /**
     * Escribe el export al archivo elegido en [uri]. Toast con OK o error.
     * El [resultado] ya está cargado en memoria.
     */
    private fun escribirExport(uri: Uri, resultado: GastoRepository.ExportResultado) {
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                // escribirExportOk reports success as a Boolean. On success the Toast shows
                // how many invoices were written.
                escribirExportOk(uri, resultado)
            }
            val msg = if (ok) {
                getString(R.string.export_sat_listo, resultado.cantidad)
            } else {
                getString(R.string.export_sat_error_escritura)
            }
            Toast.makeText(this@MasActivity, msg, Toast.LENGTH_LONG).show()
        }
    }

    // ------------------------------------------------------------------
    // Backup completo
    // ------------------------------------------------------------------

    private fun setupBackupCompleto() {
        findViewById<LinearLayout>(R.id.itemBackupExportar).setOnClickListener {
            iniciarBackupExport()
        }
        findViewById<LinearLayout>(R.id.itemBackupRestaurar).setOnClickListener {
            // `*/*` además de JSON deja al usuario elegir archivos que el
            // gestor no reconoce como JSON.
            pickerBackupRestoreLauncher.launch(arrayOf("application/json", "*/*"))
        }
    }

    private fun iniciarBackupExport() {
        Toast.makeText(this, R.string.backup_export_generando, Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            val resultado = withContext(Dispatchers.IO) {
                iniciarBackupExportResultado()
            }
            // All five counts are added up, cantidadInstancias included. For example 0 gastos, 0
            // contratos and 3 instancias give total 3, and the picker still opens.
            val total = resultado.cantidadGastos + resultado.cantidadContratos +
                resultado.cantidadInstancias + resultado.cantidadFacturasSat +
                resultado.cantidadComercios
            if (total == 0) {
                Toast.makeText(
                    this@MasActivity,
                    R.string.backup_export_vacio,
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }
            backupExportPendiente = resultado
            // With seconds in the name, two backups made on the same day get different suggested
            // names.
            val nombre = getString(
                R.string.backup_export_default_filename,
                SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            )
            pickerBackupExportLauncher.launch(nombre)
        }
    }

    private fun escribirBackupExport(uri: Uri, resultado: BackupRepository.ExportResultado) {
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                // A false result from escribirBackupExportOk shows the generic error, and it comes
                // with no counts.
                escribirBackupExportOk(uri, resultado)
            }
            val msg = if (ok) {
                getString(
                    R.string.backup_export_listo,
                    resultado.cantidadGastos,
                    resultado.cantidadContratos,
                    resultado.cantidadFacturasSat,
                    resultado.cantidadComercios
                )
            } else {
                getString(R.string.backup_export_error)
            }
            Toast.makeText(this@MasActivity, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Pre-lee el archivo en IO y abre un dialog de confirmación destructiva.
     * Si el archivo no se puede leer o está vacío, avisamos sin mostrar el dialog.
     */
    private fun leerYConfirmarRestore(uri: Uri) {
        lifecycleScope.launch {
            val contenido = withContext(Dispatchers.IO) {
                // The file is read on IO before the dialog, so confirming the restore works from a
                // String already in memory and does not read the URI again.
                leerYConfirmarRestoreContenido(uri)
            }
            // Null or blank content only shows a Toast. The destructive dialog appears only for
            // content that was read, and the restore runs only on its positive button.
            if (contenido == null || contenido.isBlank()) {
                Toast.makeText(
                    this@MasActivity,
                    R.string.backup_restore_archivo_no_leido,
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }
            AlertDialog.Builder(this@MasActivity)
                .setTitle(R.string.backup_restore_titulo)
                .setMessage(R.string.backup_restore_advertencia)
                .setPositiveButton(R.string.backup_restore_continuar) { _, _ ->
                    aplicarRestore(contenido)
                }
                .setNegativeButton(R.string.cancelar, null)
                .show()
        }
    }

    private fun aplicarRestore(contenidoJson: String) {
        Toast.makeText(this, R.string.backup_restore_leyendo, Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            val resultado = withContext(Dispatchers.IO) {
                aplicarRestoreResultado(contenidoJson)
            }
            // On failure the message includes resultado.mensaje. On success only three of the
            // counts are shown.
            val msg = if (resultado.restaurado) {
                getString(
                    R.string.backup_restore_listo,
                    resultado.cantidadGastos,
                    resultado.cantidadContratos,
                    resultado.cantidadFacturasSat
                )
            } else {
                getString(R.string.backup_restore_error, resultado.mensaje)
            }
            Toast.makeText(this@MasActivity, msg, Toast.LENGTH_LONG).show()
            // recreate() runs only after a successful restore. It runs onCreate again, which
            // rebuilds the listeners and the profile collector.
            if (resultado.restaurado) {
                // Recrear la pantalla para mostrar los datos restaurados.
                recreate()
            }
        }
    }

    /**
     * Single Choice dialog con los valores de [TemaApp].
     * Pre-selecciona el tema actual. Al seleccionar otro → lo guarda en el repo.
     */
    private fun mostrarDialogoTema() {
        val opciones = TemaApp.values()
        val nombres = opciones.map { it.nombreLegible }.toTypedArray()
        // indexOf returns -1 for a value not in the list. coerceAtLeast(0) then preselects the
        // first option instead of passing -1.
        val actualIdx = opciones.indexOf(temaActual).coerceAtLeast(0)

        AlertDialog.Builder(this)
            .setTitle(R.string.mas_modo_oscuro)
            .setSingleChoiceItems(nombres, actualIdx) { dialog, which ->
                val nuevo = opciones[which]
                // Picking the theme already in use saves nothing, but the dialog is dismissed
                // either way.
                if (nuevo != temaActual) {
                    // temaActual is not changed here. It only updates when the profile flow emits.
                    lifecycleScope.launch { perfilRepo.guardarTema(nuevo) }
                }
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    /** Configura la bottom nav centralizada (BottomNavHelper). */
    private fun setupBottomNavigation() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        BottomNavHelper.setup(this, bottomNav, R.id.nav_mas)

        // FAB global de "Agregar gasto".
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            startActivity(Intent(this, AgregarGastoActivity::class.java))
        }
    }
}
