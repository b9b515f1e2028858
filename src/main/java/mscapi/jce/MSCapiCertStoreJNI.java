package mscapi.jce;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRLSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.util.Collection;
import java.util.Vector;

/**
 * Classe base da abordagem nativa.
 */

public abstract class MSCapiCertStoreJNI extends CertStoreSpi {
    /**
     * The parameters are passed to CertStoreSpi unchanged and are not checked here.
     */
    public MSCapiCertStoreJNI(CertStoreParameters params) throws InvalidAlgorithmParameterException {
        super(params);
    }

    /**
     * Pega uma coleção de CRLs. Sempre vazia.
     *
     * @param selector Filtro.
     * @return Collection CRL,
     * @throws CertStoreException
     */
    public Collection engineGetCRLs(CRLSelector selector) throws CertStoreException {
        // CRLs are not provided. Every call returns a new empty Vector, never null, whatever the
        // selector.
        Vector colecaoCRLs = new Vector();
        return colecaoCRLs;
    }

}
