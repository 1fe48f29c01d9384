package br.com.ralratro.mbframeworkestacionamento.util;

/**
 * Validates Brazilian documents by their check digits. Punctuation is ignored, so "529.982.247-25"
 * and "52998224725" are the same CPF.
 */
public final class ValidadorDocumento {

    private ValidadorDocumento() {
    }

    public static boolean isCpfValido(String cpf) {
        String digitos = cpf.replaceAll("\\D", "");
        if (digitos.length() != 11 || todosIguais(digitos)) {
            return false;
        }
        int primeiro = digitoVerificador(digitos, new int[]{10, 9, 8, 7, 6, 5, 4, 3, 2});
        int segundo = digitoVerificador(digitos, new int[]{11, 10, 9, 8, 7, 6, 5, 4, 3, 2});
        return primeiro == digitos.charAt(9) - '0' && segundo == digitos.charAt(10) - '0';
    }

    public static boolean isCnpjValido(String cnpj) {
        String digitos = cnpj.replaceAll("\\D", "");
        if (digitos.length() != 14 || todosIguais(digitos)) {
            return false;
        }
        int primeiro = digitoVerificador(digitos, new int[]{5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2});
        int segundo = digitoVerificador(digitos, new int[]{6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2});
        return primeiro == digitos.charAt(12) - '0' && segundo == digitos.charAt(13) - '0';
    }

    /**
     * Check digit over as many leading digits as there are weights: weighted sum modulo 11, where a
     * remainder below 2 gives 0 and any other gives 11 minus the remainder.
     */
    private static int digitoVerificador(String digitos, int[] pesos) {
        int soma = 0;
        for (int i = 0; i < pesos.length; i++) {
            soma += (digitos.charAt(i) - '0') * pesos[i];
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    /**
     * Numbers with one repeated digit, like "11111111111", pass the check digits but are not valid.
     */
    private static boolean todosIguais(String digitos) {
        for (int i = 1; i < digitos.length(); i++) {
            if (digitos.charAt(i) != digitos.charAt(0)) {
                return false;
            }
        }
        return true;
    }
}
