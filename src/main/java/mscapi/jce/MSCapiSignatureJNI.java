/*
 * Signs data through the native certificate handle found in the shared MY cache. Bytes from
 * engineUpdate build up in a lazily created buffer. engineInitSign stores the key's encoded bytes,
 * and engineSign turns them back into an alias string to look up the certificate handle. It then
 * passes the hash name and the buffered bytes to assina and clears the buffer. engineInitSign must
 * come before engineSign; otherwise the key bytes are null.
 */
package mscapi.jce;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.CertificateException;

import mscapi.jce.infraestrutura.MSRSAPrivateKey;
import mscapi.jce.infraestrutura.MicrosoftWindowsCertificateHandler;
import mscapi.jce.infraestrutura.MicrosoftWindowsCertificateMyCache;

/**
 * Signature API utilizando o mecanismo nativo CAPI.
 */

public class MSCapiSignatureJNI extends SignatureSpi {

    /**
     * Used by the no-argument constructor; the subclasses pass "MD5" or "SHA1".
     */
    private String algoritmoHash = "MD5";
    /**
     * Holds the encoded MSRSAPrivateKey, which engineSign uses as alias bytes.
     */
    private byte[] chavePrivadaRSA = null;

    /**
     * Stays null until the first write and is set back to null by resetDados.
     */
    private ByteArrayOutputStream dados;

    protected MSCapiSignatureJNI() {
        resetDados();
    }

    protected MSCapiSignatureJNI(String digest) {
        resetDados();
        algoritmoHash = digest;
    }

    /**
     * Não utilizado.
     *
     * @param param String.
     * @return null.
     */
    protected Object engineGetParameter(String param) {
        return null;
    }

    /**
     * Não utilizado.
     *
     * @return AlgorithmParameters.
     */

    protected AlgorithmParameters engineGetParameters() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Define a PrivateKey para a assinatura.
     *
     * @param privateKey PrivateKey.
     * @throws InvalidKeyException
     */

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (privateKey == null) {
            throw new InvalidKeyException("A chave privada não pode ser nula.");
        }

        // Cleared before the type check, so a rejected key does not leave an earlier key in use.
        chavePrivadaRSA = null;

        if (privateKey instanceof MSRSAPrivateKey) {
            chavePrivadaRSA = privateKey.getEncoded();
            // Discards any data buffered under a previous key.
            resetDados();
        } else {
            throw new InvalidKeyException("Chave invalida fornecida.");
        }
    }

    /**
     * Define a PrivateKey para a assinatura.
     *
     * @param privateKey PrivateKey.
     * @param random SecureRandom.
     * @throws InvalidKeyException
     */

    protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {

            // The random source is ignored; signing is done natively.
            engineInitSign(privateKey);

    }

    /**
     * Usada para validar assintauras, Não implementado.
     *
     * @param publicKey PublicKey.
     * @throws InvalidKeyException
     */

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    }

    protected void engineSetParameter(String param, Object value) {
    }

    protected byte[] engineSign() throws SignatureException {
        byte[] assinatura = null;
        // An empty buffer is rejected before the native call is made.
        if (getDados().size() == 0) {
            throw new SignatureException("Nao ha dados para assinar.");
        }

        try {
        	// The alias is rebuilt from the key bytes using the platform default charset.
        	MicrosoftWindowsCertificateHandler handle = MicrosoftWindowsCertificateMyCache.getInstance().getCertificado(new String(chavePrivadaRSA));
            assinatura = handle.assina(algoritmoHash, getDados().toByteArray());
            // A null or zero-length result from the native layer counts as failure.
            if ((assinatura == null) || (assinatura.length == 0)) {
                throw new SignatureException("Nao foi possivel assinar. Erro na CAPI.");
            }
           	// The buffer is cleared only after success; when an exception is thrown, the data
           	// stays buffered.
           	resetDados();
        } catch (CertificateException e) {
            throw new SignatureException("Nao foi possivel assinar os dados.");
        } catch (IOException e) {
            throw new SignatureException("Nao foi possivel assinar os dados.");
        }
        return assinatura;
    }

    protected void engineUpdate(byte dado) throws SignatureException {
        getDados().write(dado);
    }

    protected void engineUpdate(byte[] dados, int offset, int tamanho) throws SignatureException {
        // Example: with length 10, offset 8 and tamanho 3, 8+3=11 > 10, so the call is rejected. A
        // tamanho of 0 is also rejected.
        if ((dados == null) || (dados.length == 0)) {
            throw new SignatureException("Nenhum dados foi passado.");
        } else if ((offset < 0) || (tamanho <= 0)) {
            throw new SignatureException("Offset ou tamanho com valores inválidos.");
        } else if ((offset + tamanho) > dados.length) {
            throw new SignatureException("Offset + tamanho é maior que o tamanho dos dados passados.");
        }

        getDados().write(dados, offset, tamanho);
    }

    /**
     * Verificação não implementada; sempre devolve false.
     */
    protected boolean engineVerify(byte[] assinatura) throws SignatureException {
        boolean verificacaoOK = false;
        return verificacaoOK;
    }

    private ByteArrayOutputStream getDados() {
        // Created on demand, so the buffer is rebuilt after each reset.
        if (this.dados == null)
            this.dados = new ByteArrayOutputStream();
        return this.dados;
    }

    private void resetDados() {
        this.dados = null;
    }
}
