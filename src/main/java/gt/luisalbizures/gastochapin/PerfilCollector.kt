/*
 * Collects profile emissions for the activity, storing each profile's theme on it and then
 * redrawing its profile card.
 */
package gt.luisalbizures.gastochapin

import gt.luisalbizures.gastochapin.model.Perfil

import kotlinx.coroutines.flow.FlowCollector

class PerfilCollector(private val activity: MasActivity) : FlowCollector<Perfil> {

    override suspend fun emit(value: Perfil) {
        activity.temaActual = value.tema
        activity.renderTarjetaPerfil(value)
    }
}
