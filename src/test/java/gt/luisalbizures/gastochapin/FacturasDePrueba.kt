/*
 * Shared helpers for the import and backup tests. responderSelector plays the document picker: it
 * takes the request the activity started and checks its action. It then registers one content Uri
 * per file whose streams read and write that file, and delivers the result to the same activity or
 * a recreated one. previsualizarXml uses it to feed XML files to ImportarFacturasActivity and
 * waits for the preview; confirmarImportacion then imports and waits for the screen to finish.
 * archivoFel writes a DTE FEL file whose authorization number and file name come from the given
 * uuid.
 */
package gt.luisalbizures.gastochapin

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.activity.ComponentActivity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Ayudas de RespaldoTest, ImportacionSatTest e ImportacionFelTest: la app de documentos que responde al
 * selector, la importación de XML por ImportarFacturasActivity y un DTE FEL como los que certifica la SAT.
 */

/**
 * Responde como la app de documentos al selector que [actividad] abrió con [accion]: elige [archivos], que da
 * como documentos content:// suyos, con su contenido detrás. Con [recreada], la pantalla se recrea mientras el
 * selector está abierto y la respuesta llega a la nueva.
 */
internal fun responderSelector(actividad: Activity, accion: String, vararg archivos: File,
                               recreada: (() -> ComponentActivity)? = null) {
    // Polls until the activity has started a request for a result, then consumes that request.
    assertTrue(esperarHasta { shadowOf(actividad).peekNextStartedActivityForResult() != null })
    val pedidoConCodigo = shadowOf(actividad).nextStartedActivityForResult
    val pedido = pedidoConCodigo.intent
    assertEquals(accion, pedido.action)
    // Each Uri ends in the file's name, so the files need distinct names to get distinct Uris.
    val uris = archivos.map { archivo ->
        Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F${archivo.name}").also {
            // Both suppliers open the real file on every request, so reads see its current content
            // and writes, such as an exported backup, land in it.
            shadowOf(actividad.contentResolver).registerInputStreamSupplier(it) { FileInputStream(archivo) }
            shadowOf(actividad.contentResolver).registerOutputStreamSupplier(it) { FileOutputStream(archivo) }
        }
    }
    // The first Uri always goes in data. With several files, every Uri, the first one included,
    // also goes into clipData, so a multi-select reader sees each file once.
    val datos = Intent().setData(uris[0])
    if (uris.size > 1) datos.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    // Without recreada, the result goes to the original activity through its shadow. With
    // recreada, it is dispatched by request code to the new instance's registry, as after a real
    // recreation.
    if (recreada == null) shadowOf(actividad).receiveResult(pedido, Activity.RESULT_OK, datos)
    else recreada().activityResultRegistry.dispatchResult(pedidoConCodigo.requestCode, Activity.RESULT_OK, datos)
}

/** Abre ImportarFacturasActivity, elige [archivos] con el botón de XML y espera la vista previa. */
internal fun previsualizarXml(vararg archivos: File): ImportarFacturasActivity {
    val actividad = Robolectric.buildActivity(ImportarFacturasActivity::class.java).setup().get()
    actividad.findViewById<View>(R.id.btnImportSeleccionarXml).performClick()
    responderSelector(actividad, Intent.ACTION_OPEN_DOCUMENT, *archivos)
    // The preview becoming visible shows that the chosen XML was read and parsed.
    assertTrue(esperarHasta { actividad.findViewById<View>(R.id.llImportPreview).visibility == View.VISIBLE })
    return actividad
}

/** Toca "Importar" y espera a que la pantalla cierre. */
internal fun confirmarImportacion(actividad: ImportarFacturasActivity) {
    actividad.findViewById<View>(R.id.btnImportConfirmar).performClick()
    // Finishing is the signal that the import has ended.
    assertTrue(esperarHasta { actividad.isFinishing })
}

/**
 * The default uuid, used both as the XML file's name and as the authorization number inside the
 * file.
 */
internal const val UUID_FEL = "4F6D2A1B-9C3E-4B7A-8D21-5E0F3C7A9B14"

