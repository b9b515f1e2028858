/*
 * Serves the ROOT certificate store as a CertStore by delegating each certificate query to the
 * shared MicrosoftWindowsCertificateRootCache singleton. The selector is forwarded unchanged. Any
 * exception from the cache or from the Vector cast is rethrown as a CertStoreException whose text
 * includes the underlying message. CRL queries are answered by the base class. Synchronization is
 * per instance, while the cache is shared.
 */
package mscapi.jce;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.util.Collection;
import java.util.Vector;

import mscapi.jce.infraestrutura.MicrosoftWindowsCertificateRootCache;

/**
 * Classe API para expor um CertStore usando mecanismo nativo CAPI.
 */

public final class MSCapiCertStoreRootJNI extends MSCapiCertStoreJNI {

    public MSCapiCertStoreRootJNI(CertStoreParameters params) throws InvalidAlgorithmParameterException {
        // The parameters are stored by CertStoreSpi only; the lookup does not read them.
        super(params);
    }

    /**
     * Busca coleção de Certificados X.509 de acordo com o filtro.
     * @param selector Filtro.
     * @throws CertStoreException
     */
    public synchronized Collection engineGetCertificates(CertSelector selector) throws CertStoreException {
        Vector colecaoCerts = new Vector();
		try {
			// Requires the cache to return a Vector; otherwise the cast fails inside the try and
			// is wrapped.
			colecaoCerts = (Vector)(MicrosoftWindowsCertificateRootCache.getInstance().getColecaoCertificadosX509(selector));
		} catch (Exception e) {
			throw new CertStoreException(
				"Não pude criar uma instancia do X509Certificate do dado codificado no formato DER.\n" +
				"Note: SUN's JCE provider only accepts a maximum RSA key length of 2048 bits, and the public key of this certificate might be longer. You can solve this by installing another JCE provider that supports larger key sizes.\n" +
				"The underlying error message was: " + e.getMessage());
		}
		return colecaoCerts;
    }
}
