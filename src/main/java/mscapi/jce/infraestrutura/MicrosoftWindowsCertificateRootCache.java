/*
 * Lazily creates one shared cache and sets its store name to Root on the first getInstance call;
 * later calls return that same object.
 */
package mscapi.jce.infraestrutura;

public class MicrosoftWindowsCertificateRootCache extends MicrosoftWindowsCertificateCache {

	private static MicrosoftWindowsCertificateCache instance;
    
    public static MicrosoftWindowsCertificateCache getInstance(){
        if(instance==null){
            instance = new MicrosoftWindowsCertificateRootCache();
            instance.setTipo(MicrosoftWindowsCertificateCache.ROOT);
        }
        return instance;
    }

}
