package mscapi.jce;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

import mscapi.jce.infraestrutura.MSRSAPrivateKey;
import mscapi.jce.infraestrutura.MicrosoftWindowsCertificateHandler;
import mscapi.jce.infraestrutura.MicrosoftWindowsCertificateMyCache;

/**
 * KeyStore utilizando o mecanismo nativo CAPI.
 */

public class MSCapiKeyStoreJNI extends KeyStoreSpi {

    /**
     * Quantidade de certificados
     *
     * @return quantidade de entradas.
     */

    public int engineSize() {
        // The size is read from the personal store cache on every call. engineLoad loads nothing,
        // so the store reflects the cache alone.
        return MicrosoftWindowsCertificateMyCache.getInstance().getCertificados().length;
    }

    /**
     * Realiza a carga do Keystore.
     *
     * @param stream InputStream.
     * @param password char[].
     */

    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
    }

    /**
     * Escreve o KeyStore no OutputStream.
     *
     * @param stream OutputStream.
     * @param password char[].
     */

    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
    }

    /**
     * Remove o certificado passado.
     *
     * @param alias String.
     */

    public void engineDeleteEntry(String alias) throws KeyStoreException {
    }

    /**
     * Informa se o certificado contém o alias.
     *
     * @param alias String.
     * @return true caso contenha, false caso contrário.
     */

    public boolean engineContainsAlias(String alias) {
        return MicrosoftWindowsCertificateMyCache.getInstance().contemAlias(alias);
    }

    /**
     * Identifica se o alias é um Certificado.
     *
     * @param alias String.
     * @return true caso o alias exista e não seja chave, false caso contrário.
     */

    public boolean engineIsCertificateEntry(String alias) {
        // True only for an alias the cache lists but for which no certificate can be built. Any
        // alias with a certificate counts as a key entry.
        return MicrosoftWindowsCertificateMyCache.getInstance().contemAlias(alias) && !engineIsKeyEntry(alias);
    }

    /**
     * Identifica se o alias é uma Chave.
     *
     * @param alias String.
     * @return true caso o alias seja chave, false caso contrário.
     */

    public boolean engineIsKeyEntry(String alias) {
        // An alias is a key entry whenever a certificate is found for it. No private key check is
        // made here.
        if (engineGetCertificate(alias) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Coleção de alias.
     *
     * @return Enumeration de alias.
     */

    public Enumeration engineAliases() {
        return MicrosoftWindowsCertificateMyCache.getInstance().getAliases();
    }

    /**
     * Devolve o alias do certificado.
     *
     * @param cert O certificado.
     * @return  String alias do certificado.
     */

    public String engineGetCertificateAlias(Certificate cert) {
        String aliasCertificado = null;

        try {
            // Lookup failures are printed and reported as null, the same result as having no
            // matching alias.
            aliasCertificado = MicrosoftWindowsCertificateMyCache.getInstance().getAliasCertificado(cert);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return aliasCertificado;
    }

    /**
     * Recupera a PrivateKey.
     *
     * @param alias String alias.
     * @param password char[] sem utilização.
     * @return  Key PrivateKey, null caso não exista.
     */

    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        MSRSAPrivateKey chaveRSA = null;

        // A null or empty alias throws. An unknown alias returns null instead.
        if ((alias != null) && (!alias.equals(""))) {
            if (engineIsKeyEntry(alias) == false) {
                chaveRSA = null;
            } else {
                // The key holds only the alias, and the password is ignored. engineSign later
                // turns the key's encoding back into a String and looks the certificate up by it.
                chaveRSA = new MSRSAPrivateKey(alias);
            }

        } else {
            throw new UnrecoverableKeyException("Invalid alias given: " + alias);
        }

        return chaveRSA;
    }

    /**
     * Recupera o certificado associado à chave com o alias informado.
     *
     * @param alias String alias.
     * @return  Certificate Certificado.
     */

    public Certificate engineGetCertificate(String alias) {
        Certificate certificadoJCE = null;

        try {
            // Certificate and I/O errors are printed and give null, so callers cannot tell a
            // failure from an unknown alias.
            certificadoJCE = MicrosoftWindowsCertificateMyCache.getInstance().getCertificadoX509(alias);
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

		return certificadoJCE;
    }

    /**
     * Recupera a cadeia de certificado do KeyStore correspondente ao alias.
     *
     * @param alias String alias.
     * @return  Certificate[] cadeia de certificados.
     */

    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate [] cadeiaJCE = null;

        // A null or empty alias, an unknown alias or a lookup error all give null.
        if ((alias != null) && (!alias.equals(""))) {
            try {
                MicrosoftWindowsCertificateHandler certificado = MicrosoftWindowsCertificateMyCache.getInstance().getCertificado(alias);
                if (certificado != null) {
                    cadeiaJCE = certificado.getCadeiaCertificadoX509();
                }
            } catch (CertificateException ce) {
            } catch (IOException io) {
            }
        }

        return cadeiaJCE;
    }

    /**
     * Atribui a um certificado para este alias.
     *
     * @param alias String alias.
     * @param cert Certificate a ser atribuido ao alias.
     */

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        // TODO: Implementar quando possível trabalhar com ações write.
    }

    /**
     * Atribui uma chave ao alias.
     *
     * @param alias String alias.
     * @param key byte[] chave encoded.
     * @param chain Certificate[] cadeia de certificados.
     */

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        // TODO: Implementar quando possível trabalhar com ações write.
    }

    /**
     * Devolve null.
     *
     * @param alias String alias.
     * @return null.
     */

    public Date engineGetCreationDate(String alias) {
        // Creation dates are not tracked, so every alias gets null.
        return null;
    }

    /**
     * Atribui uma KeyEntry ao alias.
     *
     * @param alias String alias.
     * @param key Key.
     * @param password char[].
     * @param chain Certificate[] cadeia de certificados.
     */

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
    }

}
