/*
 * Builds dotted version strings from separately stored parts and returns UNKNOWN when an essential
 * part is missing.
 */
package com.cyvivio.utilities;

/**
 * Printable form of a version, e.g. "7.5.2.1234" for version 7.5, hotfix 2, revision 1234, or
 * "7.5.1234" when the hotfix is null, empty or "null". Setup file names contain this form.
 */
public class Version {
    public static final String UNKNOWN = "UNKNOWN";

    private Version() {
    }

    /**
     * "UNKNOWN" when the version or the revision is null or empty.
     */
    public static String getPrintable(String version, String hotfix, String revision) {
        if (version == null || version.isEmpty() || revision == null || revision.isEmpty()) {
            return UNKNOWN;
        }
        // The text null also counts as no hotfix. So version 7.5, hotfix "null" and revision 1234
        // give 7.5.1234, not 7.5.null.1234.
        boolean noHotfix = hotfix == null || hotfix.isEmpty() || hotfix.equals("null");
        return noHotfix ? String.format("%s.%s", version, revision) : String.format("%s.%s.%s", version, hotfix, revision);
    }

    /**
     * The printable version followed by "-MF<mf>" when a manual fix is given, e.g. "7.5.1234-MF3".
     */
    public static String getPrintableWithMF(String version, String hotfix, String revision, String mf) {
        String printable = getPrintable(version, hotfix, revision);
        // An unknown version still gets the suffix, so the result can be UNKNOWN-MF3.
        return mf == null || mf.isEmpty() ? printable : String.format("%s-MF%s", printable, mf);
    }
}
