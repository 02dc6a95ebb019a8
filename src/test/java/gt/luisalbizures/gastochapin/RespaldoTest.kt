package gt.luisalbizures.gastochapin

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import gt.luisalbizures.gastochapin.data.db.AppDatabase
import gt.luisalbizures.gastochapin.data.db.ContratoRecurrenteEntity
import gt.luisalbizures.gastochapin.data.repository.BackupRepository
import gt.luisalbizures.gastochapin.data.repository.GastoRepository
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.data.repository.RecurrentesRepository
import gt.luisalbizures.gastochapin.model.Categoria
import gt.luisalbizures.gastochapin.model.Gasto
import gt.luisalbizures.gastochapin.model.Moneda
import gt.luisalbizures.gastochapin.model.Perfil
import gt.luisalbizures.gastochapin.model.TemaApp
import java.io.File
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class RespaldoTest : PruebaApp() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val gastos get() = GastoRepository.getInstance(app)
    private val perfiles get() = PerfilRepository.getInstance(app)
    private val respaldo get() = BackupRepository.getInstance(app)

    // El respaldo guarda las fechas al segundo.
    private val compra = Gasto(350.0, Gasto.Tipo.GASTO, Date(1_773_504_930_000), Categoria.ALIMENTACION,
        "Súper de la semana", "Tarjeta", fechaCreacion = Date(1_773_505_000_000))
    // Los avisos quedan como los de fábrica: Robolectric recrea MasActivity al instante al cambiar el tema, y
    // switches que cambiaran a la vez volverían a disparar sus listeners con el estado guardado.
    private val perfil = Perfil("María José López", "majo@correo.gt", "5555-1234", Moneda.DOLAR, 3500.0,
        TemaApp.OSCURO, onboardingCompletado = true)

    /** Espera a que la app aplique el modo nocturno del tema guardado (y recree lo que tenga abierto). */
    private fun temaAplicado(tema: TemaApp) =
        assertTrue(esperarHasta { AppCompatDelegate.getDefaultNightMode() == tema.nightMode })

    private fun toastEs(id: Int, vararg args: Any) =
        assertTrue(ShadowToast.getTextOfLatestToast(), esperarHasta { ShadowToast.getTextOfLatestToast() == app.getString(id, *args) })

    private fun sinFechaDeExport(json: String) = json.replace(Regex("\"exportadoEn\": \"[^\"]*\""), "")

    @Test fun elRespaldoExportadoYRestauradoDevuelveDatosYPerfil() {
        confirmarImportacion(previsualizarXml(archivoFel()))
        runBlocking {
            perfiles.guardar(perfil)
            gastos.insertar(compra)
            RecurrentesRepository.getInstance(app).crearContrato(ContratoRecurrenteEntity("c1", "Luz", "EEGSA", "LUZ", 185.0,
                app.getString(R.string.frec_mensual), 15, fechaCreacion = Date(1_773_000_000_000)), Date(1_774_000_000_000))
        }
        temaAplicado(TemaApp.OSCURO)
        val archivo = File(app.cacheDir, "respaldo.json")
        val exportar = Robolectric.buildActivity(MasActivity::class.java).setup()
        exportar.get().findViewById<View>(R.id.itemBackupExportar).performClick()
        responderSelector(exportar.get(), Intent.ACTION_CREATE_DOCUMENT, archivo)
        toastEs(R.string.backup_export_listo, 2, 1, 1, 1)
        exportar.pause().stop().destroy()

        // Después del respaldo: se borra una compra, entra otra y el perfil vuelve al de fábrica.
        runBlocking {
            gastos.eliminar(compra)
            gastos.insertar(Gasto(20.0, Gasto.Tipo.GASTO, Date(), Categoria.ALIMENTACION, "Café"))
            perfiles.guardar(Perfil())
        }
        temaAplicado(TemaApp.SISTEMA)
        val mas = Robolectric.buildActivity(MasActivity::class.java).setup().get()
        mas.findViewById<View>(R.id.itemBackupRestaurar).performClick()
        responderSelector(mas, Intent.ACTION_OPEN_DOCUMENT, archivo)
        assertTrue(esperarHasta { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toastEs(R.string.backup_restore_listo, 2, 1, 1)
        temaAplicado(TemaApp.OSCURO)

        runBlocking {
            assertEquals(perfil, perfiles.perfil.first())
            assertEquals(compra, gastos.observarTodos().first().single { it.id == compra.id })
            // Lo restaurado se vuelve a respaldar igual: las seis tablas, el perfil y nada de lo de después.
            assertEquals(sinFechaDeExport(archivo.readText()), sinFechaDeExport(respaldo.exportarBackupCompleto().contenidoJson))
        }
    }

    @Test fun restaurarRechazaV1V2YTipoAjenoSinTocarLosDatos() {
        val tipoAjeno = runBlocking { respaldo.exportarBackupCompleto().contenidoJson }
            .replace(BackupRepository.TIPO_BACKUP, "FACTURAS_SAT")
        val v2 = runBlocking { gastos.exportarTodoComoJson().contenidoJson }
        runBlocking { gastos.insertar(compra) }
        for ((json, motivo) in listOf("""{"schemaVersion": 1, "gastos": []}""" to "v1", v2 to "(v2)",
                tipoAjeno to "no es del tipo ${BackupRepository.TIPO_BACKUP}")) {
            val r = runBlocking { respaldo.importarBackupCompleto(json) }
            assertFalse(r.restaurado)
            assertTrue(r.mensaje, motivo in r.mensaje)
        }
        assertEquals(listOf(compra.id), runBlocking { AppDatabase.getInstance(app).gastoDao().obtenerTodosSync().map { it.id } })
    }
}
