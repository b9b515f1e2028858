package mscapi.jce;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Os repositórios de stubs/stores, que o stand-in da CAPI lê de MSCAPI_STORES.
 */

final class Repositorios {

    /**
     * Aliases of the two My certificates exactly as the key store reports them. The tests compare
     * them verbatim.
     */
    static final String USUARIO = "C=BR; O=MSCapi; CN=Autoridade Intermediaria de Teste,008A1B2C3D";

    static final String SEM_CHAVE = "C=BR; O=MSCapi; CN=Autoridade Intermediaria de Teste,1234ABCD";

    /**
     * A parte da JCA que o provider faria no Windows: carrega a MSJCE.
     */
    static void carregaBiblioteca() {
        System.loadLibrary("MSJCE");
    }

    static X509Certificate le(String arquivo) throws Exception {
        // Paths are relative to MSCAPI_STORES. If the variable is unset, File resolves them
        // against the working directory.
        FileInputStream entrada = new FileInputStream(new File(System.getenv("MSCAPI_STORES"), arquivo));
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(entrada);
        } finally {
            entrada.close();
        }
    }
}
