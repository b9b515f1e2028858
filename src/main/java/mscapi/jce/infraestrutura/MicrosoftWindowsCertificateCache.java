/*
 * Reads certificates from the system store named by tipo through the crypto API, wraps each
 * encoded certificate in a handler and indexes the handlers by alias. Nothing is kept between
 * lookups: each query calls getMapaCertificados, which reads the store again and builds a fresh
 * map. tipo must be set, as the subclasses' getInstance does, before any query. Lookups by
 * certificate first compare encoded bytes, then match decoded X.509 objects.
 */
package mscapi.jce.infraestrutura;

import java.io.IOException;
import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import mscapi.jce.capi.MicrosoftCryptoApi;

public class MicrosoftWindowsCertificateCache {

    // ================================= Campos ===============================

    private MicrosoftCryptoApi capi;

    /**
     * Store name passed to getCertificatesInSystemStore; the subclasses set it to MY, ROOT or CA.
     */
    private String tipo;

    public static final String MY = "My";

    public static final String ROOT = "Root";

    public static final String CA = "CA";

    // ================================= GETs & SETs ==========================

    public MicrosoftWindowsCertificateHandler[] getCertificados() {
        // Returns a snapshot array whose order follows Hashtable iteration, not the order the
        // store returned.
        return ((MicrosoftWindowsCertificateHandler[]) this.getMapaCertificados()
                .values().toArray(new MicrosoftWindowsCertificateHandler[0]));
    }

    /**
     * Created on first use; the same instance is then handed to every handler built by this cache.
     */
    private MicrosoftCryptoApi getCapi() {
        if (this.capi == null) {
            this.capi = new MicrosoftCryptoApi();
        }
        return this.capi;
    }

    /**
     * Each handler's bytes are decoded to X509Certificate before filtering, so one undecodable
     * entry makes the whole call throw. A null selector accepts every certificate.
     */
    public synchronized Collection getColecaoCertificadosX509(
            CertSelector selector) throws CertificateException, IOException {

        Vector resposta = new Vector();

        Iterator iterator = this.getMapaCertificados().values().iterator();
        while (iterator.hasNext()) {
            MicrosoftWindowsCertificateHandler elemento = (MicrosoftWindowsCertificateHandler) iterator
                    .next();

            X509Certificate certificado = elemento.getCertificadoX509();

            if (selector != null && !selector.match(certificado)) {
                continue;
            }
            resposta.addElement(certificado);
        }
        return resposta;
    }

    private Map getMapaCertificados() {
        // Keyed by handler alias (issuer plus serial), so two certificates with equal aliases
        // collide and the later one replaces the earlier. A null result from the store gives an
        // empty map.
        Map mapaCertificados = new Hashtable();
        byte[][] arrayCertificados = this.getCapi()
                .getCertificatesInSystemStore(this.getTipo());
        MicrosoftWindowsCertificateHandler handleCertificado = null;
        if (arrayCertificados == null) {
            return mapaCertificados;
        }
        for (int j = 0; j < arrayCertificados.length; j++) {
            handleCertificado = new MicrosoftWindowsCertificateHandler(this
                    .getCapi(), arrayCertificados[j]);
            mapaCertificados.put(handleCertificado.getAlias(),
                    handleCertificado);
        }
        return mapaCertificados;
    }

    // ================================= Operações ============================

    public String getTipo() {
        return this.tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    /**
     * The key set is copied into a Vector, so the returned enumeration does not depend on the map.
     */
    public Enumeration getAliases() {
        return new Vector(this.getMapaCertificados().keySet()).elements();
    }

    public String getAliasCertificado(Certificate cert)
            throws CertificateException, IOException {
        String aliasResposta = null;
        // The byte comparison in contemCertificado returns null early when the certificate is
        // absent. Inside the loop, each get call rebuilds the map, so the store is read once per
        // alias examined.
        if (this.contemCertificado(cert)) {
            Iterator iterator = this.getMapaCertificados().keySet().iterator();
            String elemento = null;
            MicrosoftWindowsCertificateHandler certificado = null;
            while (iterator.hasNext()) {
                elemento = (String) iterator.next();
                certificado = (MicrosoftWindowsCertificateHandler) this
                        .getMapaCertificados().get(elemento);
                if (certificado.getCertificadoX509().equals(cert)) {
                    aliasResposta = elemento;
                    break;
                }
            }
        }
        return aliasResposta;
    }

    public boolean contemCertificado(Certificate cert)
            throws CertificateEncodingException {
        // A null cert throws NullPointerException here; a certificate that cannot be encoded
        // throws CertificateEncodingException.
        byte[] codificado = cert.getEncoded();
        // Compara os bytes do certificado com o binário de cada handler
        Iterator iterator = this.getMapaCertificados().values().iterator();
        while (iterator.hasNext()) {
            MicrosoftWindowsCertificateHandler elemento = (MicrosoftWindowsCertificateHandler) iterator
                    .next();
            if (Arrays.equals(elemento.getCertificadoBinario(), codificado)) {
                return true;
            }
        }
        return false;
    }

    public X509Certificate getCertificadoX509(String alias)
            throws CertificateException, IOException {
        X509Certificate resposta = null;
        // contemAlias and the following get each rebuild the map, so the store is read twice; an
        // unknown alias gives null.
        if (this.contemAlias(alias)) {
            MicrosoftWindowsCertificateHandler certificado = (MicrosoftWindowsCertificateHandler) this
                    .getMapaCertificados().get(alias);
            resposta = certificado.getCertificadoX509();
        }
        return resposta;
    }

    public MicrosoftWindowsCertificateHandler getCertificado(String alias)
            throws CertificateException, IOException {
        MicrosoftWindowsCertificateHandler resposta = null;
        // As in getCertificadoX509, an unknown alias returns null and the store is read twice.
        if (this.contemAlias(alias)) {
            resposta = (MicrosoftWindowsCertificateHandler) this
                    .getMapaCertificados().get(alias);
        }
        return resposta;
    }

    /**
     * Hashtable.containsKey throws NullPointerException for a null alias.
     */
    public boolean contemAlias(String alias) {
        return this.getMapaCertificados().containsKey(alias);
    }
}
