@file:JvmName("CategoriaKt")

package gt.luisalbizures.gastochapin.model

import android.content.Context

/**
 * Nombre a mostrar de una categoría: el nombre personalizado de `overrides` si existe,
 * si no el recurso [Categoria.nombreRes].
 */
fun Categoria.displayName(context: Context, overrides: Map<Categoria, String>): String =
    overrides[this] ?: context.getString(nombreRes)
