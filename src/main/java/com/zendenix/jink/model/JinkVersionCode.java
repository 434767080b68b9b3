/*
 * Splits a dotted version string into major, minor and patch integers. The constructor parses
 * leniently and falls back to zero. The static getters parse one part of a raw string directly and
 * let any exception escape. isVersionSupportPendingExpire only checks that the major part is at
 * least 2.
 */
package com.zendenix.jink.model;

public class JinkVersionCode {
    private int mMajorVersionCode;
    private int mMinorVersionCode;
    private int mPatchVersionCode;

    /**
     * Needs at least two parts, so "2.5" gives 2.5.0 but "3" leaves all three at 0. On a
     * non-numeric part, parts parsed before it keep their values, so "2.x.1" gives 2.0.0.
     */
    public JinkVersionCode(String versionStr) {
        mMajorVersionCode = 0;
        mMinorVersionCode = 0;
        mPatchVersionCode = 0;

        String[] versionSplit = versionStr.split("\\.");
        try {
            if (versionSplit.length > 1) {
                mMajorVersionCode = Integer.parseInt(versionSplit[0]);
                mMinorVersionCode = Integer.parseInt(versionSplit[1]);
                if (versionSplit.length > 2) {
                    mPatchVersionCode = Integer.parseInt(versionSplit[2]);
                }
            }
        } catch (NumberFormatException nfe) {
            //NOP
        }
    }

    public int getMajorVersion() {
        return mMajorVersionCode;
    }

    public static int getMajorVersion(String versionStr) {
        String[] versionSplit = versionStr.split("\\.");

        return Integer.parseInt(versionSplit[0]);
    }

    public int getMinorVersion() {
        return mMinorVersionCode;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when the string has no second part, and
     * NumberFormatException when that part is not numeric.
     */
    public static int getMinorVersion(String versionStr) {
        String[] versionSplit = versionStr.split("\\.");

        return Integer.parseInt(versionSplit[1]);
    }

    public int getPatchVersion() {
        return mPatchVersionCode;
    }

    public static int getPatchVersion(String versionStr) {
        String[] versionSplit = versionStr.split("\\.");

        return Integer.parseInt(versionSplit[2]);
    }

    /**
     * Null or a single-part string gives false, "2.0" gives true and "1.9.9" gives false. A
     * non-numeric major part throws NumberFormatException.
     */
    public static boolean isVersionSupportPendingExpire(String versionStr) {
        boolean result = false;
        if (versionStr != null) {
            String[] versionSplit = versionStr.split("\\.");
            if (versionSplit.length > 1) {
                int majorVersion = Integer.parseInt(versionSplit[0]);
                if (majorVersion >= 2) {
                    result = true;
                }
            }
        }

        return result;
    }

}
