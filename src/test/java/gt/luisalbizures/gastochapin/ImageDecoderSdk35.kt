package gt.luisalbizures.gastochapin

import android.graphics.ImageDecoder
import java.io.FileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder

/**
 * La sombra LEGACY de ImageDecoder de Robolectric 4.18.1 no cubre el nCreate(fd, largo, …) del SDK 35, el que
 * usa ImageView.setImageURI con un archivo: sin esto el decoder sale null. Lee el archivo como
 * un flujo, que la sombra sí decodifica.
 */
@Implements(value = ImageDecoder::class, isInAndroidSdk = false, minSdk = 28)
class ImageDecoderSdk35 : ShadowImageDecoder() {
    companion object {
        @JvmStatic @Implementation(minSdk = 34)
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, src: ImageDecoder.Source): ImageDecoder =
            ImageDecoder_nCreateInputStream(FileInputStream(fd), ByteArray(8192), src)
    }
}
