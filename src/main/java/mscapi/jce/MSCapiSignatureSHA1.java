package mscapi.jce;

/**
 * Classe para assinatura via API utilizando o SHA1.
 */

public class MSCapiSignatureSHA1
    extends MSCapiSignatureJNI {
    public MSCapiSignatureSHA1() {
        // Registered as Signature.SHA1withRSA. "SHA1" is the hash name given to the signer.
        super("SHA1");
    }
}
