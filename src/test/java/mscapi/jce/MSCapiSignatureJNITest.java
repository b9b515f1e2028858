/*
 * Signs a fixed text through the SHA1 and MD5 engines, each with an MSRSAPrivateKey built from an
 * alias. It checks the result with the platform's standard Signature verifier and the public key
 * of usuario.cer. It also pins the SignatureException messages for signing with no data and for a
 * certificate without a key. Finally it checks that init rejects a null key or a plain RSA key,
 * and that update rejects out-of-range data.
 */
package mscapi.jce;

import static mscapi.jce.Repositorios.SEM_CHAVE;
import static mscapi.jce.Repositorios.USUARIO;
import static mscapi.jce.Repositorios.le;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;

import mscapi.jce.infraestrutura.MSRSAPrivateKey;

import org.junit.BeforeClass;
import org.junit.Test;

public class MSCapiSignatureJNITest {

    private static final byte[] TEXTO = "Texto a assinar".getBytes();

    @BeforeClass
    public static void carrega() {
        Repositorios.carregaBiblioteca();
    }

    /**
     * Runs init, update and sign in the order the engine needs; sign fails with the no-data
     * message if update was never called.
     */
    private static byte[] assina(MSCapiSignatureJNI assinatura, String alias) throws Exception {
        assinatura.engineInitSign(new MSRSAPrivateKey(alias));
        assinatura.engineUpdate(TEXTO, 0, TEXTO.length);
        return assinatura.engineSign();
    }

    private static void verifica(String algoritmo, byte[] assinatura) throws Exception {
        Signature verificador = Signature.getInstance(algoritmo);
        // A pass shows the signature was made with the private key matching usuario.cer, using the
        // named digest.
        verificador.initVerify(le("My/usuario.cer"));
        verificador.update(TEXTO);
        assertTrue(verificador.verify(assinatura));
    }

    private static void falha(MSCapiSignatureJNI assinatura, String mensagem) {
        try {
            assinatura.engineSign();
            fail();
        } catch (SignatureException e) {
            assertEquals(mensagem, e.getMessage());
        }
    }

    @Test
    public void assinaComSHA1withRSA() throws Exception {
        MSCapiSignatureJNI assinatura = new MSCapiSignatureSHA1();
        verifica("SHA1withRSA", assina(assinatura, USUARIO));
        // A second engineSign must fail with the no-data message, which shows that a successful
        // sign consumes the buffered data.
        falha(assinatura, "Nao ha dados para assinar.");
    }

    @Test
    public void assinaComMD5withRSA() throws Exception {
        verifica("MD5withRSA", assina(new MSCapiSignatureMD5(), USUARIO));
    }

    @Test
    public void certificadoSemChaveNaoAssina() throws Exception {
        MSCapiSignatureJNI assinatura = new MSCapiSignatureSHA1();
        assinatura.engineInitSign(new MSRSAPrivateKey(SEM_CHAVE));
        assinatura.engineUpdate(TEXTO, 0, TEXTO.length);
        // Init with SEM_CHAVE succeeds, so the missing key surfaces only at sign time, as the CAPI
        // error message.
        falha(assinatura, "Nao foi possivel assinar. Erro na CAPI.");
    }

    @Test
    public void recusaChaveNulaOuQueNaoEDaCapi() throws Exception {
        // The second key is a real RSA private key from usuario.key in PKCS#8 form, so its
        // rejection depends on its type and not on its value.
        PrivateKey[] chaves = {null, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Files.readAllBytes(new File(System.getenv("MSCAPI_STORES"), "My/usuario.key").toPath())))};
        for (int i = 0; i < chaves.length; i++) {
            try {
                new MSCapiSignatureSHA1().engineInitSign(chaves[i]);
                fail();
            } catch (InvalidKeyException e) {
            }
        }
    }

    @Test
    public void recusaDadosInvalidos() {
        MSCapiSignatureJNI assinatura = new MSCapiSignatureSHA1();
        falha(assinatura, "Nao ha dados para assinar.");
        // tamanho dos dados, offset e tamanho pedido: vazio, offset negativo, além do fim
        int[][] casos = {{0, 0, 1}, {4, -1, 2}, {4, 3, 2}};
        for (int i = 0; i < casos.length; i++) {
            try {
                assinatura.engineUpdate(new byte[casos[i][0]], casos[i][1], casos[i][2]);
                fail();
            } catch (SignatureException e) {
            }
        }
    }
}
