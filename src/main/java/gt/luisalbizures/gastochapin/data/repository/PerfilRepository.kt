/*
 * Persists the user profile and custom category names in a Preferences DataStore file named
 * "user_prefs". perfil and categoriasOverrides are derived again from the same stored data each
 * time DataStore emits. Missing profile keys fall back to Perfil() defaults, and blank category
 * names are dropped. guardar writes every profile field in one edit, while the smaller setters
 * touch only one or two keys, so callers can change a single setting without loading the whole
 * profile. getInstance keeps one instance per process.
 */
package gt.luisalbizures.gastochapin.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import gt.luisalbizures.gastochapin.model.Categoria
import gt.luisalbizures.gastochapin.model.Moneda
import gt.luisalbizures.gastochapin.model.Perfil
import gt.luisalbizures.gastochapin.model.TemaApp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore per file name; declaring it at top level makes every access
 * share it, since a second DataStore on the same file in one process is not allowed.
 */
private val Context.perfilDataStore by preferencesDataStore(name = "user_prefs")

class PerfilRepository private constructor(
    appContext: Context,
) {
    private val dataStore: DataStore<Preferences> = appContext.perfilDataStore

    // Each missing key falls back to the same field of a fresh Perfil(); moneda and tema instead
    // pass the stored code, possibly null, to their desdeCodigo.
    val perfil: Flow<Perfil> =
        dataStore.data.map { preferences ->
            Perfil(
                nombre = preferences[KEY_NOMBRE] ?: Perfil().nombre,
                correo = preferences[KEY_CORREO] ?: Perfil().correo,
                telefono = preferences[KEY_TELEFONO] ?: Perfil().telefono,
                moneda = Moneda.desdeCodigo(preferences[KEY_MONEDA]),
                presupuestoMensual = preferences[KEY_PRESUPUESTO] ?: Perfil().presupuestoMensual,
                tema = TemaApp.desdeCodigo(preferences[KEY_TEMA]),
                onboardingCompletado = preferences[KEY_ONBOARDING] ?: Perfil().onboardingCompletado,
                notificacionesFacturasActivas = preferences[KEY_NOTIF_FACTURAS] ?: Perfil().notificacionesFacturasActivas,
                notificacionesGastosActivas = preferences[KEY_NOTIF_GASTOS] ?: Perfil().notificacionesGastosActivas,
                ultimoAvisoUpdateMs = preferences[KEY_ULTIMO_AVISO_UPDATE] ?: Perfil().ultimoAvisoUpdateMs,
            )
        }

    // Custom category names; blank or missing entries are left out
    val categoriasOverrides: Flow<Map<Categoria, String>> =
        dataStore.data.map { preferences ->
            Categoria.entries
                .mapNotNull { categoria ->
                    val key = stringPreferencesKey(KEY_CATEGORIA_NOMBRE_PREFIX + categoria.name)
                    // The key is built from the enum constant's name, for example
                    // categoria_nombre_X for a constant named X, so renaming a constant leaves its
                    // stored name unreachable.
                    preferences[key]?.takeIf { it.isNotBlank() }?.let { categoria to it }
                }
                .toMap()
        }

    suspend fun guardar(perfil: Perfil) {
        // All fields are written in one edit, so observers see a single update, but fields such as
        // onboardingCompletado and ultimoAvisoUpdateMs are overwritten too, so the Perfil passed
        // in should start from the current value.
        dataStore.edit { preferences ->
            preferences[KEY_NOMBRE] = perfil.nombre
            preferences[KEY_CORREO] = perfil.correo
            preferences[KEY_TELEFONO] = perfil.telefono
            // Currency and theme are stored by their codigo string, the same form that desdeCodigo
            // reads back in perfil.
            preferences[KEY_MONEDA] = perfil.moneda.codigo
            preferences[KEY_PRESUPUESTO] = perfil.presupuestoMensual
            preferences[KEY_TEMA] = perfil.tema.codigo
            preferences[KEY_ONBOARDING] = perfil.onboardingCompletado
            preferences[KEY_NOTIF_FACTURAS] = perfil.notificacionesFacturasActivas
            preferences[KEY_NOTIF_GASTOS] = perfil.notificacionesGastosActivas
            preferences[KEY_ULTIMO_AVISO_UPDATE] = perfil.ultimoAvisoUpdateMs
        }
    }

    suspend fun guardarTema(tema: TemaApp) {
        dataStore.edit { preferences ->
            preferences[KEY_TEMA] = tema.codigo
        }
    }

    // Both keys change in one transaction, so onboarding is never marked done without the starting
    // budget being saved.
    suspend fun completarOnboarding(presupuestoInicial: Double) {
        dataStore.edit { preferences ->
            preferences[KEY_ONBOARDING] = true
            preferences[KEY_PRESUPUESTO] = presupuestoInicial
        }
    }

    suspend fun guardarNotifFacturas(activas: Boolean) {
        dataStore.edit { it[KEY_NOTIF_FACTURAS] = activas }
    }

    suspend fun guardarNotifGastos(activas: Boolean) {
        dataStore.edit { it[KEY_NOTIF_GASTOS] = activas }
    }

    // Stored as a long in milliseconds, matching ultimoAvisoUpdateMs in perfil.
    suspend fun guardarUltimoAvisoUpdate(timestampMs: Long) {
        dataStore.edit { it[KEY_ULTIMO_AVISO_UPDATE] = timestampMs }
    }

    suspend fun guardarNombreCategoria(
        categoria: Categoria,
        nombre: String,
    ) {
        // The key format matches the one read in categoriasOverrides.
        val key = stringPreferencesKey(KEY_CATEGORIA_NOMBRE_PREFIX + categoria.name)
        dataStore.edit { preferences ->
            val normalized = nombre.trim()
            if (normalized.isBlank()) {
                preferences.remove(key)
            } else {
                preferences[key] = normalized
            }
        }
    }

    companion object {
        @Volatile
        private var instance: PerfilRepository? = null
        private const val KEY_CATEGORIA_NOMBRE_PREFIX = "categoria_nombre_"

        /**
         * Double-checked locking on the companion, using the application context so the DataStore
         * is not tied to an Activity.
         */
        fun getInstance(context: Context): PerfilRepository {
            return instance ?: synchronized(this) {
                instance ?: PerfilRepository(context.applicationContext).also {
                    instance = it
                }
            }
        }

        /**
         * These strings are the names stored on disk, so changing one makes existing values
         * unreadable and they fall back to their defaults.
         */
        private val KEY_NOMBRE = stringPreferencesKey("perfil_nombre")
        private val KEY_CORREO = stringPreferencesKey("perfil_correo")
        private val KEY_TELEFONO = stringPreferencesKey("perfil_telefono")
        private val KEY_MONEDA = stringPreferencesKey("perfil_moneda")
        private val KEY_PRESUPUESTO = doublePreferencesKey("perfil_presupuesto_mensual")
        private val KEY_TEMA = stringPreferencesKey("perfil_tema")
        private val KEY_ONBOARDING = booleanPreferencesKey("perfil_onboarding_completado")
        private val KEY_NOTIF_FACTURAS = booleanPreferencesKey("perfil_notif_facturas_activas")
        private val KEY_NOTIF_GASTOS = booleanPreferencesKey("perfil_notif_gastos_activas")
        private val KEY_ULTIMO_AVISO_UPDATE = longPreferencesKey("perfil_ultimo_aviso_update_ms")
    }
}
