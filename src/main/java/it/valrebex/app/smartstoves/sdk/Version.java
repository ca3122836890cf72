package it.valrebex.app.smartstoves.sdk;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * A firmware version major.minor.patch, as the stove (SYSTEM) and the firmware files (develop.VERSION)
 * report it.
 */
public final class Version implements Serializable {
    private final int major;
    private final int minor;
    private final int patch;

    public Version() {
        this(0, 0, 0);
    }

    private Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Reads "M.m.p" with surrounding white space (a file's trailing newline). Each part counts its
     * leading digits, so "1.2.3-rc1" is 1.2.3; a missing or non-numeric part is 0.
     */
    @NonNull
    public static Version parse(@NonNull String text) {
        String[] parts = text.trim().split("\\.");
        int[] numbers = new int[3];
        for (int i = 0; i < numbers.length && i < parts.length; i++) {
            String digits = parts[i].replaceAll("\\D.*", "");
            numbers[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return new Version(numbers[0], numbers[1], numbers[2]);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
