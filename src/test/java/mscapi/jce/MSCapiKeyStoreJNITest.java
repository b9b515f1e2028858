/*
 * Exercises the key store over the My repository: the aliases it lists, certificate and key lookup
 * in both directions, the chain up to the root, and how unknown, empty or null aliases are
 * handled. MSJCE is loaded once for the class, and JUnit builds a new instance for each test, so
 * each test gets its own key store.
 */
package mscapi.jce;

import static mscapi.jce.Repositorios.SEM_CHAVE;
import static mscapi.jce.Repositorios.USUARIO;
import static mscapi.jce.Repositorios.le;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import mscapi.jce.infraestrutura.MSRSAPrivateKey;
import mscapi.jce.infraestrutura.MicrosoftWindowsCertificateMyCache;

import org.junit.BeforeClass;
import org.junit.Test;

public class MSCapiKeyStoreJNITest {

    private final MSCapiKeyStoreJNI keyStore = new MSCapiKeyStoreJNI();

    @BeforeClass
    public static void carrega() {
        Repositorios.carregaBiblioteca();
    }

    @Test
    public void expoeOsCertificadosDoRepositorioMy() throws Exception {
        X509Certificate usuario = le("My/usuario.cer");

        // The aliases are the fixed USUARIO and SEM_CHAVE strings. A set comparison ignores
        // enumeration order, and engineSize must agree with that count of two.
        assertEquals(new HashSet(Arrays.asList(USUARIO, SEM_CHAVE)), new HashSet(Collections.list(keyStore.engineAliases())));
        assertEquals(2, keyStore.engineSize());
        assertEquals(usuario, keyStore.engineGetCertificate(USUARIO));
        assertEquals(USUARIO, keyStore.engineGetCertificateAlias(usuario));
        // The USUARIO entry must be a key entry backed by MSRSAPrivateKey, not a certificate-only
        // entry.
        assertTrue(keyStore.engineGetKey(USUARIO, null) instanceof MSRSAPrivateKey);
        assertTrue(keyStore.engineIsKeyEntry(USUARIO));
        assertFalse(keyStore.engineIsCertificateEntry(USUARIO));
        // Cross-checks the serial number held by the My cache singleton against the one parsed
        // from the DER file.
        assertEquals(usuario.getSerialNumber(),
                MicrosoftWindowsCertificateMyCache.getInstance().getCertificado(USUARIO).getSerialBigInteger());
    }

    @Test
    public void cadeiaVaiDoUsuarioAteARaiz() throws Exception {
        // The expected order is leaf, intermediate, root, each read from its own repository
        // directory.
        assertArrayEquals(new Certificate[] {le("My/usuario.cer"), le("CA/intermediaria.cer"), le("Root/raiz.cer")},
                keyStore.engineGetCertificateChain(USUARIO));
    }

    @Test
    public void aliasDesconhecidoNaoTemCertificadoNemChave() throws Exception {
        assertNull(keyStore.engineGetCertificate("desconhecido"));
        assertNull(keyStore.engineGetKey("desconhecido", null));
        assertNull(keyStore.engineGetCertificateChain("desconhecido"));
    }

    @Test
    public void aliasVazioOuNuloNaoDaChave() throws Exception {
        String[] aliases = {"", null};
        for (int i = 0; i < aliases.length; i++) {
            try {
                // An unknown alias yields null, but an empty or null alias must throw
                // UnrecoverableKeyException, which the empty catch accepts.
                keyStore.engineGetKey(aliases[i], null);
                fail();
            } catch (UnrecoverableKeyException e) {
            }
        }
    }
}
