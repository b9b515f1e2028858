/*
 * Lazily creates one shared cache and sets its store name to My on the first getInstance call;
 * later calls return that same object.
 */
package mscapi.jce.infraestrutura;

public class MicrosoftWindowsCertificateMyCache extends MicrosoftWindowsCertificateCache {

    private static MicrosoftWindowsCertificateCache instance;
    
    public static MicrosoftWindowsCertificateCache getInstance(){
        if(instance==null){
            instance = new MicrosoftWindowsCertificateMyCache();
            instance.setTipo(MicrosoftWindowsCertificateCache.MY);
        }
        return instance;
    }
    
}
