package mscapi.jce;

import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertStoreException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Exemplo de uso. No Windows o provider é usado pela JCA:
 * Security.addProvider(new MSCapiProvider()), KeyStore.getInstance("CAPI"),
 * Signature.getInstance("SHA1withRSA"), CertStore.getInstance("ROOT", null).
 * Fora do Windows o provider não inicia, então o exemplo faz a parte da JCA:
 * carrega a MSJCE e chama as classes que o MSCapiProvider registra.
 */

public class Exemplo {

    public static void main(String[] args) throws Exception {
        // The provider is not registered here, so MSJCE must be loaded before any of the classes
        // below reach their native methods.
        System.loadLibrary("MSJCE");
        // getBytes uses the platform default charset, so the signed bytes of a non-ASCII argument
        // depend on the machine.
        byte[] texto = (args.length > 0 ? args[0] : "Texto de exemplo").getBytes();

        MSCapiKeyStoreJNI keyStore = new MSCapiKeyStoreJNI();
        Enumeration aliases = keyStore.engineAliases();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            System.out.println("Alias: " + alias);
            MSCapiSignatureJNI assinatura = new MSCapiSignatureSHA1();
            try {
                // An alias whose certificate has no private key in the CAPI still gets a key here.
                // It fails only at engineSign, and the error is printed so the loop goes on.
                assinatura.engineInitSign((PrivateKey) keyStore.engineGetKey(alias, null));
                assinatura.engineUpdate(texto, 0, texto.length);
                System.out.println("  SHA1withRSA: " + Base64.getEncoder().encodeToString(assinatura.engineSign()));
            } catch (SignatureException e) {
                System.out.println("  Erro: " + e.getMessage());
            }
        }
        imprimeTitulares("CA", new MSCapiCertStoreCAJNI(null));
        imprimeTitulares("ROOT", new MSCapiCertStoreRootJNI(null));
    }

    private static void imprimeTitulares(String nome, MSCapiCertStoreJNI certStore) throws CertStoreException {
        // A null selector returns every certificate in the store.
        Iterator certificados = certStore.engineGetCertificates(null).iterator();
        while (certificados.hasNext()) {
            System.out.println("CertStore " + nome + ": " + ((X509Certificate) certificados.next()).getSubjectX500Principal());
        }
    }
}
