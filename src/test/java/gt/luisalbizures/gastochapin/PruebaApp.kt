package gt.luisalbizures.gastochapin

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import gt.luisalbizures.gastochapin.data.db.AppDatabase
import gt.luisalbizures.gastochapin.data.repository.BackupRepository
import gt.luisalbizures.gastochapin.data.repository.ComercioRepository
import gt.luisalbizures.gastochapin.data.repository.FeedbackRepository
import gt.luisalbizures.gastochapin.data.repository.GastoRepository
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.data.repository.RecurrentesRepository
import gt.luisalbizures.gastochapin.notificaciones.NotificacionesManager
import java.lang.reflect.Modifier
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Base de las pruebas. Robolectric da a cada prueba una app con datos nuevos, pero las clases siguen
 * cargadas: al terminar, los singletons de la app (base de datos, repositorios, DataStore, caché de FileProvider)
 * se sueltan para que la siguiente prueba los cree sobre sus propios archivos.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PruebaApp {

    @After
    fun soltarSingletons() {
        soltarActividadesDeAppCompat()
        listOf(AppDatabase::class.java, GastoRepository::class.java, PerfilRepository::class.java,
            ComercioRepository::class.java, BackupRepository::class.java, FeedbackRepository::class.java,
            RecurrentesRepository::class.java, NotificacionesManager::class.java).forEach { clase ->
            clase.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == clase }.forEach {
                it.isAccessible = true
                (it.get(null) as? AppDatabase)?.close()
                it.set(null, null)
            }
        }
        val delegado = Class.forName("gt.luisalbizures.gastochapin.data.repository.PerfilRepositoryKt")
            .getDeclaredField("perfilDataStore\$delegate").apply { isAccessible = true }.get(null)
        delegado.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegado, null)
        // FileProvider guarda las carpetas de la primera app que lo usó; cada prueba tiene las suyas.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}

/**
 * AppCompat guarda en un conjunto estático las actividades vivas y a todas les aplica cada cambio de modo
 * nocturno; las que dejaron pruebas anteriores ya no se pueden recrear. Cada prueba las suelta al terminar
 * y deja el modo de fábrica para la app de la prueba siguiente.
 */
internal fun soltarActividadesDeAppCompat() {
    AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
        .let { (it.get(null) as MutableCollection<*>).clear() }
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
}
