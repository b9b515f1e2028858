/*
 * Represents an RSA private key by holding only an alias, as bytes: getEncoded returns those bytes
 * under the format MS_HANDLE, while modulus and private exponent are reported as zero.
 */
package mscapi.jce.infraestrutura;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public class MSRSAPrivateKey implements RSAPrivateKey {

    private byte[] alias;
    
    public MSRSAPrivateKey(String alias) {
        this.alias = alias.getBytes();
    }

    public String getAlgorithm() {
        return "RSA";
    }

    public byte[] getEncoded() {
        return this.alias;
    }

    public String getFormat() {
        return "MS_HANDLE";
    }

    public BigInteger getPrivateExponent() {
        return BigInteger.ZERO;
    }

    public BigInteger getModulus() {
        return BigInteger.ZERO;
    }

}
