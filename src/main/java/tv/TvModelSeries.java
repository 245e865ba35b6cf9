/*
 * Maps a model name to a series with its year, then answers per year which remote path, Netflix id
 * and app-list behaviour apply. fromModelName reads the letters after a two-letter prefix and a
 * two-digit size, preferring a two-letter series over a single letter. Every is… and has… check
 * treats a null series as false, so an unreadable name takes none of the paths.
 */
package tv;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TV's model year, read from its model name: two letters, the screen size, then the series
 * letter(s), e.g. "UE40F6400" (2013), "UE40J5500" (2015), "UE55MU7000" (2017), "UE55AU7100" (2021);
 * QLED names ("QE55Q80T") count as the QLED generation. The year decides the remote-control path:
 * up to 2013 the legacy socket, 2014-15 PIN pairing, from 2016 the modern socket with the allow prompt.
 */
public enum TvModelSeries {
    C_SERIES("C", 2010), D_SERIES("D", 2011), E_SERIES("E", 2012), F_SERIES("F", 2013),
    H_SERIES("H", 2014), J_SERIES("J", 2015), K_SERIES("K", 2016), M_SERIES("M", 2017),
    Q_SERIES("Q", 2017), N_SERIES("N", 2018), R_SERIES("R", 2019), T_SERIES("T", 2020),
    AU_SERIES("AU", 2021), BU_SERIES("BU", 2022), CU_SERIES("CU", 2023), DU_SERIES("DU", 2024);

    /**
     * Anchored at the start: two letters, two digits, one required letter, then an optional second
     * letter. A name with a one- or three-digit size does not match.
     */
    private static final Pattern NAME = Pattern.compile("^[A-Z]{2}\\d{2}([A-Z])([A-Z]?)");

    private final String letters;
    private final int year;

    TvModelSeries(String letters, int year) {
        this.letters = letters;
        this.year = year;
    }

    /** The series of a model name, or null if the name does not tell it. */
    public static TvModelSeries fromModelName(String modelName) {
        // The name is trimmed and upper-cased first, so " ue40f6400" reads as "UE40F6400". Because
        // of the ^ anchor, find() checks only the start, and anything after the series letters is
        // ignored.
        Matcher matcher = modelName == null ? null : NAME.matcher(modelName.trim().toUpperCase());
        if (matcher == null || !matcher.find()) {
            return null;
        }
        TvModelSeries single = null;
        for (TvModelSeries series : values()) {
            // An exact two-letter match wins at once. "UE55AU7100" gives "A" + "U" = "AU" and so
            // AU_SERIES, and "UE55CU7000" gives CU_SERIES (2023), not C_SERIES.
            if (series.letters.equals(matcher.group(1) + matcher.group(2))) {
                return series;
            }
            // Otherwise the first letter alone is remembered as a fallback. "UE55MU7000" gives
            // "MU", which no series has, so M_SERIES is returned. "UE40F6400" has no second
            // letter, so "F" already matched the exact check above.
            if (series.letters.equals(matcher.group(1))) {
                single = series;
            }
        }
        // Returns null when neither the pair nor the first letter names a series, e.g.
        // "UE40B6000".
        return single;
    }

    public static boolean isLegacySeries(TvModelSeries series) {
        // Covers C to F, years 2010 to 2013.
        return series != null && series.year <= 2013;
    }

    public static boolean isPinCodeSeries(TvModelSeries series) {
        // Only H and J.
        return series != null && (series.year == 2014 || series.year == 2015);
    }

    public static boolean isModernSeries(TvModelSeries series) {
        // K onward, including M and Q.
        return series != null && series.year >= 2016;
    }

    /** From 2019 the TVs know Netflix under its newer app id. */
    public static boolean hasNewNetflixId(TvModelSeries series) {
        return series != null && series.year >= 2019;
    }

    /** From 2020 the TVs no longer list their installed apps over the socket. */
    public static boolean hasFixedAppList(String modelName) {
        TvModelSeries series = fromModelName(modelName);
        // Takes the raw name rather than a series. T, AU, BU, CU and DU qualify, and Q_SERIES is
        // excluded by name.
        return series != null && series != Q_SERIES && series.year >= 2020;
    }
}
