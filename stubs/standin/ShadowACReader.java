package standin;

import com.pelritec.android.cardmanageracr32.ACReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the reader side of the native PKCS#11 libraries libcrypto3PKCS (the common token)
 * and libcryptoCertum3PKCS (the qualified token): each keeps the ACReader it is initialised with
 * until it is freed. ShadowCMPKCS11 reaches the card only through these readers.
 */
@Implements(ACReader.class)
public class ShadowACReader {

    static volatile ACReader commonReader;
    static volatile String commonReaderName;
    static volatile ACReader qualifiedReader;
    static volatile String qualifiedReaderName;

    @Implementation
    protected static int libcrypto3PKCSInitReader(ACReader reader, String readerType) {
        if (reader == null || readerType == null) {
            return 0x07; // CKR_ARGUMENTS_BAD
        }
        commonReader = reader;
        commonReaderName = readerType;
        return 0;
    }

    @Implementation
    protected static int libcryptoCertum3PKCSInitReader(ACReader reader, String readerType) {
        if (reader == null || readerType == null) {
            return 0x07;
        }
        qualifiedReader = reader;
        qualifiedReaderName = readerType;
        return 0;
    }

    @Implementation
    protected static int libcrypto3PKCSFreeReader() {
        commonReader = null;
        commonReaderName = null;
        return 0;
    }

    @Implementation
    protected static int libcryptoCertum3PKCSFreeReader() {
        qualifiedReader = null;
        qualifiedReaderName = null;
        return 0;
    }

    @Resetter
    public static void reset() {
        libcrypto3PKCSFreeReader();
        libcryptoCertum3PKCSFreeReader();
    }
}
