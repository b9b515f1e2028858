/*
 * Lazily creates one shared cache and sets its store name to CA on the first getInstance call;
 * later calls return that same object.
 */
package mscapi.jce.infraestrutura;

public class MicrosoftWindowsCertificateCACache extends MicrosoftWindowsCertificateCache {

	private static MicrosoftWindowsCertificateCache instance;
    
    public static MicrosoftWindowsCertificateCache getInstance(){
        if(instance==null){
            instance = new MicrosoftWindowsCertificateCACache();
            instance.setTipo(MicrosoftWindowsCertificateCache.CA);
        }
        return instance;
    }

}
