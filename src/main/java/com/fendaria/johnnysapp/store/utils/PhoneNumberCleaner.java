package com.fendaria.johnnysapp.store.utils;

/**
 * Normalises a phone number typed or picked in any script to plain ASCII digits.
 */
public class PhoneNumberCleaner {

    /**
     * Keeps the digits of every script as ASCII digits and drops everything else, such as spaces,
     * brackets, dashes and the plus sign.
     */
    public static String format(String number) {
        StringBuilder digits = new StringBuilder();
        if (number != null) {
            for (int i = 0; i < number.length(); i++) {
                int digit = Character.digit(number.charAt(i), 10);
                if (digit >= 0) {
                    digits.append(digit);
                }
            }
        }
        return digits.toString();
    }
}