/** Un DTE FEL de farmacia (dos ítems, Q45.00), escrito en un archivo de la app. */
internal fun archivoFel(uuid: String = UUID_FEL): File = File(RuntimeEnvironment.getApplication().cacheDir, "$uuid.xml").apply {
    // The uuid is written as the NumeroAutorizacion text, and the file goes to cacheDir as uuid
    // plus ".xml", overwriting any earlier file with the same uuid.
    writeText("""<?xml version="1.0" encoding="UTF-8"?>
<dte:GTDocumento xmlns:dte="http://www.sat.gob.gt/dte/fel/0.2.0" Version="0.1">
 <dte:SAT ClaseDocumento="dte">
  <dte:DTE ID="DatosCertificados">
   <dte:DatosEmision ID="DatosEmision">
    <dte:DatosGenerales CodigoMoneda="GTQ" FechaHoraEmision="2026-03-14T10:15:30-06:00" Tipo="FACT"/>
    <dte:Emisor AfiliacionIVA="GEN" CodigoEstablecimiento="12" CorreoEmisor="facturas@corpsalud.com.gt" NITEmisor="1234567K" NombreComercial="FARMACIA CRUZ VERDE ZONA 10" NombreEmisor="CORPORACION COMERCIAL DEL NORTE, SOCIEDAD ANONIMA">
     <dte:DireccionEmisor>
      <dte:Direccion>6A AVENIDA 12-50 ZONA 10</dte:Direccion>
      <dte:CodigoPostal>01010</dte:CodigoPostal>
      <dte:Municipio>GUATEMALA</dte:Municipio>
      <dte:Departamento>GUATEMALA</dte:Departamento>
      <dte:Pais>GT</dte:Pais>
     </dte:DireccionEmisor>
    </dte:Emisor>
    <dte:Receptor CorreoReceptor="" IDReceptor="9876543" NombreReceptor="MARIA JOSE LOPEZ"/>
    <dte:Frases><dte:Frase CodigoEscenario="1" TipoFrase="1"/></dte:Frases>
    <dte:Items>
     <dte:Item BienOServicio="B" NumeroLinea="1">
      <dte:Cantidad>2</dte:Cantidad>
      <dte:UnidadMedida>UNI</dte:UnidadMedida>
      <dte:Descripcion>ACETAMINOFEN 500MG 10 TABLETAS</dte:Descripcion>
      <dte:PrecioUnitario>12.50</dte:PrecioUnitario>
      <dte:Precio>25.00</dte:Precio>
      <dte:Descuento>0.00</dte:Descuento>
      <dte:Impuestos><dte:Impuesto><dte:NombreCorto>IVA</dte:NombreCorto><dte:CodigoUnidadGravable>1</dte:CodigoUnidadGravable>
       <dte:MontoGravable>22.32</dte:MontoGravable><dte:MontoImpuesto>2.68</dte:MontoImpuesto></dte:Impuesto></dte:Impuestos>
      <dte:Total>25.00</dte:Total>
     </dte:Item>
     <dte:Item BienOServicio="B" NumeroLinea="2">
      <dte:Cantidad>1</dte:Cantidad>
      <dte:UnidadMedida>UNI</dte:UnidadMedida>
      <dte:Descripcion>VITAMINA C 1G 30 TABLETAS</dte:Descripcion>
      <dte:PrecioUnitario>20.00</dte:PrecioUnitario>
      <dte:Precio>20.00</dte:Precio>
      <dte:Descuento>0.00</dte:Descuento>
      <dte:Impuestos><dte:Impuesto><dte:NombreCorto>IVA</dte:NombreCorto><dte:CodigoUnidadGravable>1</dte:CodigoUnidadGravable>
       <dte:MontoGravable>17.86</dte:MontoGravable><dte:MontoImpuesto>2.14</dte:MontoImpuesto></dte:Impuesto></dte:Impuestos>
      <dte:Total>20.00</dte:Total>
     </dte:Item>
    </dte:Items>
    <dte:Totales>
     <dte:TotalImpuestos><dte:TotalImpuesto NombreCorto="IVA" TotalMontoImpuesto="4.82"/></dte:TotalImpuestos>
     <dte:GranTotal>45.00</dte:GranTotal>
    </dte:Totales>
   </dte:DatosEmision>
  </dte:DTE>
  <dte:Certificacion>
   <dte:NITCertificador>12521337</dte:NITCertificador>
   <dte:NombreCertificador>INFILE, SOCIEDAD ANONIMA</dte:NombreCertificador>
   <dte:NumeroAutorizacion Numero="2680183507" Serie="4F6D2A1B">$uuid</dte:NumeroAutorizacion>
   <dte:FechaHoraCertificacion>2026-03-14T10:15:32.597567-06:00</dte:FechaHoraCertificacion>
  </dte:Certificacion>
 </dte:SAT>
</dte:GTDocumento>
""")
}
