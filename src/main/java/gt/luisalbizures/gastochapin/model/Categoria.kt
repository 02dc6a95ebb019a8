/*
 * Ties each of the nine fixed categories to four Android resource ids: an icon drawable, a
 * background drawable, a translatable display-name string and a color. Callers read these ids from
 * a constant to draw that category.
 */
package gt.luisalbizures.gastochapin.model

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import gt.luisalbizures.gastochapin.R

/** Las 9 categorías fijas. El nombre visible sale de [nombreRes] (traducible). */
enum class Categoria(
    @DrawableRes val iconRes: Int,
    @DrawableRes val bgRes: Int,
    @StringRes val nombreRes: Int,
    @ColorRes val colorRes: Int
) {
    ALIMENTACION(
        R.drawable.ic_cat_alimentacion, R.drawable.bg_cat_alimentacion,
        R.string.alimentacion, R.color.cat_alimentacion
    ),
    TRANSPORTE(
        R.drawable.ic_cat_transporte, R.drawable.bg_cat_transporte,
        R.string.transporte, R.color.cat_transporte
    ),
    SERVICIOS(
        R.drawable.ic_cat_servicios, R.drawable.bg_cat_servicios,
        R.string.servicios, R.color.cat_servicios
    ),
    VIVIENDA(
        R.drawable.ic_cat_vivienda, R.drawable.bg_cat_vivienda,
        R.string.vivienda, R.color.cat_vivienda
    ),
    EDUCACION(
        R.drawable.ic_cat_educacion, R.drawable.bg_cat_educacion,
        R.string.educacion, R.color.cat_educacion
    ),
    SALUD(
        R.drawable.ic_cat_salud, R.drawable.bg_cat_salud,
        R.string.salud, R.color.cat_salud
    ),
    /**
     * The short form ENTRETENIM is used the same way in all four resource names.
     */
    ENTRETENIM(
        R.drawable.ic_cat_entretenim, R.drawable.bg_cat_entretenim,
        R.string.entretenim, R.color.cat_entretenim
    ),
    REMESAS(
        R.drawable.ic_cat_remesas, R.drawable.bg_cat_remesas,
        R.string.remesas, R.color.cat_remesas
    ),
    /**
     * The semicolon ends the entries, and this declaration order sets each constant's ordinal and
     * its place in entries.
     */
    OTROS(
        R.drawable.ic_cat_otros, R.drawable.bg_cat_otros,
        R.string.otros, R.color.cat_otros
    );
}
