package gt.luisalbizures.gastochapin.model

import androidx.appcompat.app.AppCompatDelegate

/**
 * Tema de la app. El nombre legible es para la UI; [nightMode] es el valor que recibe
 * AppCompatDelegate.setDefaultNightMode.
 */
enum class TemaApp(
    val codigo: String,
    val nombreLegible: String,
    val nightMode: Int
) {
    SISTEMA("SISTEMA", "Según el sistema", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
    CLARO("CLARO", "Claro", AppCompatDelegate.MODE_NIGHT_NO),
    OSCURO("OSCURO", "Oscuro", AppCompatDelegate.MODE_NIGHT_YES);

    companion object {
        /** Devuelve el tema cuyo `codigo` coincida; SISTEMA como fallback. */
        fun desdeCodigo(codigo: String?): TemaApp =
            entries.firstOrNull { it.codigo.equals(codigo, ignoreCase = true) } ?: SISTEMA
    }
}
