package gt.luisalbizures.gastochapin.importjson

/**
 * Genera la nota de una factura importada a partir de las descripciones
 * de sus items.
 *
 * Formato de salida:
 * - Concatena las descripciones separadas por " | ".
 * - Si la concatenación excede [tope], trunca disponiendo un sufijo informativo:
 *   " | ... y N más"
 *
 * Funciones puras, sin Android ni dependencias externas.
 */
object NotaBuilder {

    /** Tope por defecto en caracteres. */
    const val DEFAULT_TOPE = 200

    private const val SEPARADOR = " | "

    /**
     * Construye la nota a partir de las descripciones de los items.
     *
     * Reglas:
     * - Lista vacía → "" (cadena vacía).
     * - Concatena todas con " | ".
     * - Si la longitud resultante ≤ [tope] → retorna tal cual.
     * - Si > [tope] → recorta acumulando descripciones hasta que añadir la
     *   siguiente excedería [tope]; al final agrega " | ... y N más"
     *   (donde N = número de descripciones pendientes), o solo "... y N más"
     *   si ni la primera cabe.
     *   Si N = 0 (todas entraron exactas) no agrega el sufijo (no debería
     *   ocurrir porque total > tope implica que alguna no entró).
     *
     * @param descripciones lista de descripciones de items en orden.
     * @param tope longitud máxima de la cadena resultante.
     * @return nota consolidada o sufijo "... y N más" según aplique.
     */
    fun construir(
        descripciones: List<String>,
        tope: Int = DEFAULT_TOPE,
    ): String {
        if (descripciones.isEmpty()) return ""

        val todoJunto = descripciones.joinToString(SEPARADOR)
        if (todoJunto.length <= tope) return todoJunto

        // Truncado con sufijo "... y N más"
        val acumulado = StringBuilder()
        var incluidas = 0
        // Example with tope 20 and five four-letter items: the full join is 32 characters, "aaaa"
        // fits with a 14-character suffix, adding "bbbb" needs 25, so the result is "aaaa | ... y
        // 4 más".
        for ((indice, desc) in descripciones.withIndex()) {
            // The candidate is only measured here; acumulado changes only once the item is
            // accepted.
            val candidato = if (acumulado.isEmpty()) desc else acumulado.toString() + SEPARADOR + desc
            val restantes = descripciones.size - indice - 1
            val sufijoTentativo = " | ... y $restantes más"
            // Room for the suffix is reserved for every item except the last, which only has to
            // fit on its own because nothing remains after it.
            if (candidato.length + sufijoTentativo.length > tope &&
                !(indice == descripciones.size - 1 && candidato.length <= tope)
            ) {
                // No cabe este ítem + el sufijo dentro del tope (salvo que sea
                // el último y quepa por sí solo).
                // Cerramos con el sufijo que cuenta todas las pendientes
                // (incluyendo el actual).
                val pendientes = descripciones.size - incluidas
                // pendientes includes the current item, so it counts one more than restantes in
                // the check.
                // Si ni la primera descripción cabe, el sufijo va sin separador delante.
                if (pendientes > 0) {
                    acumulado.append(if (acumulado.isEmpty()) "... y $pendientes más" else " | ... y $pendientes más")
                }
                break
            }
            if (acumulado.isNotEmpty()) acumulado.append(SEPARADOR)
            acumulado.append(desc)
            incluidas++
        }
        return acumulado.toString()
    }
}
