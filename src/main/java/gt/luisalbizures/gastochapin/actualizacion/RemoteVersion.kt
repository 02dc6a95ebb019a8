package gt.luisalbizures.gastochapin.actualizacion

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Descriptor de la versión publicada remotamente. */
@Serializable
data class RemoteVersion(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    val mensaje: String = "",
    val obligatoria: Boolean = false,
    @SerialName("url_apk") val urlApk: String
)
