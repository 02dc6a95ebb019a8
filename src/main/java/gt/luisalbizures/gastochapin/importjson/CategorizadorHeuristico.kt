/*
 * Assigns a spending category to a purchase by counting keyword hits in the issuer name and the
 * item descriptions. Both texts are lowercased and stripped of accents, then checked against each
 * category's keyword list, and an issuer hit weighs three times an item hit. The highest score
 * wins, with ties going first to more issuer hits and then to the earlier category in the map.
 * With no hit at all the result is OTROS, and the overload for a parsed FEL document only builds
 * the two strings and delegates.
 */
package gt.luisalbizures.gastochapin.importjson

import gt.luisalbizures.gastochapin.model.Categoria
import java.text.Normalizer
import java.util.Locale

/**
 * Categoriza gastos por palabras clave contenidas en el nombre del comercio emisor y en las
 * descripciones de los ítems. Es una heurística determinista.
 */
object CategorizadorHeuristico {

    // Los match contra el nombre del emisor pesan 3 veces más que el match solo en la descripción
    // de un ítem.
    private const val PESO_EMISOR = 3
    private const val PESO_ITEMS = 1

    /**
     * Keywords are lowercase and unaccented because they are compared against text from
     * normalizar; mapOf keeps this insertion order, which settles the ties that remain.
     */
    private val KEYWORDS_POR_CATEGORIA: Map<Categoria, List<String>> = mapOf(
        Categoria.TRANSPORTE to listOf(
            "gasolinera", "combustibles", "uber", "bolt", "indriver", "taxi", "parqueo",
            "peaje", "puma", "shell", "texaco", "petro", "didi", "yellow cab", "petro red",
            "petroamericana"
        ),
        Categoria.ALIMENTACION to listOf(
            "supermercado", "paiz", "walmart", "la torre", "despensa", "max despensa",
            "rincon de las flores", "klass", "restaurant", "restaurante", "pollo", "pizza",
            "tortilleria", "panaderia", "carniceria", "mcdonald", "burger", "wendy", "kfc",
            "cafeteria", "cafe", "sushi", "pizzeria", "taqueria", "bodegona", "campero",
            "pollolandia", "dominos", "papa johns", "subway", "los cebollines", "el guayabo",
            "san martin"
        ),
        Categoria.SALUD to listOf(
            "farmacia", "cruz verde", "h galeno", "farmacias", "laboratorio", "hospital",
            "clinica", "medico", "dental", "dentista", "optica", "vital", "centro medico",
            "sanatorio", "roosevelt", "hermano pedro"
        ),
        Categoria.SERVICIOS to listOf(
            "eegsa", "empresa electrica", "energuate", "deocsa", "deorsa", "tigo", "claro",
            "movistar", "internet", "empagua", "agua potable", "amsa", "municipalidad",
            "comcel", "guatel"
        ),
        Categoria.EDUCACION to listOf(
            "colegio", "universidad", "escuela", "instituto", "academia", "kinder", "liceo"
        ),
        Categoria.VIVIENDA to listOf(
            "alquiler", "renta", "condominio", "administracion", "ferreteria", "cemaco",
            "epa", "novex", "max bodegas"
        ),
        Categoria.ENTRETENIM to listOf(
            "netflix", "spotify", "amazon prime", "disney", "hbo", "cinepolis", "cinemark",
            "cinema", "youtube premium", "youtube music", "apple music", "twitch",
            "playstation", "xbox", "steam"
        ),
        Categoria.REMESAS to listOf(
            "remesa", "western union", "moneygram", "ria", "elektra", "vigo"
        )
    )

    /**
     * Example: issuer "Farmacia Cruz Verde" gives SALUD two issuer hits, "farmacia" as a token and
     * "cruz verde" as a substring, for 2 × 3 = 6 points.
     */
    fun categorizar(emisor: String, descripcionesItems: String): Categoria {
        val textoEmisor = normalizar(emisor)
        val textoItems = normalizar(descripcionesItems)

        var mejor = Categoria.OTROS
        var mejorPuntaje = 0
        var mejorMatches = 0
        for ((categoria, keywords) in KEYWORDS_POR_CATEGORIA) {
            val matchesEmisor = contarMatches(textoEmisor, keywords)
            val matchesItems = contarMatches(textoItems, keywords)
            val puntaje = matchesEmisor * PESO_EMISOR + matchesItems * PESO_ITEMS
            // En empate de puntaje gana la categoría con más matches en el emisor
            val gana = puntaje > mejorPuntaje || (puntaje == mejorPuntaje && matchesEmisor > mejorMatches)
            // A category scoring 0 can never win, since its issuer hits are then 0 too and cannot
            // exceed mejorMatches.
            if (gana) {
                mejor = categoria
                mejorPuntaje = puntaje
                mejorMatches = matchesEmisor
            }
        }
        return if (mejorPuntaje > 0) mejor else Categoria.OTROS
    }

    /**
     * The trade name is added only when present and non-blank; an invoice without items is scored
     * on the issuer alone.
     */
    fun categorizar(felXml: FelXmlParseado): Categoria {
        val emisor = listOfNotNull(
            felXml.nombreEmisor,
            felXml.nombreComercialEmisor?.takeIf { it.isNotBlank() }
        ).joinToString(" ")
        val descripciones = felXml.items.joinToString(" ") { it.descripcion }
        return categorizar(emisor, descripciones)
    }

    private fun contarMatches(textoNorm: String, keywords: List<String>): Int {
        // Blank text gives zero hits for every keyword.
        if (textoNorm.isBlank()) return 0
        val tokens = tokenizar(textoNorm)
        return keywords.count { keyword ->
            // Las frases de varias palabras se buscan como subcadena; las simples como token (con plural)
            if (keyword.contains(' ')) {
                // The phrase is found anywhere in the text, even inside longer words.
                textoNorm.contains(keyword)
            } else {
                // Single words match whole tokens only, or with an s or es plural, so "farmacia"
                // matches "farmacias" but "ria" does not match within "ferreteria".
                keyword in tokens || "${keyword}s" in tokens || "${keyword}es" in tokens
            }
        }
    }

    /**
     * Splits on runs of characters that are neither letters nor digits, so "pollo-campero, s.a."
     * yields pollo, campero, s and a.
     */
    private fun tokenizar(textoNorm: String): Set<String> =
        textoNorm.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotBlank() }.toSet()

    /**
     * NFD splits accented letters into a base letter and a combining mark, and the marks are
     * removed, so "Clínica" becomes "clinica"; Locale.ROOT makes lowercasing independent of the
     * device locale.
     */
    private fun normalizar(texto: String): String = Normalizer
        .normalize(texto, Normalizer.Form.NFD)
        .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        .lowercase(Locale.ROOT)
}
