/*
 * Checks that the My, CA and Root cert stores each return the certificates read from the matching
 * directory under MSCAPI_STORES, and that an X509CertSelector narrows the My result. The MSJCE
 * native library is loaded once, before any test in the class runs.
 */
package mscapi.jce;

import static mscapi.jce.Repositorios.le;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class MSCapiCertStoreJNITest {

    @BeforeClass
    public static void carrega() {
        Repositorios.carregaBiblioteca();
    }

    @Test
    public void cadaCertStoreDaOsCertificadosDoSeuRepositorio() throws Exception {
        MSCapiCertStoreJNI my = new MSCapiCertStoreMYJNI(null);
        // The two My certificates are compared as sets, so the order the store returns them in
        // does not matter.
        assertEquals(new HashSet(Arrays.asList(le("My/usuario.cer"), le("My/semchave.cer"))),
                new HashSet(my.engineGetCertificates(null)));
        assertEquals(Collections.singletonList(le("CA/intermediaria.cer")), new MSCapiCertStoreCAJNI(null).engineGetCertificates(null));
        assertEquals(Collections.singletonList(le("Root/raiz.cer")), new MSCapiCertStoreRootJNI(null).engineGetCertificates(null));
        assertTrue(my.engineGetCRLs(null).isEmpty());
    }

    @Test
    public void seletorFiltraPeloTitular() throws Exception {
        X509Certificate usuario = le("My/usuario.cer");
        X509CertSelector seletor = new X509CertSelector();
        // The selector matches on subject alone, so the test passes only if semchave.cer has a
        // different subject from usuario.cer.
        seletor.setSubject(usuario.getSubjectX500Principal());
        assertEquals(Collections.singletonList(usuario), new MSCapiCertStoreMYJNI(null).engineGetCertificates(seletor));
    }
}
