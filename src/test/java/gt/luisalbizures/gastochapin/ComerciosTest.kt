package gt.luisalbizures.gastochapin

import android.content.Context
import android.content.ContextWrapper
import gt.luisalbizures.gastochapin.data.db.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class ComerciosTest : PruebaApp() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = AppDatabase.getInstance(app)

    /** Trabajo 19: al arrancar, la app vincula a su comercio los gastos con factura que aún no lo tienen. */
    @Test fun alArrancarLosGastosConFacturaSinComercioQuedanVinculados() {
        confirmarImportacion(previsualizarXml(archivoFel()))
        // Datos de antes del catálogo: el gasto y su cabecera SAT, sin comercio.
        db.openHelper.writableDatabase.execSQL("UPDATE gastos SET comercioId = NULL")
        runBlocking { db.comercioDao().eliminarTodos() }

        val siguiente = GastoChapinApplication()
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(siguiente, app.baseContext)
        siguiente.onCreate()

        assertEquals(true, esperarHasta { runBlocking { db.gastoDao().obtenerTodosSync().single().comercioId != null } })
        runBlocking {
            val g = db.gastoDao().obtenerTodosSync().single()
            val c = db.comercioDao().obtenerTodosSync().single()
            assertEquals(listOf(g.comercioId, "1234567K", "FARMACIA CRUZ VERDE ZONA 10", 45.0, 1),
                listOf(c.id, c.nit, c.nombreComercial, c.totalAcumulado, c.cantidadTransacciones))
        }
    }
}
