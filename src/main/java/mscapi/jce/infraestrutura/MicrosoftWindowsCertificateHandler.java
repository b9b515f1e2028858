/*
 * Wraps one encoded certificate together with the crypto API object that reads it. From those
 * bytes it derives the decoded X.509 form, the serial number, the issuer-based alias, the
 * certificate chain and signatures. No derived state is stored: every getter decodes the bytes
 * again or calls the API again.
 */
package mscapi.jce.infraestrutura;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

import mscapi.jce.capi.MicrosoftCryptoApi;

public class MicrosoftWindowsCertificateHandler {

    // ================================= Campos ===============================

    private byte[] certificadoBinario;

    private MicrosoftCryptoApi capi;

    // ================================= Construtor ===========================

    public MicrosoftWindowsCertificateHandler(MicrosoftCryptoApi capi,
            byte[] certificado) {
        // The array is stored as given; later changes to it by the caller change what this handler
        // reports.
        this.certificadoBinario = certificado;
        this.capi = capi;
    }

    // ================================= GETs & SETs ==========================

    public byte[] getCertificadoBinario() {
        return this.certificadoBinario;
    }

    public X509Certificate getCertificadoX509() throws IOException,
            CertificateException {
        return this.transformaBinarioX509(this.getCertificadoBinario());
    }

    /**
     * A new CertificateFactory and stream are created on every call; malformed bytes raise
     * CertificateException.
     */
    private X509Certificate transformaBinarioX509(byte[] certificado)
            throws CertificateException, IOException {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
                certificado);
        CertificateFactory certificatefactory = CertificateFactory
                .getInstance("X.509");
        X509Certificate certificadoX509 = (X509Certificate) certificatefactory
                .generateCertificate(bytearrayinputstream);
        bytearrayinputstream.close();
        return certificadoX509;
    }

    // ================================= Operações ============================

    public BigInteger getSerialBigInteger() {
        return this.getCapi().getSerialNumberBigInteger(
                this.getCertificadoBinario());
    }

    /**
     * The serial bytes from the API are reversed in place before hex formatting. For
     * {0x01,0x02,0x03} the loop runs once (3/2 = 1), swapping indices 0 and 2 to give
     * {0x03,0x02,0x01}; for odd lengths the middle byte stays put. The reversal changes the array
     * the API returned.
     */
    public String getSerialNumberHex() {

        byte[] serialNumber = this.getCapi().getSerialNumber(
                this.getCertificadoBinario());
        byte cp;
        for (int i = 0; i < serialNumber.length / 2; i++) {

            cp = serialNumber[i];
            serialNumber[i] = serialNumber[(serialNumber.length - i - 1)];
            serialNumber[(serialNumber.length - i - 1)] = cp;

        }
        return HexFormat.toHex(serialNumber);

    }

    private MicrosoftCryptoApi getCapi() {
        return this.capi;
    }

    public byte[][] getCadeiaCertificado() {
        return this.getCapi().getCertificateChain(this.getCertificadoBinario());
    }

    /**
     * Chain entries are decoded in the order the API returns and then reversed. A decode failure
     * is printed, skips the reversal and returns the entries decoded so far in API order; a null
     * chain gives an empty array.
     */
    public X509Certificate[] getCadeiaCertificadoX509() {

        ArrayList resposta = new ArrayList();

        try {
            byte[][] bytes = this.getCadeiaCertificado();
            if (bytes != null) {
                for (int i = 0; i < bytes.length; i++) {
                    resposta.add(this.transformaBinarioX509(bytes[i]));
                }
            }

            Collections.reverse(resposta);
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (X509Certificate[]) resposta.toArray(new X509Certificate[0]);

    }

    /**
     * Commas in the issuer DN become semicolons, so the single comma in the alias separates the
     * issuer from the serial hex. For example, issuer CN=A, O=B becomes CN=A; O=B followed by a
     * comma and the serial hex.
     */
    public String getAlias() {
        String resposta = this.getCapi().getIssuerDnString(
                this.getCertificadoBinario());
        resposta = resposta.replaceAll(",", ";");
        resposta = resposta + "," + this.getSerialNumberHex();
        return resposta;
    }

    /**
     * Passes tipo and the message to signMessage along with this handler's certificate bytes and
     * returns the API's result unchanged.
     */
    public byte[] assina(String tipo, byte[] mensagem) {
        return this.getCapi().signMessage(tipo, mensagem,
                this.getCertificadoBinario());
    }

}
