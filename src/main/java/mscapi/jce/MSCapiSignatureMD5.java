package mscapi.jce;

/**
 * Classe para assinatura via API utilizando o MD5.
 */

public class MSCapiSignatureMD5
    extends MSCapiSignatureJNI {
    public MSCapiSignatureMD5() {
        // Registered as Signature.MD5withRSA. "MD5" is the hash name given to the signer.
        super("MD5");
    }
}
