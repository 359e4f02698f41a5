/*
 * Validates IPv4 addresses and port numbers as text from the task settings, without any lookup or
 * connection.
 */
package com.galnevel.compress;

/**
 * Checks of the addresses in the task settings.
 */
public final class AddressValidator {

    private AddressValidator() {
    }

    /**
     * A dotted IPv4 address.
     */
    public static boolean isValidIp(String ip) {
        if (CommonUtils.isBlank(ip)) {
            return false;
        }
        // The limit -1 keeps empty trailing parts, so "1.2.3." gives four parts with an empty one
        // and fails, and "1.2.3.4." gives five.
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            // The length limit of 3 keeps parseInt in range; leading zeros pass, so "010" counts
            // as 10.
            if (part.isEmpty() || part.length() > 3 || !isDigits(part) || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * Digits only, from 1 to 65535, so Integer.parseInt succeeds afterwards.
     */
    public static boolean isValidPort(String port) {
        // The length limit of 5 keeps the value within int before parsing; "00080" passes as 80,
        // and "0" fails the range.
        if (null == port || port.isEmpty() || port.length() > 5 || !isDigits(port)) {
            return false;
        }
        int value = Integer.parseInt(port);
        return value >= 1 && value <= 65535;
    }

    private static boolean isDigits(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
