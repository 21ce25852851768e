/*
 * Finds date and time expressions in a Spannable and turns each one into a clickable span that
 * offers to add a calendar event. addLinks runs a fixed set of regular expressions through
 * gatherLinks: numeric and English ones always, plus either resource-based or Korean ones
 * depending on the device language. gatherLinks tags every match with a scheme prefix naming its
 * pattern, and pruneOverlaps keeps one link per overlapping region. applyLink rewrites each
 * surviving match, by its scheme, into a year/month/day plus time string and attaches an
 * InternalURLSpan; a click opens the showPopup dialog, whose confirm button resolves the string
 * with toDate and starts a calendar edit intent. All of this shares static state: addLinks sets
 * mContext and mModifiedTime, the localized patterns exist only after setWesternDateTimeFormat has
 * run, and mInternalURLSpan holds the span applied most recently.
 */
package com.samsung.android.app.memo.uiwidget;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemoLinkify {

    /**
     * Bit tested in addLinks' mask. A mask of 0 returns before any work; a nonzero mask without
     * this bit still rebuilds the localized patterns but gathers nothing, so addLinks returns
     * false.
     */
    public static final int DATE_TIME = 0x00000010;

    /**
     * Glue between a date and a time: one space or comma, then an optional space, so "X Y", "X,Y",
     * "X, Y" and "X  Y" all join, while a comma followed by two spaces does not.
     */
    private static final String SEPERATOR_FORMAT = "[ \\,][ ]?";

    /**
     * Month then day, in English. Months are grouped by length so the day range fits: 31-day
     * months take up to 31, 30-day months up to 30, February up to 28, and a day may carry an
     * ordinal suffix such as "1st" or "22nd". Short names may end in "." or ",". February 29
     * passes only when a space and a leap year follow: a year ending in 00 whose first two digits
     * are a nonzero multiple of 4, or a year whose last two digits are a nonzero multiple of 4. So
     * "Feb 29 2000" matches and "Feb 29 1900" does not.
     */
    private static final String ENGLISH_MONTH_DAY_FORMAT = "(((J(anuary|uly)|Ma(rch|y)|August|(Octo|Decem)ber)|((J(an|ul)|Ma(r|y)|Aug|Oct|Dec)[\\.\\,]?)) (0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|3(0(th)?|1(st)?))" +
            "|" +
            "((April|June|(Sept|Nov)ember)|((Apr|Jun|Sep|Nov)[\\.\\,]?)) (0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|30(th)?)" +
            "|" +
            "(February|Feb[\\.\\,]?) (0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|2([1](st)?|[2](nd)?|[3](rd)?|[4-80](th)?))|(February|Feb[\\.\\,]?) 29(th)?(?= ((0[48]|[2468][048]|[13579][26])00|[0-9]{2}(0[48]|[2468][048]|[13579][26]))))";
    /**
     * Same month groups, day ranges and leap-year lookahead as the month-day form, with the day
     * written first, as in "5th March".
     */
    private static final String ENGLISH_DAY_MONTH_FORMAT = "((0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|3(0(th)?|1(st)?)) ((J(anuary|uly)|Ma(rch|y)|August|(Octo|Decem)ber)|((J(an|ul)|Ma(r|y)|Aug|Oct|Dec)[\\.\\,]?))" +
            "|" +
            "(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|30(th)?) ((April|June|(Sept|Nov)ember)|((Apr|Jun|Sep|Nov)[\\.\\,]?))" +
            "|" +
            "(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|2([1](st)?|[2](nd)?|[3](rd)?|[4-80](th)?)) (February|Feb[\\.\\,]?)|29(th)? (February|Feb[\\.\\,]?)(?= ((0[48]|[2468][048]|[13579][26])00|[0-9]{2}(0[48]|[2468][048]|[13579][26]))))";
    /**
     * A period word (first letter in either case) followed by a clock time limited to that period:
     * morning 6 to 11, afternoon 12 or 1 to 5, evening 6 to 10, night 8 to 12, always with a colon
     * and minutes, as in "evening 7:30".
     */
    private static final String ENGLISH_TIME_KEYWORD_FORMAT = "((([mM]orning) ([0][6-9]|[1][0-1]|[6-9])(\\:)([0-5][0-9]|[1-9]))|(([aA]fternoon) ([0][1-5]|[1][2]|[1-5])(\\:)([0-5][0-9]|[1-9]))|(([eE]vening) ([0][6-9]|[1][0]|[6-9])(\\:)([0-5][0-9]|[1-9]))|(([nN]ight) ([0][8-9]|[1][0-2]|[8-9])(\\:)([0-5][0-9]|[1-9])))";
    /**
     * Weekday words with a first letter of either case; ENGLISH_TIME_KEYWORD_PATTERN requires one
     * of them before its time.
     */
    private static final String ENGLISH_DAY_KEYWORD_FORMAT = "(([sS](unday|aterday))|([mM]onday)|([tT](uesday|hursday))|([wW]ednesday)|([fF]riday))";
    /**
     * Relative day words, first letter in either case; ENGLISH_DATE_KEYWORD_PATTERN may follow
     * them with a time.
     */
    private static final String ENGLISH_DATE_KEYWORD_FORMAT = "([tT](onight|oday|omorrow))";
    /**
     * Month 1 to 12 and day 1 to 31, each with or without a leading zero; the composite patterns
     * below repeat these groups inline.
     */
    private static final String STANDARD_MONTH_FORMAT = "([1][0-2]|[1-9]|[0][1-9])";
    private static final String STANDARD_DAY_FORMAT = "([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])";
    /**
     * Regex fragments used to assemble the resource-based formats in setWesternDateTimeFormat.
     */
    private static final String STRING_PARANTHESIS_OPEN = "(";
    private static final String STRING_PARANTHESIS_CLOSE = ")";
    private static final String STRING_OR = "|";
    private static final String STRING_FORWARD_SLASH = "/";
    /**
     * Clock time in three forms, tried in order: 13 to 23 with colon and minutes; an hour 0 to 19
     * directly followed by am or pm, with an optional space; or an hour with colon and minutes and
     * an optional am/pm. Minutes may be a single digit, so "3:7" also matches.
     */
    private static final String STANDARD_TIME_FORMAT = "(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))";
    /**
     * Four-digit year from 1800 to 2199.
     */
    private static final String STANDARD_YEAR_FORMAT = "(18|19|20|21)\\d{2}";

    /**
     * Hour 0 to 24 with the 시 suffix, then optionally a space and minutes with the 분 suffix, as in
     * "3시" or "3시 7분".
     */
    private static final String KOREAN_TIME_FORMAT = "((([0-1][0-9]|[1-9]|([2][0-4]))시)[ ]?(([0-5][0-9]|[1-9])분)?)";
    /**
     * Either of two escaped keywords, then the separator, then a required time in the 시/분 form or
     * any standard form.
     */
    private static final String KOREAN_DATE_KEYWORD_FORMAT = "((\u00bf\u00c0\u00b4\u00c3|\u00b3\u00bb\u00c0\u00cf)[ \\,][ ]?(((([0-1][0-9]|[1-9]|([2][0-4]))시)[ ]?(([0-5][0-9]|[1-9])분)?)|(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))))";
    private static final String KOREAN_DAY_KEYWORD_FORMAT = "(([\u00c0\u00cf\u00bf\u00f9\u00c8\u00ad\u00bc\u00f6\u00b8\u00f1\u00b1\u00dd\u00c5\u00e4]\u00bf\u00e4\u00c0\u00cf))";
    /**
     * Six alternatives. Each is an escaped word, a space, and an hour in a range fixed for that
     * word: 1 to 5, 6 to 11, 6 to 11, 12 or 1 to 5, 6 to 10, and 8 to 12. The time is written
     * either with escaped suffixes after the hour and optional minutes, or as hour:minutes;
     * koreanDateTime5Scheme strips those suffixes later.
     */
    private static final String KOREAN_TIME_KEYWORD_FORMAT = "(((\u00bb\u00f5\u00ba\u00ae) (([0][1-5]|[1-5])\u00bd\u00c3([ ]([0-5][0-9]|[1-9])\u00ba\u00d0)?|([0][1-5]|[1-5])(\\:)([0-5][0-9]|[1-9])))|((\u00be\u00c6\u00c4\u00a7) (([0][6-9]|[1][0-1]|[6-9])\u00bd\u00c3([ ]([0-5][0-9]|[1-9])\u00ba\u00d0)?|([0][6-9]|[1][0-1]|[6-9])(\\:)([0-5][0-9]|[1-9])))|((\u00bf\u00c0\u00c0\u00fc) (([0][6-9]|[1][0-1]|[6-9])\u00bd\u00c3([ ]([0-5][0-9]|[1-9])\u00ba\u00d0)?|([0][6-9]|[1][0-1]|[6-9])(\\:)([0-5][0-9]|[1-9])))|((\u00bf\u00c0\u00c8\u00c4) (([0][1-5]|[1][2]|[1-5])\u00bd\u00c3([ ]([0-5][0-9]|[1-9])\u00ba\u00d0)?|([0][1-5]|[1][2]|[1-5])(\\:)([0-5][0-9]|[1-9])))|((\u00c0\u00fa\u00b3\u00e1) (([0][6-9]|[1][0]|[6-9])\u00bd\u00c3([ ]([0-5][0-9]|[1-9])\u00ba\u00d0)?|([0][6-9]|[1][0]|[6-9])(\\:)([0-5][0-9]|[1-9])))|((\u00b9\u00e3) (([0][8-9]|[1][0-2]|[8-9])\u00bd\u00c3([ ]([0-5][0-9]|[1-9])\u00ba\u00d0)?|([0][8-9]|[1][0-2]|[8-9])(\\:)([0-5][0-9]|[1-9]))))";

    /**
     * Each prefix tags a match with the pattern that found it. gatherLinks prepends it, and
     * applyLink picks its conversion by startsWith, so every prefix must stay distinct. They serve
     * only as tags inside this class and are never opened as URIs.
     */
    private static final String STANDARD_DATE_TIME_1_SCHEME = "standard_date_time_1://";
    private static final String STANDARD_DATE_TIME_2_SCHEME = "standard_data_time_2://";
    private static final String STANDARD_DATE_TIME_3_SCHEME = "standard_date_time_3://";
    private static final String STANDARD_DATE_TIME_4_SCHEME = "standard_date_time_4://";
    private static final String ENGLISH_DATE_TIME_1_SCHEME = "english_date_time_1://";
    private static final String ENGLISH_DATE_TIME_2_SCHEME = "english_date_time_2://";
    private static final String ENGLISH_DATE_TIME_3_SCHEME = "english_date_time_3://";
    private static final String ENGLISH_DATE_TIME_4_SCHEME = "english_date_time_4://";
    private static final String ENGLISH_DATE_TIME_5_SCHEME = "english_date_time_5://";
    private static final String WESTERN_DATE_TIME_1_SCHEME = "western_date_time_1://";
    private static final String WESTERN_DATE_TIME_2_SCHEME = "western_date_time_2://";
    private static final String WESTERN_DATE_TIME_3_SCHEME = "western_date_time_3://";
    private static final String WESTERN_DATE_TIME_4_SCHEME = "western_date_time_4://";
    private static final String WESTERN_DATE_TIME_5_SCHEME = "western_date_time_5://";
    private static final String KOREAN_DATE_TIME_1_SCHEME = "korean_date_time_1://";
    private static final String KOREAN_DATE_TIME_2_SCHEME = "korean_date_time_2://";
    private static final String KOREAN_DATE_TIME_3_SCHEME = "korean_date_time_3://";
    private static final String KOREAN_DATE_TIME_4_SCHEME = "korean_date_time_4://";
    private static final String KOREAN_DATE_TIME_5_SCHEME = "korean_date_time_5://";
    private static final String KOREAN_DATE_TIME_6_SCHEME = "korean_date_time_6://";

    /**
     * A date alone in three slash orders: year/month/day, month/day/year and day/month/year. For
     * "3/5/1999" the second alternative matches, and toDate later decides whether 3 is the month
     * or the day.
     */
    public static final Pattern STANDARD_ONLY_DATE_PATTERN = Pattern.compile("(((18|19|20|21)\\d{2}/([1][0-2]|[1-9]|[0][1-9])/([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9]))|(([1][0-2]|[1-9]|[0][1-9])/([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])/(18|19|20|21)\\d{2})|(([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])/([1][0-2]|[1-9]|[0][1-9])/(18|19|20|21)\\d{2}))");
    /**
     * The STANDARD_TIME_FORMAT grammar compiled on its own, for times without a date; applyLink
     * gives these the reference date.
     */
    public static final Pattern STANDARD_ONLY_TIME_PATTERN = Pattern.compile("(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))");

    /**
     * A date in any of the three slash orders, the separator, then a time, e.g. "1999/3/5 3:07 pm"
     * or "5/3/1999,14:30".
     */
    public static final Pattern STANDARD_DATE_TIME_PATTERN = Pattern.compile(
            "(((18|19|20|21)\\d{2}/([1][0-2]|[1-9]|[0][1-9])/([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])" + SEPERATOR_FORMAT + "(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))" +
                    "|" +
                    "(([1][0-2]|[1-9]|[0][1-9])/([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])/(18|19|20|21)\\d{2}" + SEPERATOR_FORMAT + "(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))" +
                    "|" +
                    "(([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])/([1][0-2]|[1-9]|[0][1-9])/(18|19|20|21)\\d{2}" + SEPERATOR_FORMAT + "(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))" +
                    ")");


    /**
     * Mirror of STANDARD_DATE_TIME_PATTERN with the time first, e.g. "3:07 pm, 1999/3/5";
     * applyLink swaps the two parts back.
     */
    public static final Pattern STANDARD_TIME_DATE_PATTERN = Pattern.compile(
            "(((((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))" + SEPERATOR_FORMAT + "(18|19|20|21)\\d{2}/([1][0-2]|[1-9]|[0][1-9])/([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9]))" +
                    "|" +
                    "((((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))" + SEPERATOR_FORMAT + "([1][0-2]|[1-9]|[0][1-9])/([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])/(18|19|20|21)\\d{2})" +
                    "|" +
                    "((((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))" + SEPERATOR_FORMAT + "([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])/([1][0-2]|[1-9]|[0][1-9])/(18|19|20|21)\\d{2})" +
                    ")");


    /**
     * English month-day or day-month, then a space and a four-digit year, e.g. "March 5th 1999" or
     * "5 Mar. 1999".
     */
    public static final Pattern ENGLISH_ONLY_DATE_PATTERN = Pattern.compile(
            "((" + ENGLISH_MONTH_DAY_FORMAT + "|" + ENGLISH_DAY_MONTH_FORMAT + ") (18|19|20|21)\\d{2})");

    /**
     * English date with year, the separator, then a time, e.g. "March 5 1999, 3:07 pm".
     */
    public static final Pattern ENGLISH_DATE_TIME_PATTERN = Pattern.compile(
            "((" + ENGLISH_MONTH_DAY_FORMAT + "|" + ENGLISH_DAY_MONTH_FORMAT + ") (18|19|20|21)\\d{2}" +
                    SEPERATOR_FORMAT +
                    "(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|" +
                    "(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|" +
                    "(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))");

    /**
     * Time first, the separator, then an English date with year, e.g. "3:07 pm, March 5 1999".
     */
    public static final Pattern ENGLISH_TIME_DATE_PATTERN = Pattern.compile(
            "((((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|" +
                    "(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|" +
                    "(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))" +
                    SEPERATOR_FORMAT +
                    "("
                    + ENGLISH_MONTH_DAY_FORMAT + "|" + ENGLISH_DAY_MONTH_FORMAT + ") (18|19|20|21)" + "\\d{2}" + ")");

    /**
     * A relative day word with an optional trailing time, so "Today" alone and "tomorrow 3pm" both
     * match.
     */
    public static final Pattern ENGLISH_DATE_KEYWORD_PATTERN = Pattern.compile("(" + ENGLISH_DATE_KEYWORD_FORMAT + "("
            + SEPERATOR_FORMAT +
            "(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|" +
            "(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|" +
            "(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))?)");

    /**
     * A weekday word, the separator, then either a standard time or a period-word time, e.g.
     * "Friday 3pm" or "Friday morning 9:30".
     */
    public static final Pattern ENGLISH_TIME_KEYWORD_PATTERN = Pattern.compile("("
            + ENGLISH_DAY_KEYWORD_FORMAT + SEPERATOR_FORMAT +
            "((((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|" +
            "(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|" +
            "(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))" +
            STRING_OR + ENGLISH_TIME_KEYWORD_FORMAT + "))");

    /**
     * Date with the 년, 월 and 일 markers, e.g. "1999년 3월 5일".
     */
    public static final Pattern KOREAN_ONLY_DATE_PATTERN = Pattern.compile("((18|19|20|21)\\d{2}년 ([1][0-2]|[1-9]|[0][1-9])월 ([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])일)");

    /**
     * The 년/월/일 date, the separator, then a 시/분 time or any standard time.
     */
    public static final Pattern KOREAN_DATE_TIME_PATTERN = Pattern.compile(
            "((18|19|20|21)\\d{2}년 ([1][0-2]|[1-9]|[0][1-9])월 ([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])일" +
                    SEPERATOR_FORMAT +
                    "(((([0-1][0-9]|[1-9]|([2][0-4]))시)[ ]?(([0-5][0-9]|[1-9])분)?)" +
                    "|" +
                    "(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|" +
                    "(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|" +
                    "(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))" +
                    ")");

    /**
     * Time first, then the 년/월/일 date; applyLink's third Korean branch moves the date to the
     * front.
     */
    public static final Pattern KOREAN_TIME_DATE_PATTERN = Pattern.compile(
            "((((([0-1][0-9]|[1-9]|([2][0-4]))시)[ ]?(([0-5][0-9]|[1-9])분)?)" +
                    "|" +
                    "(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|" +
                    "(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|" +
                    "(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))" +
                    SEPERATOR_FORMAT +
                    "(18|19|20|21)\\d{2}년 ([1][0-2]|[1-9]|[0][1-9])월 ([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])일)");

    /**
     * Built on KOREAN_DATE_KEYWORD_FORMAT, with a further optional separator and time after it.
     */
    public static final Pattern KOREAN_DATE_KEYWORD_PATTERN = Pattern.compile("(" + KOREAN_DATE_KEYWORD_FORMAT
            + "([ \\,][ ]?(((([0-1][0-9]|[1-9]|([2][0-4]))시)[ ]?(([0-5][0-9]|[1-9])분)?)|" +
            "(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))))?)");
    /**
     * Three alternatives tried in order: a KOREAN_DAY_KEYWORD_FORMAT word with a standard time; an
     * optional such word before a KOREAN_TIME_KEYWORD_FORMAT time; or such a word with a 시/분 time.
     */
    public static final Pattern KOREAN_TIME_KEYWORD_PATTERN = Pattern.compile("((" + KOREAN_DAY_KEYWORD_FORMAT
            + SEPERATOR_FORMAT +
            "(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|" +
            "(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|" +
            "(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))" +
            "|((" + KOREAN_DAY_KEYWORD_FORMAT + SEPERATOR_FORMAT + ")?" +
            KOREAN_TIME_KEYWORD_FORMAT
            + ")" +
            "|(" + KOREAN_DAY_KEYWORD_FORMAT + SEPERATOR_FORMAT +
            KOREAN_TIME_FORMAT + "))");


    /**
     * A 시/분 time alone; applyLink gives it the reference date.
     */
    public static final Pattern KOREAN_ONLY_TIME_PATTERN = Pattern.compile(
            "(" + KOREAN_TIME_FORMAT + ")");

    /**
     * Resource-based patterns. They are null until setWesternDateTimeFormat builds them, are
     * rebuilt on every addLinks call with a nonzero mask, and are only gathered when the
     * resources' language is "fr".
     */
    public static Pattern WESTERN_DATE_TIME_PATTERN;

    public static Pattern WESTERN_TIME_DATE_PATTERN;

    public static Pattern WESTERN_TIME_KEYWORD_PATTERN;

    public static Pattern WESTERN_DATE_KEYWORD_PATTERN;

    /**
     * Context from the latest addLinks call. showPopup, toDate and the resource lookups read it
     * later, so spans made by one call use whatever context a later call stored.
     */
    private static Context mContext;

    /**
     * Regex text for localized month-day and day-month dates; like the other localized formats
     * below, it is built in setWesternDateTimeFormat and combined into the WESTERN patterns.
     */
    private static String WESTERN_MONTH_DAY_FORMAT;

    private static String WESTERN_DAY_MONTH_FORMAT;

    private static String WESTERN_TIME_KEYWORD_FORMAT;

    private static String WESTERN_DAY_KEYWORD_FORMAT;

    /**
     * Reference time in milliseconds for relative dates. addLinks sets it to now and resets it
     * before each link, because applyLink moves it forward for "tomorrow" and weekday matches;
     * without the reset, one link's shift would carry into the next.
     */
    private static long mModifiedTime;

    private static String WESTERN_DATE_KEYWORD_FORMAT;


    /**
     * Date-only variant, assigned together with the other WESTERN patterns.
     */
    public static Pattern WESTERN_ONLY_DATE_PATTERN;

    // Builds the localized month, day and keyword formats and patterns from the string resources.
    private static void setWesternDateTimeFormat() {
        // Everything below is rebuilt from scratch on each call and replaces the previously
        // compiled patterns.
        ResourceString.init(mContext);
        String mMonth01 = ResourceString.mMonth01;
        String mMonth02 = ResourceString.mMonth02;
        String mMonth03 = ResourceString.mMonth03;
        String mMonth04 = ResourceString.mMonth04;
        String mMonth05 = ResourceString.mMonth05;
        String mMonth06 = ResourceString.mMonth06;
        String mMonth07 = ResourceString.mMonth07;
        String mMonth08 = ResourceString.mMonth08;
        String mMonth09 = ResourceString.mMonth09;
        String mMonth10 = ResourceString.mMonth10;
        String mMonth11 = ResourceString.mMonth11;
        String mMonth12 = ResourceString.mMonth12;
        String mMonth01_abb = ResourceString.mMonth01_abb;
        String mMonth02_abb = ResourceString.mMonth02_abb;
        String mMonth03_abb = ResourceString.mMonth03_abb;
        String mMonth04_abb = ResourceString.mMonth04_abb;
        String mMonth05_abb = ResourceString.mMonth05_abb;
        String mMonth06_abb = ResourceString.mMonth06_abb;
        String mMonth07_abb = ResourceString.mMonth07_abb;
        String mMonth08_abb = ResourceString.mMonth08_abb;
        String mMonth09_abb = ResourceString.mMonth09_abb;
        String mMonth10_abb = ResourceString.mMonth10_abb;
        String mMonth11_abb = ResourceString.mMonth11_abb;
        String mMonth12_abb = ResourceString.mMonth12_abb;
        String mDay01 = ResourceString.mDay01;
        String mDay02 = ResourceString.mDay02;
        String mDay03 = ResourceString.mDay03;
        String mDay04 = ResourceString.mDay04;
        String mDay05 = ResourceString.mDay05;
        String mDay06 = ResourceString.mDay06;
        String mDay07 = ResourceString.mDay07;
        String mTonight = ResourceString.mTonight;
        String mToday = ResourceString.mToday;
        String mTomorrow = ResourceString.mTomorrow;
        String mMorning = ResourceString.mMorning;
        String mAfternoon = ResourceString.mAfternoon;
        String mEvening = ResourceString.mEvening;
        String mNight = ResourceString.mNight;

        // Same structure as ENGLISH_MONTH_DAY_FORMAT, with resource month names in place of the
        // English ones. It keeps the 31-day, 30-day and February groups, abbreviations with an
        // optional "." or ",", the matching day ranges and the leap-year lookahead for day 29. The
        // names are inserted unquoted, so each translation is read as regex text.
        WESTERN_MONTH_DAY_FORMAT = "(((" + mMonth01 + STRING_OR + mMonth07 + STRING_OR + mMonth03 + STRING_OR + mMonth05 + STRING_OR + mMonth08 + STRING_OR + mMonth10 + STRING_OR + mMonth12 + ")" +
                STRING_OR +
                "((" + mMonth01_abb + STRING_OR + mMonth07_abb + STRING_OR + mMonth03_abb + STRING_OR + mMonth05_abb + STRING_OR + mMonth08_abb + STRING_OR + mMonth10_abb + STRING_OR + mMonth12_abb + ")" + "[\\.\\,]?))" +
                " " + "(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|3(0(th)?|1(st)?))" +
                STRING_OR +
                "((" + mMonth04 + STRING_OR + mMonth06 + STRING_OR + mMonth09 + STRING_OR + mMonth11 + ")" +
                STRING_OR +
                "((" + mMonth04_abb + STRING_OR + mMonth06_abb + STRING_OR + mMonth09_abb + STRING_OR + mMonth11_abb + ")" + "[\\.\\,]?))" +
                " " + "(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|30(th)?)" +
                STRING_OR +
                "(" + mMonth02 + STRING_OR + mMonth02_abb + "[\\.\\,]?)" +
                " " + "(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|2([1](st)?|[2](nd)?|[3](rd)?|[4-80](th)?)" + ")" +
                STRING_OR +
                "(" + mMonth02 + STRING_OR + mMonth02_abb + "[\\.\\,]?)" +
                " 29(th)?" + "(?= " + "((0[48]|[2468][048]|[13579][26])00|[0-9]{2}(0[48]|[2468][048]|[13579][26])))" + ")";


        // Day-before-month counterpart built from the same resource names, day ranges and
        // leap-year rule.
        WESTERN_DAY_MONTH_FORMAT = "((0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|3(0(th)?|1(st)?)) ((" +
                mMonth01 + STRING_OR + mMonth07 + STRING_OR + mMonth03 + STRING_OR + mMonth05 + STRING_OR + mMonth08 + STRING_OR + mMonth10 + STRING_OR + mMonth12 + ")" +
                STRING_OR +
                "((" + mMonth01_abb + STRING_OR + mMonth07_abb + STRING_OR + mMonth03_abb + STRING_OR + mMonth05_abb + STRING_OR + mMonth08_abb + STRING_OR + mMonth10_abb + STRING_OR + mMonth12_abb + ")" + "[\\.\\,]?))" +
                STRING_OR +
                "(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|30(th)?)" + " " + "((" + mMonth04 + STRING_OR + mMonth06 + STRING_OR + mMonth09 + STRING_OR + mMonth11 + ")" +
                STRING_OR +
                "((" + mMonth04_abb + STRING_OR + mMonth06_abb + STRING_OR + mMonth09_abb + STRING_OR + mMonth11_abb + ")" + "[\\.\\,]?))" +
                STRING_OR + "(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|2([1](st)?|[2](nd)?|[3](rd)?|[4-80](th)?)" +
                ")" + " " + "(" + mMonth02 + STRING_OR + mMonth02_abb + "[\\.\\,]?)" + STRING_OR + "29(th)?" + " " + "(" + mMonth02 + STRING_OR + mMonth02_abb + "[\\.\\,]?)" +
                "(?= " + "((0[48]|[2468][048]|[13579][26])00|[0-9]{2}(0[48]|[2468][048]|[13579][26])))" + ")";
        // The relative day words exactly as in resources plus their lowercase forms, so a
        // capitalized resource word also matches when written in lowercase; lowercasing follows
        // Locale.US rules.
        WESTERN_DATE_KEYWORD_FORMAT = STRING_PARANTHESIS_OPEN + STRING_PARANTHESIS_OPEN + mTonight
                + STRING_OR + mToday
                + STRING_OR + mTomorrow
                + STRING_OR + mTonight.toLowerCase(Locale.US)
                + STRING_OR + mToday.toLowerCase(Locale.US)
                + STRING_OR + mTomorrow.toLowerCase(Locale.US)
                + STRING_PARANTHESIS_CLOSE + STRING_PARANTHESIS_CLOSE;
        // Weekday names taken exactly as in resources, with no lowercase variant.
        WESTERN_DAY_KEYWORD_FORMAT = STRING_PARANTHESIS_OPEN + STRING_PARANTHESIS_OPEN + mDay01
                + STRING_OR + mDay02
                + STRING_OR + mDay03
                + STRING_OR + mDay04
                + STRING_OR + mDay05
                + STRING_OR + mDay06
                + STRING_OR + mDay07
                + STRING_PARANTHESIS_CLOSE + STRING_PARANTHESIS_CLOSE;
        // Resource period words and their lowercase forms, with the same hour ranges as
        // ENGLISH_TIME_KEYWORD_FORMAT.
        WESTERN_TIME_KEYWORD_FORMAT = "(((" + mMorning + STRING_OR + mMorning.toLowerCase(Locale.US) + ") " +
                "([0][6-9]|[1][0-1]|[6-9])(\\:)([0-5][0-9]|[1-9]))|((" +
                mAfternoon + STRING_OR + mAfternoon.toLowerCase(Locale.US) + ") " +
                "([0][1-5]|[1][2]|[1-5])(\\:)([0-5][0-9]|[1-9]))|((" +
                mEvening + STRING_OR + mEvening.toLowerCase(Locale.US) + ") " +
                "([0][6-9]|[1][0]|[6-9])(\\:)([0-5][0-9]|[1-9]))|((" +
                mNight + STRING_OR + mNight.toLowerCase(Locale.US) + ") " +
                "([0][8-9]|[1][0-2]|[8-9])(\\:)([0-5][0-9]|[1-9])))";

        // These five patterns reuse the standard time grammar and year range, so only the words
        // differ from their English counterparts.
        WESTERN_ONLY_DATE_PATTERN = Pattern.compile("((" + WESTERN_MONTH_DAY_FORMAT + "|" + WESTERN_DAY_MONTH_FORMAT + ") (18|19|20|21)\\d{2})");
        WESTERN_DATE_TIME_PATTERN = Pattern.compile("((" + WESTERN_MONTH_DAY_FORMAT + "|" + WESTERN_DAY_MONTH_FORMAT + ") (18|19|20|21)\\d{2}" +
                SEPERATOR_FORMAT +
                "(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|" +
                "(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|" +
                "(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))");
        WESTERN_TIME_DATE_PATTERN = Pattern.compile("((((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|" +
                "(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|" +
                "(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))"
                + SEPERATOR_FORMAT + "(" + WESTERN_MONTH_DAY_FORMAT + "|" + WESTERN_DAY_MONTH_FORMAT + ") (18|19|20|21)\\d{2})");
        WESTERN_DATE_KEYWORD_PATTERN = Pattern.compile("(" + WESTERN_DATE_KEYWORD_FORMAT + "("
                + SEPERATOR_FORMAT +
                "(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))?)");
        WESTERN_TIME_KEYWORD_PATTERN = Pattern.compile("(" + WESTERN_DAY_KEYWORD_FORMAT
                + SEPERATOR_FORMAT +
                "((((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|" +
                "(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|" +
                "(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))|" +
                WESTERN_TIME_KEYWORD_FORMAT + "))");
    }

    /**
     * <p>Marks up the date and time expressions found in the text with
     * calendar links.</p>
     *
     * @param spannable the spannable whose text is to be marked-up
     *                  with links.
     * @param mask      the kinds of links to search for.
     * @param context   the context used for resources and dialogs.
     * @param now       the time relative dates are resolved against.
     * <p/>
     * returns true if at least one link is found and applied.
     */
    public final static boolean addLinks(Spannable spannable, int mask, Context context, long now) {
        // Both statics are written before the mask check, so even a call that returns false here
        // replaces the stored context and reference time.
        mContext = context;
        mModifiedTime = now;
        if (mask == 0) {
            return false;
        }
        // Rebuilt on every call and before matching, so the WESTERN patterns follow the context's
        // current resources.
        setWesternDateTimeFormat();

        // Existing URL spans are captured before any new span is added; only these are checked
        // later for tel: links that repeat a date.
        URLSpan[] old = spannable.getSpans(0, spannable.length(),
                URLSpan.class);

        ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();

        // Each pattern scans the whole text independently, so one expression usually yields
        // several overlapping matches: date alone, time alone, date plus time. Gathering order
        // does not matter to the result because pruneOverlaps sorts the list, except that for two
        // identical ranges the match gathered first survives.
        if ((mask & DATE_TIME) != 0) {
            gatherLinks(links, spannable, STANDARD_ONLY_DATE_PATTERN, new String[]{STANDARD_DATE_TIME_1_SCHEME});
            gatherLinks(links, spannable, STANDARD_ONLY_TIME_PATTERN, new String[]{STANDARD_DATE_TIME_2_SCHEME});
            gatherLinks(links, spannable, STANDARD_DATE_TIME_PATTERN, new String[]{STANDARD_DATE_TIME_3_SCHEME});
            gatherLinks(links, spannable, STANDARD_TIME_DATE_PATTERN, new String[]{STANDARD_DATE_TIME_4_SCHEME});

            gatherLinks(links, spannable, ENGLISH_ONLY_DATE_PATTERN, new String[]{ENGLISH_DATE_TIME_1_SCHEME});
            gatherLinks(links, spannable, ENGLISH_DATE_TIME_PATTERN, new String[]{ENGLISH_DATE_TIME_2_SCHEME});
            gatherLinks(links, spannable, ENGLISH_TIME_DATE_PATTERN, new String[]{ENGLISH_DATE_TIME_3_SCHEME});
            gatherLinks(links, spannable, ENGLISH_DATE_KEYWORD_PATTERN, new String[]{ENGLISH_DATE_TIME_4_SCHEME});
            gatherLinks(links, spannable, ENGLISH_TIME_KEYWORD_PATTERN, new String[]{ENGLISH_DATE_TIME_5_SCHEME});
            // The language code picks the extra pattern set: "fr" adds the resource-based
            // patterns, Korean adds the Korean ones, and any other language uses only the standard
            // and English sets.
            String currentLanguage = mContext.getResources().getConfiguration().locale.getLanguage();
            if ("fr".equals(currentLanguage)) {
                gatherLinks(links, spannable, WESTERN_ONLY_DATE_PATTERN, new String[]{WESTERN_DATE_TIME_1_SCHEME});
                gatherLinks(links, spannable, WESTERN_DATE_TIME_PATTERN, new String[]{WESTERN_DATE_TIME_2_SCHEME});
                gatherLinks(links, spannable, WESTERN_TIME_DATE_PATTERN, new String[]{WESTERN_DATE_TIME_3_SCHEME});
                gatherLinks(links, spannable, WESTERN_DATE_KEYWORD_PATTERN, new String[]{WESTERN_DATE_TIME_4_SCHEME});
                gatherLinks(links, spannable, WESTERN_TIME_KEYWORD_PATTERN, new String[]{WESTERN_DATE_TIME_5_SCHEME});
            } else if (currentLanguage.equals(Locale.KOREAN.getLanguage())) {
                gatherLinks(links, spannable, KOREAN_ONLY_DATE_PATTERN, new String[]{KOREAN_DATE_TIME_1_SCHEME});
                gatherLinks(links, spannable, KOREAN_DATE_TIME_PATTERN, new String[]{KOREAN_DATE_TIME_2_SCHEME});
                gatherLinks(links, spannable, KOREAN_TIME_DATE_PATTERN, new String[]{KOREAN_DATE_TIME_3_SCHEME});
                gatherLinks(links, spannable, KOREAN_DATE_KEYWORD_PATTERN, new String[]{KOREAN_DATE_TIME_4_SCHEME});
                gatherLinks(links, spannable, KOREAN_TIME_KEYWORD_PATTERN, new String[]{KOREAN_DATE_TIME_5_SCHEME});
                gatherLinks(links, spannable, KOREAN_ONLY_TIME_PATTERN, new String[]{KOREAN_DATE_TIME_6_SCHEME});
            }
        }
        // Example: in "1999/3/5 3:07 pm" the date-only match [0,8), the time-only match [9,16) and
        // the date-time match [0,16) are all gathered, and pruning keeps only [0,16).
        pruneOverlaps(links);

        if (links.size() == 0) {
            return false;
        }

        Iterator<LinkSpec> it = links.iterator();
        while (it.hasNext()) {
            LinkSpec link = it.next();
            mModifiedTime = now;
            // applyLink stores its span in mInternalURLSpan, so after the loop that field refers
            // to the link with the latest start.
            applyLink(link.mUrl, link.mStart, link.mEnd, spannable);

            // remove the tel, if same as datetime
            String sTmpDate = link.mUrl.substring(STANDARD_DATE_TIME_3_SCHEME.length()).replaceAll("\\p{Space}", "");
            // The text compared drops as many leading characters as STANDARD_DATE_TIME_3_SCHEME
            // has and loses all whitespace. An old span's number, once "tel:" is cut off, only has
            // to occur inside that text, so a phone link over digits that are part of a date is
            // removed.
            for (int i = old.length - 1; i >= 0; i--) {
                String sUrlSpan = old[i].getURL();
                if (sUrlSpan.startsWith("tel:")) {
                    sUrlSpan = sUrlSpan.substring("tel:".length());
                    if (sTmpDate.contains(sUrlSpan)) {
                        // remove old TEL which collponds with datetime
                        spannable.removeSpan(old[i]);
                    }
                }
            }

        }

        // True once at least one link survived pruning, whether or not any tel: span was removed.
        return true;
    }

    /**
     * Builds, without showing, the confirm dialog for the span applied last by addLinks; the
     * caller must call show(). Returns null when no link has been applied since the class was
     * loaded.
     */
    public static AlertDialog actionCalendar() {

        if (mInternalURLSpan == null) {
            return null;
        }
        return showPopup(mInternalURLSpan.mTime, mInternalURLSpan.mIsAllDay, mInternalURLSpan.mDesc);
    }

    /**
     * Click target placed over each matched expression. It carries the normalized time string, the
     * all-day flag and the description, and hands them to showPopup on click. The string becomes a
     * Date only through toDate, when the user confirms.
     */
    public static class InternalURLSpan extends ClickableSpan {
        String mTime;
        boolean mIsAllDay;
        String mDesc;
        Context mContext;

        public InternalURLSpan(Context context) {
            mContext = context;
        }

        public void setTimeString(String timeStr) {
            mTime = timeStr;
        }

        public void setDescription(String desc) {
            mDesc = desc;
        }

        public void setAllDay(boolean allDay) {
            mIsAllDay = allDay;
        }

        /**
         * Adds a "time:" prefix to the stored string; onClick and actionCalendar read mTime
         * directly instead.
         */
        public String getTime() {
            return "time:" + mTime;
        }

        public boolean getAllDay() {
            return mIsAllDay;
        }

        @Override
        public void onClick(View widget) {
            // showPopup builds the dialog with the outer class's static mContext, not this span's
            // own field.
            showPopup(mTime, mIsAllDay, mDesc).show();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
        }
    }

    /**
     * Builds a yes/no dialog. Yes resolves the time through toDate at that moment and starts an
     * edit activity for a new calendar event with begin time, all-day flag and description; no
     * just dismisses. It reads the static mContext, so addLinks must have run first.
     */
    protected static AlertDialog showPopup(final String time, final boolean allDay, final String description) {
        String title = mContext.getString(R.string.add_to_calendar_title);
        String message = mContext.getString(R.string.add_to_calendar_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(message);

        // Returns true, consuming the event, only for a long press of the Menu key; every other
        // key goes to the dialog's default handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU:
                        return event.isLongPress();
                }
                return false;
            }
        });

        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_EDIT);
                        intent.setType("vnd.android.cursor.item/event");
                        // toDate returns the current time when parsing fails or the round trip
                        // differs, so such a string starts the event at the moment of the click.
                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, toDate(time).getTime());
                        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);
                        intent.putExtra(CalendarContract.Events.DESCRIPTION, description);

                        mContext.startActivity(intent);
                    }
                }).setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog addToCalendarConfirmDialog = builder.create();

        return addToCalendarConfirmDialog;
    }

    private static InternalURLSpan mInternalURLSpan;

    /**
     * Turns one gathered match into a calendar span. url is the scheme prefix plus the matched
     * text. Each branch strips its prefix and rewrites the rest into a form toDate reads: a
     * year/month/day date, then a time such as "3:07", "3:" or "3pm". Stray spaces and commas may
     * remain, since toDate removes them. Date-only forms get 00:00 and the all-day flag.
     */
    private final static void applyLink(String url, int start, int end,
                                        Spannable text) {

        String sTime = url;
        boolean bAllDay = false;
        // dateSDF renders the reference time as the date part for relative matches; daySDF gives
        // the reference time's short English weekday name for the weekday arithmetic.
        SimpleDateFormat dateSDF = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat daySDF = new SimpleDateFormat("EEE", Locale.US);
        mInternalURLSpan = new InternalURLSpan(mContext);
        // The description is the whole text of the spannable at this moment, not just the matched
        // part.
        mInternalURLSpan.setDescription(text.toString());

        if (sTime.startsWith(STANDARD_DATE_TIME_1_SCHEME)) {
            bAllDay = true;
            // E.g. "1999/3/5" becomes "1999/3/5 00:00"; "3/5/1999" keeps its order, and toDate
            // decides the field order.
            sTime = sTime.substring(STANDARD_DATE_TIME_1_SCHEME.length()) + " 00:00";
        } else if (sTime.startsWith(STANDARD_DATE_TIME_2_SCHEME)) {

            // valid time + today

            sTime = sTime.substring(STANDARD_DATE_TIME_2_SCHEME.length());
            // E.g. "3pm" becomes the reference date as yyyy/MM/dd followed by " 3pm".
            sTime = (new StringBuffer(dateSDF.format(new Date(mModifiedTime)))).append(' ').append(sTime).toString();
        } else if (sTime.startsWith(STANDARD_DATE_TIME_3_SCHEME)) {
            // Already date then time, so the text is passed on unchanged.
            sTime = sTime.substring(STANDARD_DATE_TIME_3_SCHEME.length());
        } else if (sTime.startsWith(STANDARD_DATE_TIME_4_SCHEME)) {
            sTime = sTime.substring(STANDARD_DATE_TIME_4_SCHEME.length());
            // time date -> date time
            sTime = sTime.toLowerCase(Locale.US);
            // Joining " am" and " pm" to the time keeps it one token, so after commas become
            // spaces the split gives exactly two parts: "3:07 PM, 1999/3/5" becomes "3:07pm
            // 1999/3/5" and then "1999/3/5 3:07pm".
            sTime = sTime.replace(" am", "am");
            sTime = sTime.replace(" pm", "pm");
            String[] arrTime = sTime.replace(",", " ").trim().replaceAll("\\s+", " ").split(" ");
            sTime = arrTime[1] + " " + arrTime[0];
        } else if (sTime.startsWith(ENGLISH_DATE_TIME_1_SCHEME)) {
            bAllDay = true;
            // 1. remove scheme, remove comma, split by space
            sTime = sTime.substring(ENGLISH_DATE_TIME_1_SCHEME.length());
            sTime = sTime.replace(",", "");
            // Example: "Mar. 5th 1999" loses its dot and splits into Mar, 5th and 1999.
            String[] arrTime = sTime.replace(".", "").split(" ");

            // 2. to search to Month Array, is it month?
            String sMon = "";
            String sDay = "";
            // The month is one of the first two tokens and the day is the other, reached by
            // Math.abs(i - 1), which turns 0 into 1 and 1 into 0. A day of three or more
            // characters loses its last two, which strips an ordinal suffix: "5th" gives "5" and
            // "21st" gives "21", while "12" stays.
            for (int i = 0; i < 2; i++) {
                if (getMonth(arrTime[i]) > 0) {
                    sMon = Integer.toString(getMonth(arrTime[i]));
                    sDay = arrTime[Math.abs(i - 1)];
                    if (sDay.length() >= 3) {
                        sDay = sDay.substring(0, sDay.length() - 2);
                    }
                    break;

                } else {
                    continue;
                }
            }

            // 3. make Time format
            String sYear = arrTime[2];
            // So "Mar. 5th 1999" ends as "1999/3/5 00:00".
            sTime = sYear + "/" + sMon + "/" + sDay + " 00:00";
        } else if (sTime.startsWith(ENGLISH_DATE_TIME_2_SCHEME)) {
            // 1. remove scheme, split by space
            sTime = sTime.substring(ENGLISH_DATE_TIME_2_SCHEME.length()).replaceFirst(",(?! )", ", ");
            // The replaceFirst above adds a space after the first comma that lacks one, so "March
            // 5 1999,3pm" splits with the time as its own token; the comma left on "1999," is
            // removed later by toDate.
            sTime = englishDateTime2Scheme(sTime);
        } else if(sTime.startsWith(ENGLISH_DATE_TIME_3_SCHEME)) {
            sTime = englishDateTime3Scheme(sTime);
        } else if (sTime.startsWith(ENGLISH_DATE_TIME_4_SCHEME)) {
            sTime = sTime.substring(ENGLISH_DATE_TIME_4_SCHEME.length());
            // The split is on single spaces: "tomorrow 3pm" gives two tokens and "Today" one.
            String[] arrTime = sTime.split(" ");

            // Only tomorrow moves the reference time, by 24 hours; today and tonight keep it.
            if (sTime.toLowerCase(Locale.US).startsWith("tomorrow")) {
                mModifiedTime = mModifiedTime + TimeUnit.DAYS.toMillis(1);
            }
            // With a time, the keyword token is replaced by the date and the rest appended, so
            // "tomorrow 3pm" becomes the next day as yyyy/MM/dd followed by " 3pm".
            if (arrTime.length != 1) {
                sTime = dateSDF.format(new Date(mModifiedTime));
                StringBuffer sb = new StringBuffer(sTime);
                for (int i = 1; i < arrTime.length; i++) {
                    sb = sb.append(' ');
                    sb = sb.append(arrTime[i]);
                }
                sTime = sb.toString();
            } else {
                // A lone tonight is fixed at 8pm; a lone today or tomorrow becomes an all-day
                // event at 00:00.
                if (sTime.toLowerCase(Locale.US).startsWith("tonight")) {
                    sTime = dateSDF.format(new Date(mModifiedTime)) + " 8pm";
                } else {
                    sTime = dateSDF.format(new Date(mModifiedTime)) + " 00:00";
                    bAllDay = true;
                }
            }
        } else if (sTime.startsWith(ENGLISH_DATE_TIME_5_SCHEME)) {
            sTime = englishDateTime5Scheme(sTime, dateSDF, daySDF);
        } else if (sTime.startsWith(KOREAN_DATE_TIME_1_SCHEME)) {
            bAllDay = true;
            // 1. remove scheme, split by space
            sTime = sTime.substring(KOREAN_DATE_TIME_1_SCHEME.length());
            // Example: "1999년 3월 5일" becomes "1999/3/5" and then gets " 00:00".
            sTime = sTime.replace("년 ", "/");
            sTime = sTime.replace("월 ", "/");
            sTime = sTime.replace("일", "");
            sTime = sTime + " 00:00";
        } else if (sTime.startsWith(KOREAN_DATE_TIME_2_SCHEME)) {
            // 1. remove scheme, split by space
            sTime = sTime.substring(KOREAN_DATE_TIME_2_SCHEME.length());
            sTime = sTime.replace("년 ", "/");
            sTime = sTime.replace("월 ", "/");
            sTime = sTime.replace("일 ", " ");
            // E.g. "1999년 3월 5일 3시 7분" becomes "1999/3/5 3: 7", and an hour-only "3시" ends as
            // "3:"; toDate collapses the space and fills in the missing minute.
            sTime = sTime.replace("시", ":");
            sTime = sTime.replace("분", "");
        } else if (sTime.startsWith(KOREAN_DATE_TIME_3_SCHEME)) {

            sTime = sTime.substring(KOREAN_DATE_TIME_3_SCHEME.length());
            sTime = sTime.replace("년 ", "/");
            sTime = sTime.replace("월 ", "/");
            sTime = sTime.replace("일", " ");
            sTime = sTime.replace("시", ":");
            sTime = sTime.replace("분", "");

            // time + date -> date + time
            int nIndex = sTime.indexOf('/') - 4;
            // The pattern guarantees a four-digit year, so the date starts four characters before
            // the first slash. By here "3시 7분 1999년 3월 5일" has become "3: 7 1999/3/5 ". The date
            // part runs from the year to the end, and the time part stops one character before the
            // year to drop the separator, giving "1999/3/5  3: 7".
            String sDate = sTime.substring(nIndex, sTime.length());
            sTime = sDate + " " + (sTime.substring(0, nIndex - 1));

        } else if (sTime.startsWith(KOREAN_DATE_TIME_4_SCHEME)) {
            sTime = sTime.substring(KOREAN_DATE_TIME_4_SCHEME.length());
            // Order matters: "시 " is replaced first, so "3시 7분" becomes "3:7"; the later bare 시
            // replacement handles an hour-only "3시", which becomes "3:".
            sTime = sTime.replace("시 ", ":");
            sTime = sTime.replace("분", "");
            sTime = sTime.replace("시", ":");

            String[] arrTime = sTime.split(" ");
            // Only when the text starts with this escaped keyword does the reference time move one
            // day forward.
            if (sTime.startsWith("\u00b3\u00bb\u00c0\u00cf")) {
                mModifiedTime = mModifiedTime + TimeUnit.DAYS.toMillis(1);
            }
            // A lone keyword gives an all-day event at 00:00; otherwise the keyword token is
            // replaced by the date and the other tokens follow.
            if (arrTime.length == 1) {
                bAllDay = true;
                sTime = dateSDF.format(new Date(mModifiedTime)) + " 00:00";
            } else {
                sTime = dateSDF.format(new Date(mModifiedTime));
                for (int i = 1; i < arrTime.length; i++) {
                    sTime += (" " + arrTime[i]);
                }
            }
        } else if (sTime.startsWith(KOREAN_DATE_TIME_5_SCHEME)) {
            sTime = koreanDateTime5Scheme(sTime, dateSDF, daySDF);
        } else if (sTime.startsWith(KOREAN_DATE_TIME_6_SCHEME)) {
            sTime = sTime.substring(KOREAN_DATE_TIME_6_SCHEME.length());
            // Same 시/분 rewriting as the keyword branch; the reference date then goes in front, so
            // "3시" becomes the date followed by " 3:".
            sTime = sTime.replace("시 ", ":");
            sTime = sTime.replace("분", "");
            sTime = sTime.replace("시", ":");

            sTime = dateSDF.format(new Date(mModifiedTime)) + " " + sTime;
        } else if (sTime.startsWith(WESTERN_DATE_TIME_1_SCHEME)) {
            bAllDay = true;
            // 1. remove scheme, split by space
            sTime = sTime.substring(WESTERN_DATE_TIME_1_SCHEME.length());
            // Unlike the English date-only branch, commas and dots stay on the tokens, because
            // ResourceString.getMonth accepts an abbreviation followed by "." or ",".
            String[] arrTime = sTime.split(" ");

            // 2. to search to Month Array, is it month?
            String sMon = "";
            String sDay = "";
            // Same search as the English date-only branch: the month is one of the first two
            // tokens, the day is the other, and a day of three or more characters loses its last
            // two.
            for (int i = 0; i < 2; i++) {
                if (ResourceString.getMonth(arrTime[i]) > 0) {
                    sMon = Integer.toString(ResourceString.getMonth(arrTime[i]));
                    sDay = arrTime[Math.abs(i - 1)];
                    if (sDay.length() >= 3) {
                        sDay = sDay.substring(0, sDay.length() - 2);
                    }
                    break;

                } else {
                    continue;
                }
            }

            // 3. make Time format
            String sYear = arrTime[2];
            sTime = sYear + "/" + sMon + "/" + sDay + " 00:00";
        } else if (sTime.startsWith(WESTERN_DATE_TIME_2_SCHEME)) {
            sTime = westernDateTime2Scheme(sTime);
        } else if (sTime.startsWith(WESTERN_DATE_TIME_3_SCHEME)) {
            sTime = westernDateTime3Scheme(sTime);
        } else if (sTime.startsWith(WESTERN_DATE_TIME_4_SCHEME)) {
            sTime = sTime.substring(WESTERN_DATE_TIME_4_SCHEME.length());
            String[] arrTime = sTime.split(" ");

            // Same handling as the English keyword branch, with the resource words compared in
            // lowercase so that a capitalized keyword in the text also matches.
            if (sTime.toLowerCase(Locale.US).startsWith(ResourceString.mTomorrow.toLowerCase(Locale.US))) {
                mModifiedTime = mModifiedTime + TimeUnit.DAYS.toMillis(1);
            }
            if (arrTime.length != 1) {
                sTime = dateSDF.format(new Date(mModifiedTime));
                StringBuffer sb = new StringBuffer(sTime);
                for (int i = 1; i < arrTime.length; i++) {
                    sb = sb.append(' ');
                    sb = sb.append(arrTime[i]);
                }
                sTime = sb.toString();
            } else {
                if (sTime.toLowerCase(Locale.US).startsWith(ResourceString.mTonight.toLowerCase(Locale.US))) {
                    sTime = dateSDF.format(new Date(mModifiedTime)) + " 8pm";
                } else {
                    sTime = dateSDF.format(new Date(mModifiedTime)) + " 00:00";
                    bAllDay = true;
                }
            }
        } else if (sTime.startsWith(WESTERN_DATE_TIME_5_SCHEME)) {
            sTime = westernDateTime5Scheme(sTime, dateSDF, daySDF);
        }

        // One span object per call is filled and attached here, and mInternalURLSpan keeps
        // pointing at it until the next applyLink.
        mInternalURLSpan.setTimeString(sTime);
        mInternalURLSpan.setAllDay(bAllDay);
        text.setSpan(mInternalURLSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Date-first localized date-time. It finds the month among the first two tokens with
     * ResourceString.getMonth, takes the day from the other token and the year from the third, and
     * appends tokens from the fourth on as the time. So tokens day, month, year, time give
     * "year/month/day time".
     */
    private static String westernDateTime2Scheme(String sTime) {
        String sMon = "";
        String sDay = "";
        sTime = sTime.substring(WESTERN_DATE_TIME_2_SCHEME.length());
        String[] arrTime = sTime.split(" ");

        // 2. to search to Month Array, is it month?
        for (int i = 0; i < 2; i++) {
            if (ResourceString.getMonth(arrTime[i]) > 0) {
                sMon = Integer.toString(ResourceString.getMonth(arrTime[i]));
                sDay = arrTime[Math.abs(i - 1)];
                if (sDay.length() >= 3) {
                    sDay = sDay.substring(0, sDay.length() - 2);
                }
                break;

            } else {
                continue;
            }
        }

        // 3. make Time format
        String sYear = arrTime[2];
        sTime = sYear + "/" + sMon + "/" + sDay;
        StringBuffer sb = new StringBuffer(sTime);
        for (int i = 3; i < arrTime.length; i++) {
            sb = sb.append(' ');
            sb = sb.append(arrTime[i]);
        }
        return sb.toString();
    }

    /**
     * English version of the same conversion, using the fixed English getMonth; its caller has
     * already removed the scheme. E.g. "March 5 1999, 3:07 pm" splits into March, 5, "1999,", 3:07
     * and pm and becomes "1999,/3/5 3:07 pm". toDate accepts this because it turns commas into
     * spaces.
     */
    private static String englishDateTime2Scheme(String sTime) {
        String sMon = "";
        String sDay = "";
        String[] arrTime = sTime.split(" ");

        // 2. to search to Month Array, is it month?
        for (int i = 0; i < 2; i++) {
            if (getMonth(arrTime[i]) > 0) {
                sMon = Integer.toString(getMonth(arrTime[i]));
                sDay = arrTime[Math.abs(i - 1)];
                if (sDay.length() >= 3) {
                    sDay = sDay.substring(0, sDay.length() - 2);
                }
                break;

            } else {
                continue;
            }
        }

        // 3. make Time format
        String sYear = arrTime[2];
        sTime = sYear + "/" + sMon + "/" + sDay;
        StringBuffer sb = new StringBuffer(sTime);
        for (int i = 3; i < arrTime.length; i++) {
            sb = sb.append(' ');
            sb = sb.append(arrTime[i]);
        }
        return sb.toString();
    }

    /**
     * Time-first localized form. The date is the last three tokens, so the month is searched from
     * the second-to-last token backwards and the year is the last token. The day index 2 × length
     * − 5 − i picks the other of the two tokens before the year: with five tokens, a month at 3
     * gives day 2 and a month at 2 gives day 3. The leading time tokens are appended after the
     * date.
     */
    private static String westernDateTime3Scheme(String sTime) {
        String sMon = "";
        String sDay = "";
        sTime = sTime.substring(WESTERN_DATE_TIME_3_SCHEME.length());
        String[] arrTime = sTime.split(" ");

        // 2. to search to Month Array, is it month?
        for (int i = arrTime.length - 2; i > 0; i--) {
            if (ResourceString.getMonth(arrTime[i]) > 0) {
                sMon = Integer.toString(ResourceString.getMonth(arrTime[i]));
                sDay = arrTime[2 * arrTime.length - 5 - i];
                if (sDay.length() >= 3) {
                    sDay = sDay.substring(0, sDay.length() - 2);
                }
                break;

            } else {
                continue;
            }
        }

        // 3. make Time format
        String sYear = arrTime[arrTime.length - 1];
        sTime = sYear + "/" + sMon + "/" + sDay;
        StringBuffer sb = new StringBuffer(sTime);
        for (int i = 0; i < arrTime.length - 3; i++) {
            sb = sb.append(' ');
            sb = sb.append(arrTime[i]);
        }
        return sb.toString();
    }

    /**
     * English version of the time-first conversion. "3:07 pm, March 5 1999" splits into 3:07,
     * "pm,", March, 5 and 1999. The month is found at 2 and the day at 2 × 5 − 5 − 2 = 3, giving
     * "1999/3/5 3:07 pm,"; toDate drops the pm and the comma.
     */
    private static String englishDateTime3Scheme(String sTime) {
        String sMon = "";
        String sDay = "";
        sTime = sTime.substring(ENGLISH_DATE_TIME_3_SCHEME.length());
        String[] arrTime = sTime.split(" ");

        // 2. to search to Month Array, is it month?
        for (int i = arrTime.length - 2; i > 0; i--) {
            if (getMonth(arrTime[i]) > 0) {
                sMon = Integer.toString(getMonth(arrTime[i]));
                sDay = arrTime[2 * arrTime.length - 5 - i];
                if (sDay.length() >= 3) {
                    sDay = sDay.substring(0, sDay.length() - 2);
                }
                break;

            } else {
                continue;
            }
        }

        // 3. make Time format
        String sYear = arrTime[arrTime.length - 1];
        sTime = sYear + "/" + sMon + "/" + sDay;
        StringBuffer sb = new StringBuffer(sTime);
        for (int i = 0; i < arrTime.length - 3; i++) {
            sb = sb.append(' ');
            sb = sb.append(arrTime[i]);
        }
        return sb.toString();
    }

    /**
     * Weekday plus time in resource words. The first token is mapped to an English weekday, and
     * the reference time moves to the next day with that weekday. The delta is the target index
     * minus today's index in mArrDayOfWeek; a negative delta wraps by adding 7, and zero keeps
     * today.
     */
    private static String westernDateTime5Scheme(String sTime, SimpleDateFormat dateSDF, SimpleDateFormat daySDF) {
        int nYesterDay = -1;
        int nFutureDay = -1;
        String sCurDay = daySDF.format(new Date(mModifiedTime));
        sTime = sTime.substring(WESTERN_DATE_TIME_5_SCHEME.length());
        String[] arrTime = sTime.split("[ ,]+");
        // Mapping the localized name first lets the index search below work on mArrDayOfWeek
        // entries; a name that does not map leaves nFutureDay at -1.
        String weekday = ResourceString.getEnglishWeekDay(arrTime[0]);
        arrTime[0] = weekday;
        for (int i = 0; i < mArrDayOfWeek.length; i++) {
            // 2. day of week(Return from Long time)
            if (arrTime[0].toLowerCase(Locale.US).equals(mArrDayOfWeek[i])) {
                nFutureDay = i;
            }
            // 1. current day of week
            if (mArrDayOfWeek[i].startsWith(sCurDay.toLowerCase(Locale.US))) {
                nYesterDay = i;
            }
        }
        // 3. future day - current day = delta
        int deltaDay = (nFutureDay - nYesterDay);

        // 4. current date + delta = future date
        if (deltaDay > 0) {
            mModifiedTime += (long) (DateUtils.DAY_IN_MILLIS * deltaDay);
        } else if (deltaDay < 0) {
            // Wrapping example: today Friday (5) and target Monday (1) give −4, so 7 − 4 = 3 days
            // are added.
            mModifiedTime += (long) (DateUtils.DAY_IN_MILLIS * (7 + deltaDay));
        }

        String sTimeTmp = dateSDF.format(new Date(mModifiedTime));
        // A morning word keeps the following time as written, while afternoon, evening and night
        // words append pm to it, so "evening 7:30" gives the date followed by " 7:30pm". Any other
        // second token is a plain time, and every token after the weekday is appended.
        if (arrTime[1].equalsIgnoreCase(ResourceString.mMorning)) {
            sTimeTmp += (" " + arrTime[2]);
        } else if (arrTime[1].equalsIgnoreCase(ResourceString.mAfternoon) ||
                arrTime[1].equalsIgnoreCase(ResourceString.mEvening) ||
                arrTime[1].equalsIgnoreCase(ResourceString.mNight)) {
            sTimeTmp += (" " + arrTime[2] + "pm");
        } else {
            StringBuffer sb = new StringBuffer(sTimeTmp);
            for (int i = 1; i < arrTime.length; i++) {
                sb = sb.append(' ');
                sb = sb.append(arrTime[i]);
            }
            sTimeTmp = sb.toString();
        }
        return sTimeTmp;
    }

    /**
     * Korean counterpart of the weekday conversion. After the scheme is stripped, the first
     * escaped suffix becomes a colon when a space follows it and is otherwise removed; the second
     * escaped suffix is removed too. The text is then split on spaces. If getEnglishWeekDay
     * changes the first token, the reference time moves to that weekday as in the English helper
     * and the second token is the period word; otherwise the first token is the period word.
     */
    private static String koreanDateTime5Scheme(String sTime, SimpleDateFormat dateSDF, SimpleDateFormat daySDF) {
        String sMon = "";
        int nYesterDay = -1;
        int nFutureDay = -1;
        String sCurDay = daySDF.format(new Date(mModifiedTime));
        sTime = sTime.substring(KOREAN_DATE_TIME_5_SCHEME.length());
        sTime = sTime.replace("\u00bd\u00c3 ", ":");
        sTime = sTime.replace("\u00ba\u00d0", "");
        sTime = sTime.replace("\u00bd\u00c3", "");
        String[] arrTime = sTime.split(" ");
        String weekday = getEnglishWeekDay(arrTime[0]);
        if (!arrTime[0].equals(weekday)) {
            arrTime[0] = weekday;
            for (int i = 0; i < mArrDayOfWeek.length; i++) {
                // 2. day of week(Return from Long time)
                if (arrTime[0].toLowerCase(Locale.US).equals(mArrDayOfWeek[i])) {
                    nFutureDay = i;
                }
                // 1. current day of week
                if (mArrDayOfWeek[i].startsWith(sCurDay.toLowerCase(Locale.US))) {
                    nYesterDay = i;
                }
            }
            // 3. future day - current day = delta
            int deltaDay = (nFutureDay - nYesterDay);

            // 4. current date + delta = future date
            if (deltaDay > 0) {
                mModifiedTime += (long) (DateUtils.DAY_IN_MILLIS * deltaDay);
            } else if (deltaDay < 0) {
                mModifiedTime += (long) (DateUtils.DAY_IN_MILLIS * (7 + deltaDay));
            }
            sMon = arrTime[1];
        } else {
            sMon = arrTime[0];
        }
        String sTimeTmp = dateSDF.format(new Date(mModifiedTime));
        // Three period words append every token after the first unchanged; three others append
        // them followed by " pm"; any other word returns the date alone.
        if (sMon.equals("\u00be\u00c6\u00c4\u00a7") || sMon.equals("\u00bb\u00f5\u00ba\u00ae") || sMon.equals("\u00bf\u00c0\u00c0\u00fc")) {
            StringBuffer sb = new StringBuffer(sTimeTmp);
            for (int i = 1; i < arrTime.length; i++) {
                sb = sb.append(' ');
                sb = sb.append(arrTime[i]);
            }
            sTimeTmp = sb.toString();
            return sTimeTmp;
        } else if (sMon.equals("\u00bf\u00c0\u00c8\u00c4") || sMon.equals("\u00c0\u00fa\u00b3\u00e1") || sMon.equals("\u00b9\u00e3")) {
            for (int i = 1; i < arrTime.length; i++) {
                sTimeTmp += (" " + arrTime[i]);
            }

            return sTimeTmp += " pm";
        }
        return sTimeTmp;
    }

    /**
     * English weekday plus time, with the same day arithmetic as the localized helper and fixed
     * English words. The split is on runs of spaces and commas, so "Friday, 3pm" gives Friday and
     * 3pm. E.g. with today Wednesday (3), "Friday evening 7:30" gives a delta of 2, the date two
     * days on, and " 7:30pm".
     */
    private static String englishDateTime5Scheme(String sTime, SimpleDateFormat dateSDF, SimpleDateFormat daySDF) {
        int nYesterDay = -1;
        int nFutureDay = -1;
        // sCurDay is the short English day name, found in mArrDayOfWeek as a prefix of one of
        // the names.
        String sCurDay = daySDF.format(new Date(mModifiedTime));
        sTime = sTime.substring(ENGLISH_DATE_TIME_5_SCHEME.length());
        String[] arrTime = sTime.split("[ ,]+");
        for (int i = 0; i < mArrDayOfWeek.length; i++) {
            // 2. day of week(Return from Long time)
            if (arrTime[0].toLowerCase(Locale.US).equals(mArrDayOfWeek[i])) {
                nFutureDay = i;
            }
            // 1. current day of week
            if (mArrDayOfWeek[i].startsWith(sCurDay.toLowerCase(Locale.US))) {
                nYesterDay = i;
            }
        }
        // 3. future day - current day = delta
        int deltaDay = (nFutureDay - nYesterDay);

        // 4. current date + delta = future date
        if (deltaDay > 0) {
            mModifiedTime += (long) (DateUtils.DAY_IN_MILLIS * deltaDay);
        } else if (deltaDay < 0) {
            mModifiedTime += (long) (DateUtils.DAY_IN_MILLIS * (7 + deltaDay));
        }

        String sTimeTmp = dateSDF.format(new Date(mModifiedTime));
        StringBuffer sb = new StringBuffer(sTimeTmp);
        // The comparisons ignore case. Any second token other than the four period words, such as
        // "3pm" in "Friday 3pm", is a plain time, and all tokens after the weekday are appended.
        if (arrTime[1].equalsIgnoreCase("morning")) {
            sb = sb.append(' ');
            sTimeTmp = sb.append(arrTime[2]).toString();
            return sTimeTmp;
        } else if (arrTime[1].equalsIgnoreCase("afternoon") ||
                arrTime[1].equalsIgnoreCase("evening") ||
                arrTime[1].equalsIgnoreCase("night")) {
            sb = sb.append(' ');
            sTimeTmp = sb.append(arrTime[2]).append("pm").toString();
            return sTimeTmp;
        } else {
            for (int i = 1; i < arrTime.length; i++) {
                sb = sb.append(' ');
                sb = sb.append(arrTime[i]);
            }
            sTimeTmp = sb.toString();
        }
        return sTimeTmp;
    }

    /**
     * Returns a new instance in the default locale on each call, so no formatter state is kept
     * between toDate calls.
     */
    private static DateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }

    /**
     * Resolves a string built by applyLink into a Date. It lowercases the text, removes am/pm
     * while remembering which one was seen, and turns slashes, colons and commas into spaces.
     * After collapsing whitespace it expects five fields: year, month, day, hour and minute.
     * Fields are zero-padded, pm adds 12, 12 am becomes 00, and the result is parsed as yyyy/MM/dd
     * HH:mm. Null input, a parse failure or a date that fails the round trip gives the current
     * time.
     */
    public static Date toDate(final String iDate) throws IllegalArgumentException {

        // Fallback for null, unparseable or rejected input: the time at which toDate was called.
        Date defalutDate = new Date();
        if (iDate != null) {

            String sDate = iDate;
            // 1. Lower Case to AM/PM
            sDate = sDate.toLowerCase(Locale.US);
            boolean bPMFlag = false;
            boolean bAMFlag = false;
            // The pm test comes first, so text containing both gets only the pm flag; replace
            // removes every occurrence.
            if (sDate.contains("pm")) {
                bPMFlag = true;
                sDate = sDate.replace("pm", "");
            } else if (sDate.contains("am")) {
                bAMFlag = true;
                sDate = sDate.replace("am", "");
            }
            // 2. remove slash
            sDate = sDate.trim().replace('/', ' ');

            // 3. second check
            if (!sDate.contains(":")) {
                // No colon means an hour-only time, as in "3pm", so ":00" adds a minute field:
                // "1999/3/5 3pm" ends as "1999/03/05 15:00". A trailing colon, as in the "3:" left
                // from an hour-only 시 time, gets "00".
                sDate = sDate + ":00";
            } else {
                if (sDate.endsWith(":")) {
                    sDate = sDate + "00";
                }
            }
            // 4. remove colon
            sDate = sDate.replace(':', ' ');
            // 5. remove comma
            sDate = sDate.replace(',', ' ');
            // 6. space
            sDate = sDate.trim().replaceAll("\\s+", " ");
            // 7. split to arrTime
            String[] arrTime = sDate.split(" ");

            // Five fixed slots; the copy keeps the fields in order, and the branch below may
            // overwrite the first three.
            String[] arrNewTime = new String[5];
            System.arraycopy(arrTime, 0, arrNewTime, 0, arrTime.length);
            // A short first field means the date did not start with the year, so the year is the
            // third field. If the second field is above 12 it must be the day ("3/25/1999" gives
            // month 3, day 25); if the first is above 12 it is the day ("25/3/1999" gives the
            // same). When both are 12 or less, the month comes first unless the system date format
            // setting is exactly "dd-MM-yyyy".
            if (arrTime[0].length() < 4) {
                arrNewTime[0] = arrTime[2];
                if (Integer.parseInt(arrTime[1]) > 12) {
                    arrNewTime[1] = arrTime[0];
                    arrNewTime[2] = arrTime[1];
                } else if (Integer.parseInt(arrTime[0]) > 12) {
                    arrNewTime[1] = arrTime[1];
                    arrNewTime[2] = arrTime[0];
                } else {
                    arrNewTime[1] = arrTime[0];
                    arrNewTime[2] = arrTime[1];

                    // get dateformat
                    ContentResolver resolver = mContext.getContentResolver();
                    String sDateformat = Settings.System.getString(resolver,
                            Settings.System.DATE_FORMAT);
                    if (sDateformat != null) {

                        if (sDateformat.equals("dd-MM-yyyy")) {
                            arrNewTime[1] = arrTime[1];
                            arrNewTime[2] = arrTime[0];
                        }
                    }
                }
            }
            // Pads month, day, hour and minute to two digits so the string can equal the formatted
            // one in the round-trip check; the year at index 0 is not touched.
            for (int i = 1; i < arrNewTime.length; i++) {
                if (arrNewTime[i].length() == 1) {
                    arrNewTime[i] = "0" + arrNewTime[i];
                }
            }
            // "pm" anywhere in the text adds 12 to an hour below 12.
            if (bPMFlag) {
                // 3 pm gives 3 % 12 + 12 = 15 and 12 pm gives 12; an hour already above 12, such
                // as 15 pm, stays 15.
                int value = Integer.parseInt(arrNewTime[3]) % 12 + 12;
                arrNewTime[3] = value + "";
            } else if (bAMFlag && "12".equals(arrNewTime[3])) {
                // 12 am is midnight, so it becomes 00; other am hours are kept as they are.
                arrNewTime[3] = "00";
            }
            // E.g. the fields 1999, 03, 05, 15 and 07 join into "1999/03/05 15:07".
            sDate = (arrNewTime[0] + "/" + arrNewTime[1] + "/" + arrNewTime[2] + " " + arrNewTime[3] + ":" + arrNewTime[4]).trim();
            DateFormat currentDateFormat = getDateFormat("yyyy/MM/dd HH:mm");
            // In Japanese the format uses the default locale with a 0-23 hour field.
            if (Utils.IsJapanLanguage()) {
                currentDateFormat = getDateFormat("yyyy/MM/dd HH:mm");

            } else if (Utils.isMEALanguages()) {
                // For the languages Utils.isMEALanguages reports, the format is pinned to
                // Locale.US, so parsing and formatting use that locale's symbols rather than the
                // default locale's.
                currentDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
            }

            try {
                Date date = currentDateFormat.parse(sDate);
                // In the Asia/Shanghai timezone the parsed date is used without the round-trip check
                if ("Asia/Shanghai".equals(Time.getCurrentTimezone())) {
                    return date;
                } else {
                    // SimpleDateFormat is lenient by default, so "1999/02/30 10:00" parses into
                    // early March. Formatting it back gives a different string and the fallback is
                    // returned instead, which rejects days the slash patterns let through.
                    String osDate = currentDateFormat.format(date);
                    // Need Formatted Date and not Original Date!
                    if (sDate.equals(osDate)) {
                        return date;
                    } else {
                        return defalutDate;
                    }
                }
            } catch (ParseException e) {
                return defalutDate;
            }

        }
        return defalutDate;

    }

    /**
     * Prefixes the matched text with the first scheme. If the text already starts with one of the
     * schemes, ignoring case, that scheme's exact spelling replaces the text's own and no second
     * prefix is added.
     */
    private static final String makeUrl(String url, String[] prefixes,
                                        Matcher m) {
        boolean hasPrefix = false;

        for (int i = 0; i < prefixes.length; i++) {
            if (url.regionMatches(true, 0, prefixes[i], 0,
                    prefixes[i].length())) {
                hasPrefix = true;

                // Fix capitalization if necessary
                if (!url.regionMatches(false, 0, prefixes[i], 0,
                        prefixes[i].length())) {
                    url = prefixes[i] + url.substring(prefixes[i].length());
                }

                break;
            }
        }

        if (!hasPrefix) {
            return prefixes[0] + url;
        }

        return url;
    }

    /**
     * Appends one entry per match of pattern in s, holding the matched range and the url from
     * makeUrl. Matches of one pattern never overlap each other, since find resumes after the
     * previous match, but matches of different patterns can.
     */
    private final static void gatherLinks(ArrayList<LinkSpec> links,
                                          Spannable s, Pattern pattern, String[] schemes) {
        Matcher m = pattern.matcher(s);

        while (m.find()) {
            int start = m.start();
            int end = m.end();

            LinkSpec spec = new LinkSpec();
            String url = makeUrl(m.group(0), schemes, m);

            spec.mUrl = url;
            spec.mStart = start;
            spec.mEnd = end;

            links.add(spec);
        }
    }

    /**
     * Sorts by start ascending and, for equal starts, longer first, then walks neighbours. When
     * the later link begins before the earlier one ends, a link lying fully inside the other is
     * removed; otherwise the shorter of the two goes. Two partially overlapping links of equal
     * length both stay.
     */
    private final static void pruneOverlaps(ArrayList<LinkSpec> links) {
        Comparator<LinkSpec> c = new Comparator<LinkSpec>() {
            public final int compare(LinkSpec a, LinkSpec b) {
                if (a.mStart < b.mStart)
                    return -1;
                if (a.mStart > b.mStart)
                    return 1;
                if (a.mEnd < b.mEnd)
                    return 1;
                if (a.mEnd > b.mEnd)
                    return -1;
                return 0;
            }
        };

        // Collections.sort is stable, so links with identical ranges keep their gathering order,
        // and the first-gathered one survives because the second counts as contained.
        Collections.sort(links, c);

        int len = links.size();
        int i = 0;

        while (i < len - 1) {
            LinkSpec a = links.get(i);
            LinkSpec b = links.get(i + 1);
            int remove = -1;

            // b starts inside a. The sort ensures a.mStart <= b.mStart, and for equal starts a is
            // the longer one, so it contains b.
            if ((a.mStart <= b.mStart) && (a.mEnd > b.mStart)) {
                if (b.mEnd <= a.mEnd) {
                    remove = i + 1;
                } else if ((a.mEnd - a.mStart) > (b.mEnd - b.mStart)) {
                    remove = i + 1;
                } else if ((a.mEnd - a.mStart) < (b.mEnd - b.mStart)) {
                    // a starts first, but b reaches further and is longer: with a = [0,8) and b =
                    // [5,20), a is removed.
                    remove = i;
                }

                if (remove != -1) {
                    links.remove(remove);
                    len--;
                    // i stays put after a removal, so the surviving link is compared with its new
                    // neighbour; this lets one long link remove several shorter ones in a row.
                    continue;
                }
            }

            i++;
        }
    }

    /**
     * Lowercase English weekday names, index 0 for Sunday to 6 for Saturday. The weekday
     * arithmetic uses these indexes, and the short names from "EEE" in Locale.US are found here as
     * prefixes, e.g. "wed" in "wednesday".
     */
    static String[] mArrDayOfWeek = {"sunday",
            "monday",
            "tuesday",
            "wednesday",
            "thursday",
            "friday",
            "saturday"
    };

    /**
     * Static cache of localized month, weekday, relative-day and period words read from string
     * resources. init must run before getMonth or getEnglishWeekDay so that the fields hold the
     * current translations.
     */
    static class ResourceString {
        static Context mContext;

        static String mMonth01;
        static String mMonth02;
        static String mMonth03;
        static String mMonth04;
        static String mMonth05;
        static String mMonth06;
        static String mMonth07;
        static String mMonth08;
        static String mMonth09;
        static String mMonth10;
        static String mMonth11;
        static String mMonth12;
        static String mMonth01_abb;
        static String mMonth02_abb;
        static String mMonth03_abb;
        static String mMonth04_abb;
        static String mMonth05_abb;
        static String mMonth06_abb;
        static String mMonth07_abb;
        static String mMonth08_abb;
        static String mMonth09_abb;
        static String mMonth10_abb;
        static String mMonth11_abb;
        static String mMonth12_abb;

        static String mDay01;
        static String mDay02;
        static String mDay03;
        static String mDay04;
        static String mDay05;
        static String mDay06;
        static String mDay07;

        static String mDay01_abb;
        static String mDay02_abb;
        static String mDay03_abb;
        static String mDay04_abb;
        static String mDay05_abb;
        static String mDay06_abb;
        static String mDay07_abb;

        static String mTonight;
        static String mToday;
        static String mTomorrow;

        static String mMorning;
        static String mAfternoon;
        static String mEvening;
        static String mNight;

        /**
         * Reads every cached string from the given context's resources; setWesternDateTimeFormat
         * calls it on every addLinks, so the values follow the context's current language.
         */
        public static void init(Context context) {
            mContext = context;
            mMonth01 = mContext.getString(R.string.month01);
            mMonth02 = mContext.getString(R.string.month02);
            mMonth03 = mContext.getString(R.string.month03);
            mMonth04 = mContext.getString(R.string.month04);
            mMonth05 = mContext.getString(R.string.month05);
            mMonth06 = mContext.getString(R.string.month06);
            mMonth07 = mContext.getString(R.string.month07);
            mMonth08 = mContext.getString(R.string.month08);
            mMonth09 = mContext.getString(R.string.month09);
            mMonth10 = mContext.getString(R.string.month10);
            mMonth11 = mContext.getString(R.string.month11);
            mMonth12 = mContext.getString(R.string.month12);
            mMonth01_abb = mContext.getString(R.string.month01_abb);
            mMonth02_abb = mContext.getString(R.string.month02_abb);
            mMonth03_abb = mContext.getString(R.string.month03_abb);
            mMonth04_abb = mContext.getString(R.string.month04_abb);
            mMonth05_abb = mContext.getString(R.string.month05_abb);
            mMonth06_abb = mContext.getString(R.string.month06_abb);
            mMonth07_abb = mContext.getString(R.string.month07_abb);
            mMonth08_abb = mContext.getString(R.string.month08_abb);
            mMonth09_abb = mContext.getString(R.string.month09_abb);
            mMonth10_abb = mContext.getString(R.string.month10_abb);
            mMonth11_abb = mContext.getString(R.string.month11_abb);
            mMonth12_abb = mContext.getString(R.string.month12_abb);

            mDay01 = mContext.getString(R.string.day01);
            mDay02 = mContext.getString(R.string.day02);
            mDay03 = mContext.getString(R.string.day03);
            mDay04 = mContext.getString(R.string.day04);
            mDay05 = mContext.getString(R.string.day05);
            mDay06 = mContext.getString(R.string.day06);
            mDay07 = mContext.getString(R.string.day07);

            mTonight = mContext.getString(R.string.tonight);
            mToday = mContext.getString(R.string.today);
            mTomorrow = mContext.getString(R.string.tomorrow);

            mMorning = mContext.getString(R.string.morining);
            mAfternoon = mContext.getString(R.string.afternoon);
            mEvening = mContext.getString(R.string.evening);
            mNight = mContext.getString(R.string.night);
        }

        /**
         * Exact, case-sensitive lookup returning 1 to 12, or -1 when the token is not a month
         * name, an abbreviation, or an abbreviation followed by "." or ",". If two months share a
         * translation, the lower number wins because the checks run in month order.
         */
        public static int getMonth(String sMonth) {
            int nMonth = -1;
            if (sMonth.equals(mMonth01)
                    || sMonth.equals(mMonth01_abb)
                    || sMonth.equals(mMonth01_abb + ".")
                    || sMonth.equals(mMonth01_abb + ",")) {
                nMonth = 1;
            } else if (sMonth.equals(mMonth02)
                    || sMonth.equals(mMonth02_abb)
                    || sMonth.equals(mMonth02_abb + ".")
                    || sMonth.equals(mMonth02_abb + ",")) {
                nMonth = 2;
            } else if (sMonth.equals(mMonth03)
                    || sMonth.equals(mMonth03_abb)
                    || sMonth.equals(mMonth03_abb + ".")
                    || sMonth.equals(mMonth03_abb + ",")) {
                nMonth = 3;
            } else if (sMonth.equals(mMonth04)
                    || sMonth.equals(mMonth04_abb)
                    || sMonth.equals(mMonth04_abb + ".")
                    || sMonth.equals(mMonth04_abb + ",")) {
                nMonth = 4;
            } else if (sMonth.equals(mMonth05)
                    || sMonth.equals(mMonth05_abb)
                    || sMonth.equals(mMonth05_abb + ".")
                    || sMonth.equals(mMonth05_abb + ",")) {
                nMonth = 5;
            } else if (sMonth.equals(mMonth06)
                    || sMonth.equals(mMonth06_abb)
                    || sMonth.equals(mMonth06_abb + ".")
                    || sMonth.equals(mMonth06_abb + ",")) {
                nMonth = 6;
            } else if (sMonth.equals(mMonth07)
                    || sMonth.equals(mMonth07_abb)
                    || sMonth.equals(mMonth07_abb + ".")
                    || sMonth.equals(mMonth07_abb + ",")) {
                nMonth = 7;
            } else if (sMonth.equals(mMonth08)
                    || sMonth.equals(mMonth08_abb)
                    || sMonth.equals(mMonth08_abb + ".")
                    || sMonth.equals(mMonth08_abb + ",")) {
                nMonth = 8;
            } else if (sMonth.equals(mMonth09)
                    || sMonth.equals(mMonth09_abb)
                    || sMonth.equals(mMonth09_abb + ".")
                    || sMonth.equals(mMonth09_abb + ",")) {
                nMonth = 9;
            } else if (sMonth.equals(mMonth10)
                    || sMonth.equals(mMonth10_abb)
                    || sMonth.equals(mMonth10_abb + ".")
                    || sMonth.equals(mMonth10_abb + ",")) {
                nMonth = 10;
            } else if (sMonth.equals(mMonth11)
                    || sMonth.equals(mMonth11_abb)
                    || sMonth.equals(mMonth11_abb + ".")
                    || sMonth.equals(mMonth11_abb + ",")) {
                nMonth = 11;
            } else if (sMonth.equals(mMonth12)
                    || sMonth.equals(mMonth12_abb)
                    || sMonth.equals(mMonth12_abb + ".")
                    || sMonth.equals(mMonth12_abb + ",")) {
                nMonth = 12;
            }
            return nMonth;
        }

        /**
         * Maps a localized weekday name to its lowercase English entry by position, day01 to day07
         * giving index 0 to 6; any other string comes back unchanged.
         */
        static String getEnglishWeekDay(String weekday) {
            if (weekday.equals(mDay01)) {
                weekday = mArrDayOfWeek[0];
            } else if (weekday.equals(mDay02)) {
                weekday = mArrDayOfWeek[1];
            } else if (weekday.equals(mDay03)) {
                weekday = mArrDayOfWeek[2];
            } else if (weekday.equals(mDay04)) {
                weekday = mArrDayOfWeek[3];
            } else if (weekday.equals(mDay05)) {
                weekday = mArrDayOfWeek[4];
            } else if (weekday.equals(mDay06)) {
                weekday = mArrDayOfWeek[5];
            } else if (weekday.equals(mDay07)) {
                weekday = mArrDayOfWeek[6];
            }
            return weekday;
        }

    }

    /**
     * English counterpart with fixed names, used by the English branches; it is case-sensitive and
     * returns -1 for anything else. May has only its full form, since its abbreviation is the same
     * word.
     */
    static int getMonth(String sMonth) {
        int nMonth = -1;
        if (sMonth.equals("January")
                || sMonth.equals("Jan")
                || sMonth.equals("Jan.")
                || sMonth.equals("Jan,")) {
            nMonth = 1;
        } else if (sMonth.equals("February")
                || sMonth.equals("Feb")
                || sMonth.equals("Feb.")
                || sMonth.equals("Feb,")) {
            nMonth = 2;
        } else if (sMonth.equals("March")
                || sMonth.equals("Mar")
                || sMonth.equals("Mar.")
                || sMonth.equals("Mar,")) {
            nMonth = 3;
        } else if (sMonth.equals("April")
                || sMonth.equals("Apr")
                || sMonth.equals("Apr.")
                || sMonth.equals("Apr,")) {
            nMonth = 4;
        } else if (sMonth.equals("May")) {
            nMonth = 5;
        } else if (sMonth.equals("June")
                || sMonth.equals("Jun")
                || sMonth.equals("Jun.")
                || sMonth.equals("Jun,")) {
            nMonth = 6;
        } else if (sMonth.equals("July")
                || sMonth.equals("Jul")
                || sMonth.equals("Jul.")
                || sMonth.equals("Jul,")) {
            nMonth = 7;
        } else if (sMonth.equals("August")
                || sMonth.equals("Aug")
                || sMonth.equals("Aug.")
                || sMonth.equals("Aug,")) {
            nMonth = 8;
        } else if (sMonth.equals("September")
                || sMonth.equals("Sep")
                || sMonth.equals("Sep.")
                || sMonth.equals("Sep,")) {
            nMonth = 9;
        } else if (sMonth.equals("October")
                || sMonth.equals("Oct")
                || sMonth.equals("Oct.")
                || sMonth.equals("Oct,")) {
            nMonth = 10;
        } else if (sMonth.equals("November")
                || sMonth.equals("Nov")
                || sMonth.equals("Nov.")
                || sMonth.equals("Nov,")) {
            nMonth = 11;
        } else if (sMonth.equals("December")
                || sMonth.equals("Dec")
                || sMonth.equals("Dec.")
                || sMonth.equals("Dec,")) {
            nMonth = 12;
        }
        return nMonth;
    }

    /**
     * Maps each of seven escaped strings, in order, to mArrDayOfWeek index 0 to 6 and returns any
     * other string unchanged; koreanDateTime5Scheme tests whether the result differs from its
     * input.
     */
    static String getEnglishWeekDay(String weekday) {
        if (weekday.equals("\u00c0\u00cf\u00bf\u00e4\u00c0\u00cf")) {
            weekday = mArrDayOfWeek[0];
        } else if (weekday.equals("\u00bf\u00f9\u00bf\u00e4\u00c0\u00cf")) {
            weekday = mArrDayOfWeek[1];
        } else if (weekday.equals("\u00c8\u00ad\u00bf\u00e4\u00c0\u00cf")) {
            weekday = mArrDayOfWeek[2];
        } else if (weekday.equals("\u00bc\u00f6\u00bf\u00e4\u00c0\u00cf")) {
            weekday = mArrDayOfWeek[3];
        } else if (weekday.equals("\u00b8\u00f1\u00bf\u00e4\u00c0\u00cf")) {
            weekday = mArrDayOfWeek[4];
        } else if (weekday.equals("\u00b1\u00dd\u00bf\u00e4\u00c0\u00cf")) {
            weekday = mArrDayOfWeek[5];
        } else if (weekday.equals("\u00c5\u00e4\u00bf\u00e4\u00c0\u00cf")) {
            weekday = mArrDayOfWeek[6];
        }
        return weekday;
    }
}
