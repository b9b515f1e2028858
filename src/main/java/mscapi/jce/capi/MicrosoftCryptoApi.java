package mscapi.jce.capi;

import java.math.BigInteger;

/**
 * Wrapper JNI sobre a Microsoft CryptoAPI. Os métodos são implementados pela
 * biblioteca nativa MSJCE, carregada pelo Instalador.
 */

public class MicrosoftCryptoApi {

    /**
     * Certificados de um repositório do sistema ("My", "CA", "Root").
     *
     * @param store nome do repositório.
     * @return byte[][] certificados codificados em DER, null caso o repositório não abra.
     */
    public native byte[][] getCertificatesInSystemStore(String store);

    /**
     * Número de série como a CAPI o guarda (little-endian).
     *
     * @param certificado byte[] certificado em DER.
     * @return byte[] número de série.
     */
    public native byte[] getSerialNumber(byte[] certificado);

    /**
     * Número de série do certificado.
     *
     * @param certificado byte[] certificado em DER.
     * @return BigInteger número de série.
     */
    public native BigInteger getSerialNumberBigInteger(byte[] certificado);

    /**
     * Cadeia do certificado, da raiz até o próprio certificado.
     *
     * @param certificado byte[] certificado em DER.
     * @return byte[][] certificados da cadeia em DER.
     */
    public native byte[][] getCertificateChain(byte[] certificado);

    /**
     * Nome do emissor no formato X.500 da CAPI (CERT_X500_NAME_STR).
     *
     * @param certificado byte[] certificado em DER.
     * @return String nome do emissor.
     */
    public native String getIssuerDnString(byte[] certificado);

    /**
     * Assina a mensagem (PKCS#1 v1.5) com a chave privada que a CAPI guarda
     * para o certificado.
     *
     * @param hash "MD5" ou "SHA1".
     * @param mensagem byte[] dados a assinar.
     * @param certificado byte[] certificado em DER.
     * @return byte[] assinatura (big-endian), null em caso de falha.
     */
    public native byte[] signMessage(String hash, byte[] mensagem, byte[] certificado);
}
