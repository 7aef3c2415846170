/*
 * Strips everything but digits and returns the name of the first row whose prefix pattern matches.
 * It returns "" when no row matches or the input is null.
 */
package net.midemex.util;

/**
 * Tells a card's brand from its number prefix; sent as dsTipoCartaoBandeira.
 */
public class CardType {

    /**
     * Row order matters where prefixes overlap: 401178 also starts with 4 and 3841 with 38, so
     * their rows come before the wider ones.
     */
    private static final String[][] BRANDS = {
            {"Elo", "^(401178|401179|431274|438935|451416|457393|45763[12]|504175|506699|5067|509|627780|636297|636368|650|6516|6550)"},
            {"Hipercard", "^(606282|3841)"},
            {"Amex", "^3[47]"},
            {"Diners", "^3(0[0-5]|[689])"},
            {"JCB", "^35"},
            {"Visa", "^4"},
            {"Mastercard", "^(5[1-5]|2[2-7])"},
            {"Discover", "^(6011|64[4-9]|65|622)"},
    };

    public static String detect(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        for (String[] brand : BRANDS) {
            if (digits.matches(brand[1] + ".*")) return brand[0];
        }
        return "";
    }
}
