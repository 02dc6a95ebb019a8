package gt.luisalbizures.gastochapin

// extra con el id de factura a editar
private const val EXTRA_FACTURA_ID = "extra_factura_id_edicion"
