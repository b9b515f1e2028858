/*
 * Registers a JCE provider named "MSCAPI" whose services map algorithm and type names to
 * implementation classes in this package. The static block loads the native library once, at class
 * initialization, before any instance exists. If loading fails, class initialization fails with a
 * ProviderException, so the provider cannot be constructed.
 */
package mscapi.jce;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.ProviderException;
import java.security.cert.CertificateException;

/**
 * Provider JCE utilizando mecanismo nativo CAPI.
 */

public final class MSCapiProvider
    extends Provider {

    /**
     * Passed to Provider as the version number.
     */
    private static final double versao = 1.0;

    static {
        try {
            Instalador.init();
        } catch (CertificateException e) {
            System.err.println("Erro fatal na inicialização do JCE Provider MsCapiJCE.");
            System.err.println(e.getMessage());
            throw new ProviderException(e.getMessage());
        }catch (Throwable t) {
            throw new ProviderException(
                "Erro durante a inicialização do JCE Provider MsCapiJCE.\n");
        }
    }

    public MSCapiProvider() {
        super("MSCAPI", versao, "Provider JCE implementa um wrapper sobre a camada API da Microsoft CryptoAPI utilizando JNI.");
        // Runs the puts in a privileged block, so they can pass security-manager permission checks
        // on provider properties.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                put("KeyStore.CAPI", "mscapi.jce.MSCapiKeyStoreJNI");
                put("Signature.MD5withRSA", "mscapi.jce.MSCapiSignatureMD5");
                put("Signature.SHA1withRSA", "mscapi.jce.MSCapiSignatureSHA1");
                // CertStore types MY, CA and ROOT each name a separate class bound to its own
                // cache.
                put("CertStore.MY", "mscapi.jce.MSCapiCertStoreMYJNI");
                put("CertStore.CA", "mscapi.jce.MSCapiCertStoreCAJNI");
                put("CertStore.ROOT", "mscapi.jce.MSCapiCertStoreRootJNI");
                return null;
            }
        });
    }
}
