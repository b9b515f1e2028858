package mscapi.jce;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.ProviderException;

import org.junit.Test;

public class MSCapiProviderTest {

    /** Fora do Windows o Instalador recusa o sistema e o provider não inicia. */
    @Test
    public void recusaSistemaQueNaoEWindows() {
        try {
            // The failure comes from static initialization, so it arrives as
            // ExceptionInInitializerError, and its cause must be ProviderException.
            new MSCapiProvider();
            fail();
        } catch (ExceptionInInitializerError e) {
            assertTrue(e.getCause() instanceof ProviderException);
        }
    }
}
