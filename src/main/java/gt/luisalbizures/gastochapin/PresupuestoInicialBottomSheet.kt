/*
 * Asks for the user's starting budget during onboarding. It pre-fills a suggested amount and shows
 * the profile's currency symbol as a prefix. On confirm it checks that the amount is positive,
 * saves it through PerfilRepository.completarOnboarding, then calls onConfirmado and dismisses the
 * sheet.
 */
package gt.luisalbizures.gastochapin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PresupuestoInicialBottomSheet : BottomSheetDialogFragment() {

    /** Se invoca al confirmar con un presupuesto válido. */
    var onConfirmado: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_presupuesto_inicial, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val etPresupuesto = view.findViewById<EditText>(R.id.etPresupuestoInicial)
        val tvPrefijo = view.findViewById<TextView>(R.id.tvPresupuestoInicialPrefijo)
        val btnConfirmar = view.findViewById<TextView>(R.id.btnPresupuestoInicialConfirmar)

        // Sugerencia de partida; el usuario la edita o la acepta tal cual.
        etPresupuesto.setText("2000")
        // Puts the cursor after the suggested "2000" so typing appends to it instead of landing
        // before it.
        etPresupuesto.setSelection(etPresupuesto.text.length)

        val repo = PerfilRepository.getInstance(requireContext().applicationContext)
        viewLifecycleOwner.lifecycleScope.launch {
            // first() reads only the current profile once; a later currency change does not update
            // the prefix while the sheet is open.
            val perfil = repo.perfil.first()
            tvPrefijo.text = perfil.moneda.simbolo
        }

        btnConfirmar.setOnClickListener {
            // For example, " 1500 " becomes 1500.0, while "abc" gives null and "0" parses but
            // fails the check below; either case shows the error and keeps the sheet open.
            val monto = etPresupuesto.text.toString().trim().toDoubleOrNull()
            if (monto == null || monto <= 0.0) {
                etPresupuesto.error = getString(R.string.perfil_error_presupuesto)
                etPresupuesto.requestFocus()
                return@setOnClickListener
            }
            // The save runs in the fragment's scope rather than the view's, and the callback and
            // dismissal only happen after completarOnboarding returns.
            lifecycleScope.launch {
                repo.completarOnboarding(monto)
                onConfirmado?.invoke()
                // The state-loss variant dismisses without throwing even if the fragment's state
                // has already been saved.
                dismissAllowingStateLoss()
            }
        }
    }

    companion object {
        const val TAG = "presupuesto_inicial_bs"
    }
}
