package at.drei.cloud.util;

/**
 * Checks for names of rooms, folders and files.
 */
public class ValidationUtils {

    /**
     * Device names that file systems keep for themselves, with or without an extension.
     */
    private static final String[] RESERVED_NAMES = new String[] {
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
    };

    /**
     * The symbols that the name error message lists.
     */
    private static final String FORBIDDEN_SYMBOLS = "\\<>:\"|?*/";

    /**
     * True for a reserved name in any letter case, e.g. "con" or "LPT1.txt".
     */
    public static boolean checkIsNameReserved(String name) {
        int dotIndex = name.indexOf('.');
        String baseName = (dotIndex >= 0) ? name.substring(0, dotIndex) : name;

        for (String reservedName : RESERVED_NAMES) {
            if (reservedName.equalsIgnoreCase(baseName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkHasNameForbiddenSymbol(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (FORBIDDEN_SYMBOLS.indexOf(name.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }
}
