package gt.luisalbizures.gastochapin

import gt.luisalbizures.gastochapin.importjson.CategorizadorHeuristico
import gt.luisalbizures.gastochapin.model.Categoria
import org.junit.Assert.assertEquals
import org.junit.Test

class CategorizadorTest : PruebaApp() {

    private fun cat(emisor: String, items: String = "") = CategorizadorHeuristico.categorizar(emisor, items)

    @Test fun elEmisorPesaTresVecesLoQueUnItem() {
        // Una palabra del emisor (3) gana a dos de los ítems (2) y pierde con cuatro (4).
        assertEquals(Categoria.SALUD, cat("Farmacia Galeno", "pizza pollo"))
        assertEquals(Categoria.ALIMENTACION, cat("Farmacia Galeno", "pizza pollo sushi cafe"))
        // Empate 3 a 3: gana la categoría que acierta en el emisor, aunque se evalúe después.
        assertEquals(Categoria.SALUD, cat("Farmacia Galeno", "pizza pollo sushi"))
        // Una palabra repetida cuenta una vez.
        assertEquals(Categoria.SALUD, cat("Farmacia Galeno", "pizza pizza pizza pizza"))
        // Tildes y plural sí coinciden; una palabra dentro de otra ("ria" en "libreria") no; sin acierto, OTROS.
        assertEquals(Categoria.SALUD, cat("", "Consulta en Clínicas Unidas"))
        assertEquals(Categoria.OTROS, cat("Librería El Progreso"))
        // Las frases de varias palabras se buscan dentro del texto.
        assertEquals(Categoria.TRANSPORTE, cat("Yellow Cab Guatemala"))
    }
}
