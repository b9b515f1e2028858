package mscapi.jce.infraestrutura;

/**
 * Formatação de bytes em hexadecimal.
 */

public class HexFormat {

    private static final char[] digitos = "0123456789ABCDEF".toCharArray();

    /**
     * Converte os bytes em hexadecimal: dois dígitos maiúsculos por byte, sem separadores.
     *
     * @param dados byte[].
     * @return String hexadecimal.
     */
    public static String toHex(byte[] dados) {
        StringBuffer resposta = new StringBuffer();
        for (int i = 0; i < dados.length; i++) {
            // The mask after the shift drops sign-extension bits, so byte 0xAB gives "A" then "B".
            // An empty array gives "".
            resposta.append(digitos[(dados[i] >> 4) & 0x0F]);
            resposta.append(digitos[dados[i] & 0x0F]);
        }
        return resposta.toString();
    }
}
