/*
 * Scans a memo's Spannable text with regular expressions for numeric dates and times, English
 * phrases, phrases built from locale resources and Korean phrases. Each match is rewritten into a
 * "year/month/day time" string and gets a clickable span whose dialog opens the calendar editor.
 * addLinks drives the flow: it stores the context and the memo's modified time in static fields,
 * builds the resource-based patterns through ResourceString, collects matches with gatherLinks,
 * keeps one link per text region with pruneOverlaps, then converts and attaches each match in
 * applyLink. Relative words such as today, tomorrow or a weekday are resolved against the stored
 * modified time, and toDate parses the rewritten string only when the user confirms the dialog.
 * All state is static and shared, so addLinks must run before showPopup or actionCalendar can use
 * the context.
 */
package com.samsung.android.app.memo.view.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.format.Time;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;

import com.samsung.android.app.memo.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds date and time expressions in memo text and turns them into
 * clickable spans that offer to add a calendar event.
 */
public class MemoLinkify {

    /**
     *
     * Bit field indicating which types of links should be matched.
     */
    public static final int DATE_TIME = 1 << 4;

    private static ForegroundColorSpan mforegroundColorSpan = new ForegroundColorSpan(Color.parseColor("#0070d2"));

    /**
     * Separator between a date and a time: one space or comma, optionally followed by one more
     * space, so "2014/12/25 10:00", "2014/12/25,10:00" and "2014/12/25, 10:00" all match.
     */
    private static final String SEPERATOR_FORMAT = "[ \\,][ ]?";

    /**
     * Four-digit year from 1800 through 2199; the century digits are limited to 18, 19, 20 or 21.
     */
    private static final String STANDARD_YEAR_FORMAT = "(18|19|20|21)\\d{2}";
    
    /**
     * Month 1 to 12, with or without a leading zero, e.g. "3", "03" or "12".
     */
    private static final String STANDARD_MONTH_FORMAT = "([1][0-2]|[1-9]|[0][1-9])";
    /**
     * Day 1 to 31, with or without a leading zero; the numeric patterns do not check the day
     * against the month, so "2014/02/31" still matches.
     */
    private static final String STANDARD_DAY_FORMAT = "([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])";

    /**
     * These western strings stay null until setWesternDateTimeFormat fills them from the current
     * resource strings, which addLinks does on every call.
     */
    private static String WESTERN_MONTH_DAY_FORMAT;
    private static String WESTERN_DAY_MONTH_FORMAT;
    private static String WESTERN_DATE_KEYWORD_FORMAT;
    private static String WESTERN_DAY_KEYWORD_FORMAT;
    private static String WESTERN_TIME_KEYWORD_FORMAT;

    /**
     * Compiled from the western strings on every addLinks call and null before the first one.
     */
    public static Pattern WESTERN_ONLY_DATE_PATTERN;
    public static Pattern WESTERN_DATE_TIME_PATTERN;
    public static Pattern WESTERN_TIME_DATE_PATTERN;
    public static Pattern WESTERN_DATE_KEYWORD_PATTERN;
    public static Pattern WESTERN_TIME_KEYWORD_PATTERN;

    /**
     * Matches a time in three forms: a 24-hour time from 13 to 24 with minutes ("14:30"), an hour
     * with am or pm and no minutes ("9pm", "10 AM"), or an hour 0 to 19 with minutes and an
     * optional am or pm ("9:05", "10:15 pm"). Minutes may be a single digit 1 to 9, and the am/pm
     * letters match in either case; toDate later lowercases them.
     */
    private static final String STANDARD_TIME_FORMAT = "(((([1][3-9])|([2][0-4]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))";

    /**
     * Matches a slash-separated date in three orders: year first ("2014/12/25"), month first
     * ("12/25/2014") or day first ("25/12/2014"). Which reading of a date that does not start with
     * the year wins is settled later in toDate, not here.
     */
    public static final Pattern STANDARD_ONLY_DATE_PATTERN = Pattern.compile("("
            + "(" + STANDARD_YEAR_FORMAT
            + "\\/" + STANDARD_MONTH_FORMAT
            + "\\/" + STANDARD_DAY_FORMAT
            + ")" + "|("
            + STANDARD_MONTH_FORMAT
            + "\\/" + STANDARD_DAY_FORMAT
            + "\\/" + STANDARD_YEAR_FORMAT
            + ")" + "|("
            + STANDARD_DAY_FORMAT
            + "\\/" + STANDARD_MONTH_FORMAT
            + "\\/" + STANDARD_YEAR_FORMAT
            + "))");
    /**
     * A bare time; applyLink places it on the date of the memo's modified time.
     */
    public static final Pattern STANDARD_ONLY_TIME_PATTERN = Pattern.compile(STANDARD_TIME_FORMAT);

    /**
     * A date in any of the three orders, the separator and a time, e.g. "12/25/2014, 10:00am".
     * This match is longer than the date-only and time-only matches inside it, so pruneOverlaps
     * keeps it and drops them.
     */
    public static final Pattern STANDARD_DATE_TIME_PATTERN = Pattern.compile("("
            + "(" + STANDARD_YEAR_FORMAT
            + "\\/" + STANDARD_MONTH_FORMAT
            + "\\/" + STANDARD_DAY_FORMAT
            + SEPERATOR_FORMAT
            + STANDARD_TIME_FORMAT + ")" + "|("
            + STANDARD_MONTH_FORMAT
            + "\\/" + STANDARD_DAY_FORMAT
            + "\\/" + STANDARD_YEAR_FORMAT
            + SEPERATOR_FORMAT
            + STANDARD_TIME_FORMAT + ")" + "|("
            + STANDARD_DAY_FORMAT
            + "\\/" + STANDARD_MONTH_FORMAT
            + "\\/" + STANDARD_YEAR_FORMAT
            + SEPERATOR_FORMAT
            + STANDARD_TIME_FORMAT + "))");

    /**
     * A time, the separator and then a date in any of the three orders, e.g. "10:00am 2014/12/25";
     * applyLink swaps the two parts back to date first.
     */
    public static final Pattern STANDARD_TIME_DATE_PATTERN = Pattern.compile("("
            + "(" + STANDARD_TIME_FORMAT
            + SEPERATOR_FORMAT
            + STANDARD_YEAR_FORMAT
            + "\\/" + STANDARD_MONTH_FORMAT
            + "\\/" + STANDARD_DAY_FORMAT + ")" + "|("
            + STANDARD_TIME_FORMAT
            + SEPERATOR_FORMAT
            + STANDARD_MONTH_FORMAT
            + "\\/" + STANDARD_DAY_FORMAT
            + "\\/" + STANDARD_YEAR_FORMAT + ")" + "|("
            + STANDARD_TIME_FORMAT
            + SEPERATOR_FORMAT
            + STANDARD_DAY_FORMAT
            + "\\/" + STANDARD_MONTH_FORMAT
            + "\\/" + STANDARD_YEAR_FORMAT + "))");
    /* ENGLISH PATTERN */


    private static final String ENGLISH_DAY_MONTH_FORMAT = "((0[1-9]"
            + "|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)"
            + "|[1][0-9](th)?"
            + "|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)"
            + "|3(0(th)?|1(st)?)) "
            + "((J(anuary|uly)|Ma(rch|y)|August|(Octo|Decem)ber)"
            + "|((J(an|ul)|Ma(r|y)|Aug|Oct|Dec)[\\.\\,]?))"
            + "|(0[1-9]"
            + "|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)"
            + "|[1][0-9](th)?"
            + "|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)"
            + "|30(th)?) "
            + "((April|June|(Sept|Nov)ember)"
            + "|((Apr|Jun|Sep|Nov)[\\.\\,]?))"
            + "|(0[1-9]"
            + "|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)"
            + "|[1][0-9](th)?"
            + "|2([1](st)?|[2](nd)?|[3](rd)?|[4-80](th)?)) "
            + "(February|Feb[\\.\\,]?)"
            + "|29(th)? "
            + "(February|Feb[\\.\\,]?)(?= "
            + "((0[48]|[2468][048]|[13579][26])00|[0-9]{2}(0[48]|[2468][048]|[13579][26]))))";
    /**
     * English month name then day, with per-month day limits: 31 for January, March, May, July,
     * August, October and December, 30 for April, June, September and November, and 28 for
     * February. "February 29" matches only when the lookahead sees a leap year next: a century
     * divisible by 400, or another year whose last two digits are divisible by 4 and are not 00.
     * So 2016 and 2000 pass and 1900 fails. Days may carry an ordinal suffix ("25th"), and
     * abbreviations may carry a trailing period or comma ("Dec.").
     */
    private static final String ENGLISH_MONTH_DAY_FORMAT = "(((J(anuary|uly)|Ma(rch|y)|August|(Octo|Decem)ber)"
            + "|((J(an|ul)|Ma(r|y)|Aug|Oct|Dec)[\\.\\,]?)) "
            + "(0[1-9]"
            + "|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)"
            + "|[1][0-9](th)?"
            + "|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)"
            + "|3(0(th)?|1(st)?))"
            + "|((April|June|(Sept|Nov)ember)"
            + "|((Apr|Jun|Sep|Nov)[\\.\\,]?)) "
            + "(0[1-9]"
            + "|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)"
            + "|[1][0-9](th)?"
            + "|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)"
            + "|30(th)?)"
            + "|(February|Feb[\\.\\,]?) "
            + "(0[1-9]"
            + "|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)"
            + "|[1][0-9](th)?"
            + "|2([1](st)?|[2](nd)?|[3](rd)?|[4-80](th)?))"
            + "|(February|Feb[\\.\\,]?) 29(th)?(?= "
            + "((0[48]|[2468][048]|[13579][26])00|[0-9]{2}(0[48]|[2468][048]|[13579][26]))))";

    /**
     * Relative day keywords. Only the first letter may be either case, so "Today" and "today"
     * match but "TODAY" does not.
     */
    private static final String ENGLISH_DATE_KEYWORD_FORMAT = "([tT](onight|oday|omorrow))";
    /**
     * English weekday names; as above, only the first letter may be either case.
     */
    private static final String ENGLISH_DAY_KEYWORD_FORMAT = "(([sS](unday|aterday))|([mM]onday)|([tT](uesday|hursday))|([wW]ednesday)|([fF]riday))";
    /**
     * A day-part word followed by an h:mm time whose hour is limited per word: morning 6 to 11,
     * afternoon 12 or 1 to 5, evening 6 to 10, night 8 to 12. The converters append "pm" to
     * afternoon, evening and night times, so "evening 7:30" becomes 19:30.
     */
    private static final String ENGLISH_TIME_KEYWORD_FORMAT = "((([mM]orning) ([0][6-9]|[1][0-1]|[6-9])(\\:)([0-5][0-9]|[1-9]))"
            + "|(([aA]fternoon) ([0][1-5]|[1][2]|[1-5])(\\:)([0-5][0-9]|[1-9]))"
            + "|(([eE]vening) ([0][6-9]|[1][0]|[6-9])(\\:)([0-5][0-9]|[1-9]))"
            + "|(([nN]ight) ([0][8-9]|[1][0-2]|[8-9])(\\:)([0-5][0-9]|[1-9])))";


    /**
     * An English month and day in either order, then a space and a year, e.g. "Dec. 25th 2014" or
     * "25 December 2014"; a comma between day and year is not accepted.
     */
    public static final Pattern ENGLISH_ONLY_DATE_PATTERN = Pattern.compile("(("
            + ENGLISH_MONTH_DAY_FORMAT + "|"
            + ENGLISH_DAY_MONTH_FORMAT +
            ") (18|19|20|21)\\d{2})");

    /**
     * The same dated text followed by the separator and a time, e.g. "January 25 2014 10:00am";
     * englishDateTime2Scheme rebuilds it.
     */
    public static final Pattern ENGLISH_DATE_TIME_PATTERN = Pattern.compile("("
            + ENGLISH_MONTH_DAY_FORMAT + "|"
            + ENGLISH_DAY_MONTH_FORMAT +
            ") (18|19|20|21)\\d{2}" + SEPERATOR_FORMAT + "(" + STANDARD_TIME_FORMAT + ")");

    /**
     * A time, the separator, then the English date with its year, e.g. "10:00am, January 25 2014";
     * englishDateTime3Scheme rebuilds it.
     */
    public static final Pattern ENGLISH_TIME_DATE_PATTERN = Pattern.compile("(" +
            STANDARD_TIME_FORMAT + SEPERATOR_FORMAT
            + "(" + ENGLISH_MONTH_DAY_FORMAT + "|"
            + ENGLISH_DAY_MONTH_FORMAT + ")"
            + " (18|19|20|21)\\d{2})");

    /**
     * Today, Tonight or Tomorrow with an optional time after the separator, e.g. "Tomorrow 9pm".
     */
    public static final Pattern ENGLISH_DATE_KEYWORD_PATTERN = Pattern.compile("(" + ENGLISH_DATE_KEYWORD_FORMAT + "(" + SEPERATOR_FORMAT + "(" + STANDARD_TIME_FORMAT + "))?)");

    /**
     * A weekday followed by either a plain time ("Friday 10:00am") or a day-part phrase ("Monday
     * morning 9:30"); englishDateTime5Scheme resolves it to the next such weekday.
     */
    public static final Pattern ENGLISH_TIME_KEYWORD_PATTERN = Pattern.compile("("
            + ENGLISH_DAY_KEYWORD_FORMAT + SEPERATOR_FORMAT
            + "((" + STANDARD_TIME_FORMAT + ")|(" + ENGLISH_TIME_KEYWORD_FORMAT + ")))");

    /**
     * Builds the western month, weekday and day-part formats from ResourceString and compiles the
     * five western patterns. The resource strings are joined into the expressions as they are,
     * without quoting, so any regex metacharacter in a translation acts as syntax. The month-day
     * and day-month formats repeat the English structure, including the per-month day limits and
     * the leap-year lookahead.
     */
    private static void setWesternDateTimeFormat() {

    	// Loads every resource string from mContext before anything below reads them, so mContext
    	// must already be set, which addLinks does first. init also builds the Korean keyword
    	// pattern.
    	ResourceString.init(mContext);

    	String sMonth01 = ResourceString.mMonth01;
    	String sMonth02 = ResourceString.mMonth02;
    	String sMonth03 = ResourceString.mMonth03;
    	String sMonth04 = ResourceString.mMonth04;
    	String sMonth05 = ResourceString.mMonth05;
    	String sMonth06 = ResourceString.mMonth06;
    	String sMonth07 = ResourceString.mMonth07;
    	String sMonth08 = ResourceString.mMonth08;
    	String sMonth09 = ResourceString.mMonth09;
    	String sMonth10 = ResourceString.mMonth10;
    	String sMonth11 = ResourceString.mMonth11;
    	String sMonth12 = ResourceString.mMonth12;

    	String sMonth01_abb = ResourceString.mMonth01_abb;
    	String sMonth02_abb = ResourceString.mMonth02_abb;
    	String sMonth03_abb = ResourceString.mMonth03_abb;
    	String sMonth04_abb = ResourceString.mMonth04_abb;
    	String sMonth05_abb = ResourceString.mMonth05_abb;
    	String sMonth06_abb = ResourceString.mMonth06_abb;
    	String sMonth07_abb = ResourceString.mMonth07_abb;
    	String sMonth08_abb = ResourceString.mMonth08_abb;
    	String sMonth09_abb = ResourceString.mMonth09_abb;
    	String sMonth10_abb = ResourceString.mMonth10_abb;
    	String sMonth11_abb = ResourceString.mMonth11_abb;
    	String sMonth12_abb = ResourceString.mMonth12_abb;

    	// Localized month then day. The months are grouped by length exactly as in the English
    	// format, and the resource number is taken as the month number, as ResourceString.getMonth
    	// also does.
    	WESTERN_MONTH_DAY_FORMAT = "(((" + sMonth01 + "|" + sMonth07 + "|" + sMonth03 + "|" + sMonth05 + "|" + sMonth08 + "|" + sMonth10 + "|" + sMonth12 + ")"
    			+ "|((" + sMonth01_abb + "|" + sMonth07_abb + "|" + sMonth03_abb + "|" + sMonth05_abb + "|" + sMonth08_abb + "|" + sMonth10_abb + "|" + sMonth12_abb + ")[\\.\\,]?))" + " "
    			+ "(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|3(0(th)?|1(st)?))"
    			+ "|((" + sMonth04 + "|" + sMonth06 + "|" + sMonth09 + "|" + sMonth11 + ")" 
    			+ "|((" + sMonth04_abb + "|" + sMonth06_abb + "|" + sMonth09_abb + "|" + sMonth11_abb + ")[\\.\\,]?))" + " "
    			+ "(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|30(th)?)"
    			+ "|(" + sMonth02 + "|" + sMonth02_abb + "[\\.\\,]?) "
    			+ "(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|2([1](st)?|[2](nd)?|[3](rd)?|[4-80](th)?))"
    			+ "|(" + sMonth02 + "|" + sMonth02_abb + "[\\.\\,]?)" + " 29(th)?" + "(?= ((0[48]|[2468][048]|[13579][26])00|[0-9]{2}(0[48]|[2468][048]|[13579][26]))))";
    	
    	// Localized day then month, with the same month groups and day limits as
    	// WESTERN_MONTH_DAY_FORMAT.
    	WESTERN_DAY_MONTH_FORMAT = "((0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|3(0(th)?|1(st)?)) "
    			+ "((" + sMonth01 + "|" + sMonth07 + "|" + sMonth03+ "|" + sMonth05 + "|" + sMonth08 + "|" + sMonth10 + "|" + sMonth12 + ")"
    			+ "|((" + sMonth01_abb + "|" + sMonth07_abb + "|" + sMonth03_abb + "|" + sMonth05_abb + "|" + sMonth08_abb + "|" + sMonth10_abb + "|" +  sMonth12_abb + ")[\\.\\,]?))"
    			+ "|(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|30(th)?) "
    			+ "((" + sMonth04 + "|" + sMonth06 + "|" + sMonth09 + "|" + sMonth11 + ")"
    			+ "|((" + sMonth04_abb + "|" + sMonth06_abb + "|" + sMonth09_abb + "|" +  sMonth11_abb + ")[\\.\\,]?))"
    			+ "|(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|2([1](st)?|[2](nd)?|[3](rd)?|[4-80](th)?)) "
    			+ "(" + sMonth02 + "|" + sMonth02_abb + "[\\.\\,]?)"
    			+ "|" + "29(th)? " + "(" + sMonth02 + "|" + sMonth02_abb + "[\\.\\,]?)(?= "
    			+ "((0[48]|[2468][048]|[13579][26])00|[0-9]{2}(0[48]|[2468][048]|[13579][26]))))";


    	//western Keyword Pattern

    	WESTERN_DATE_KEYWORD_FORMAT = "((" + ResourceString.mTonight + "|" + ResourceString.mToday + "|" + ResourceString.mTomorrow + "|"
    			+ ResourceString.mTonight.toLowerCase(Locale.US) + "|" + ResourceString.mToday.toLowerCase(Locale.US) + "|" + ResourceString.mTomorrow.toLowerCase(Locale.US) +"))";
    	// Weekday names appear only in their resource form. Unlike the date and day-part keywords,
    	// they get no US-lowercased variant, so their case must match the resource exactly.
    	WESTERN_DAY_KEYWORD_FORMAT = "((" + ResourceString.mDay01  + "|" + ResourceString.mDay02  + "|" + ResourceString.mDay03  + "|"
    			+ ResourceString.mDay04  + "|" + ResourceString.mDay05  + "|" + ResourceString.mDay06  + "|" + ResourceString.mDay07  + ")" + ")";
    	// A day-part word, in resource form or US-lowercased, followed by h:mm with the same
    	// per-word hour limits as the English version.
    	WESTERN_TIME_KEYWORD_FORMAT = "(((" + ResourceString.mMorning  + "|" + ResourceString.mMorning.toLowerCase(Locale.US)  + ") ([0][6-9]|[1][0-1]|[6-9])(\\:)([0-5][0-9]|[1-9]))"
    			+ "|((" + ResourceString.mAfternoon  + "|" + ResourceString.mAfternoon.toLowerCase(Locale.US)  + ") ([0][1-5]|[1][2]|[1-5])(\\:)([0-5][0-9]|[1-9]))"
    			+ "|((" + ResourceString.mEvening  + "|" + ResourceString.mEvening.toLowerCase(Locale.US)  + ") ([0][6-9]|[1][0]|[6-9])(\\:)([0-5][0-9]|[1-9]))"
    			+ "|((" + ResourceString.mNight  + "|" + ResourceString.mNight.toLowerCase(Locale.US)  + ") ([0][8-9]|[1][0-2]|[8-9])(\\:)([0-5][0-9]|[1-9])))";

    	// The five western patterns have the same shape as the English ones and differ only in the
    	// localized words.
    	WESTERN_ONLY_DATE_PATTERN = Pattern.compile(
    			"(("+ WESTERN_MONTH_DAY_FORMAT + "|" 
    			+ WESTERN_DAY_MONTH_FORMAT     
    			+") (18|19|20|21)\\d{2})");
    	WESTERN_DATE_TIME_PATTERN = Pattern.compile("("
    			+ WESTERN_MONTH_DAY_FORMAT + "|"
    			+ WESTERN_DAY_MONTH_FORMAT +
    			") (18|19|20|21)\\d{2}" + SEPERATOR_FORMAT + "(" + STANDARD_TIME_FORMAT + ")");
    	WESTERN_TIME_DATE_PATTERN = Pattern.compile("(" +
    			STANDARD_TIME_FORMAT + SEPERATOR_FORMAT
    			+ "(" + WESTERN_MONTH_DAY_FORMAT + "|"
    			+ WESTERN_DAY_MONTH_FORMAT + ")"
    			+ " (18|19|20|21)\\d{2})");
    	WESTERN_DATE_KEYWORD_PATTERN = Pattern.compile("(" + WESTERN_DATE_KEYWORD_FORMAT + "(" + SEPERATOR_FORMAT + "(" + STANDARD_TIME_FORMAT + "))?)");
    	WESTERN_TIME_KEYWORD_PATTERN = Pattern.compile("("
    			+ WESTERN_DAY_KEYWORD_FORMAT + SEPERATOR_FORMAT
    			+ "((" + STANDARD_TIME_FORMAT + ")|(" + WESTERN_TIME_KEYWORD_FORMAT + ")))");
    }

    /* KOREAN PATTERN */
    private static final String KOREAN_TIME_FORMAT = "((([0-1][0-9]|[1-9]|([2][0-4]))시)[ ]?(([0-5][0-9]|[1-9])분)?)";
    /**
     * Korean date: year, month and day, each followed by its suffix character and separated by
     * single spaces, with the same numeric ranges as the standard formats.
     */
    private static final String KOREAN_DATE_FORMAT = "(18|19|20|21)\\d{2}년 ([1][0-2]|[1-9]|[0][1-9])월 ([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])일";

    public static final Pattern KOREAN_ONLY_DATE_PATTERN = Pattern.compile("(" + KOREAN_DATE_FORMAT + ")");
    /**
     * Korean date, the separator, then a time in Korean suffix form or standard form.
     */
    public static final Pattern KOREAN_DATE_TIME_PATTERN = Pattern.compile("(" + KOREAN_DATE_FORMAT
            + SEPERATOR_FORMAT + "(" + KOREAN_TIME_FORMAT + "|" + STANDARD_TIME_FORMAT
            			+ "))");
    /**
     * A time in either form, the separator, then the Korean date; applyLink moves the date to the
     * front.
     */
    public static final Pattern KOREAN_TIME_DATE_PATTERN = Pattern.compile("((" + KOREAN_TIME_FORMAT + "|" + STANDARD_TIME_FORMAT + ")"
            + SEPERATOR_FORMAT + KOREAN_DATE_FORMAT + ")");
    /**
     * Set by ResourceString.init from resource strings; null before the first init.
     */
    private static String KOREAN_DAY_KEYWORD_FORMAT;
    private static String KOREAN_TIME_KEYWORD_FORMAT;
    private static String KOREAN_DATE_KEYWORD_FORMAT;

    /**
     * Compiled in ResourceString.init, so it is null until addLinks has run once.
     */
    public static Pattern KOREAN_DATE_KEYWORD_PATTERN;
    public static Pattern KOREAN_TIME_KEYWORD_PATTERN = Pattern.compile("(("
            + KOREAN_DAY_KEYWORD_FORMAT + SEPERATOR_FORMAT
            + STANDARD_TIME_FORMAT + ")"
            + "|(("+ KOREAN_DAY_KEYWORD_FORMAT + SEPERATOR_FORMAT + ")?"+ KOREAN_TIME_KEYWORD_FORMAT +")"
            + "|(" + KOREAN_DAY_KEYWORD_FORMAT + SEPERATOR_FORMAT + KOREAN_TIME_FORMAT + "))");
    /**
     * A Korean hour with optional minutes, e.g. "10시 30분"; applyLink adds the modified date to it.
     */
    public static final Pattern KOREAN_ONLY_TIME_PATTERN = Pattern.compile("(" + KOREAN_TIME_FORMAT + ")");


    //Weekday names, Sunday first
    static String[] mArrDayOfWeek = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

    /**
     * Scheme prefixes that makeUrl adds to the matches, one per pattern. applyLink finds the
     * originating pattern with startsWith, so no prefix may begin with another. addLinks later
     * drops everything through "://" to compare the date text with phone links.
     */
    private static final String STANDARD_DATE_TIME_3_SCHEME = "standard_date_time_3://";
    private static final String STANDARD_DATE_TIME_1_SCHEME = "standard_date_time_1://";
    private static final String STANDARD_DATE_TIME_2_SCHEME = "standard_data_time_2://";
    private static final String STANDARD_DATE_TIME_4_SCHEME = "standard_date_time_4://";

    private static final String ENGLISH_DATE_TIME_1_SCHEME = "english_date_time_1://";
    private static final String ENGLISH_DATE_TIME_2_SCHEME = "english_date_time_2://";
    private static final String ENGLISH_DATE_TIME_3_SCHEME = "english_date_time_3://";
    private static final String ENGLISH_DATE_TIME_4_SCHEME = "english_date_time_4://";
    private static final String ENGLISH_DATE_TIME_5_SCHEME = "english_date_time_5://";

    private static final String KOREAN_DATE_TIME_1_SCHEME = "korean_date_time_1://";
    private static final String KOREAN_DATE_TIME_2_SCHEME = "korean_date_time_2://";
    private static final String KOREAN_DATE_TIME_3_SCHEME = "korean_date_time_3://";
    private static final String KOREAN_DATE_TIME_4_SCHEME = "korean_date_time_4://";
    private static final String KOREAN_DATE_TIME_5_SCHEME = "korean_date_time_5://";
    private static final String KOREAN_DATE_TIME_6_SCHEME = "korean_date_time_6://";

    private static final String WESTERN_DATE_TIME_1_SCHEME = "western_date_time_1://";
    private static final String WESTERN_DATE_TIME_2_SCHEME = "western_date_time_2://";
    private static final String WESTERN_DATE_TIME_3_SCHEME = "western_date_time_3://";
    private static final String WESTERN_DATE_TIME_4_SCHEME = "western_date_time_4://";
    private static final String WESTERN_DATE_TIME_5_SCHEME = "western_date_time_5://";

    /**
     * Base time in epoch milliseconds for relative dates. The keyword and weekday branches of
     * applyLink advance it by whole days, so addLinks resets it to the memo's modified time before
     * each link.
     */
    private static long mModifiedTime;    

    /**
     * Span created by the most recent applyLink call, i.e. the last link of the latest addLinks
     * run; actionCalendar reads it.
     */
    private static InternalURLSpan mInternalURLSpan = null;
    /**
     * Context shared by the pattern builders, showPopup and toDate; addLinks sets it and
     * releaseObject clears it.
     */
    private static Context mContext = null;

    /**
     * Find the date,time in the spannable text and add a clickable link that offers
     * to add a calendar event.
     *
     * @param text Spannable whose text is to be marked-up with links.
     * @param mask Mask to define which kinds of links will be searched.
     *
     * @return True if at least one link is found and applied.
     *
     */
    public static final boolean addLinks(Spannable text, int mask, final Context context, long modifiedTime) {
        // Set before the mask check, so even a call with mask 0 replaces the shared context and
        // base time.
        mContext = context;
        mModifiedTime = modifiedTime;
        // A zero mask returns at once. A nonzero mask without DATE_TIME still runs the setup and
        // pruning, but it gathers nothing and returns false.
        if (mask == 0) {
            return false;
        }
        // Must come before the gathering below: it fills the western patterns and, through
        // ResourceString.init, the Korean keyword pattern, which would otherwise still be null on
        // the first call.
        setWesternDateTimeFormat();

        // Existing URL spans are captured before any link is added. InternalURLSpan is a
        // ClickableSpan, not a URLSpan, so the spans added below would not appear here anyway.
        URLSpan[] old = text.getSpans(0, text.length(), URLSpan.class);
        ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();

        // The numeric and English patterns run for every locale. Their matches may overlap, and
        // pruneOverlaps resolves that.
        if ((mask & DATE_TIME) != 0) {
            /* Find Standard useful patterns */
            gatherLinks(links, text, STANDARD_ONLY_DATE_PATTERN, new String[]{ STANDARD_DATE_TIME_1_SCHEME });
            gatherLinks(links, text, STANDARD_ONLY_TIME_PATTERN, new String[]{ STANDARD_DATE_TIME_2_SCHEME });
            gatherLinks(links, text, STANDARD_DATE_TIME_PATTERN, new String[]{ STANDARD_DATE_TIME_3_SCHEME });
            gatherLinks(links, text, STANDARD_TIME_DATE_PATTERN, new String[]{ STANDARD_DATE_TIME_4_SCHEME });

            /* Find English useful patterns */
            gatherLinks(links, text, ENGLISH_ONLY_DATE_PATTERN, new String[]{ ENGLISH_DATE_TIME_1_SCHEME });
            gatherLinks(links, text, ENGLISH_DATE_TIME_PATTERN, new String[]{ ENGLISH_DATE_TIME_2_SCHEME });
            gatherLinks(links, text, ENGLISH_TIME_DATE_PATTERN, new String[]{ ENGLISH_DATE_TIME_3_SCHEME });
            gatherLinks(links, text, ENGLISH_DATE_KEYWORD_PATTERN, new String[]{ ENGLISH_DATE_TIME_4_SCHEME });
            gatherLinks(links, text, ENGLISH_TIME_KEYWORD_PATTERN, new String[]{ ENGLISH_DATE_TIME_5_SCHEME });

            // The language decides which extra patterns run: French adds the five western patterns
            // and Korean adds five Korean ones. The other listed languages, and any unlisted one,
            // keep only the numeric and English matches.
            String currentLanguage = mContext.getResources().getConfiguration().locale.getLanguage();
            if ("cs".equals(currentLanguage)
            		|| "da".equals(currentLanguage)
            		|| "de".equals(currentLanguage)
            		|| "es".equals(currentLanguage)) {
            	
            } else if ("fr".equals(currentLanguage)) {
            	/* Find Western useful patterns */
                gatherLinks(links, text, WESTERN_ONLY_DATE_PATTERN, new String[]{ WESTERN_DATE_TIME_1_SCHEME });
                gatherLinks(links, text, WESTERN_DATE_TIME_PATTERN, new String[]{ WESTERN_DATE_TIME_2_SCHEME });
                gatherLinks(links, text, WESTERN_TIME_DATE_PATTERN, new String[]{ WESTERN_DATE_TIME_3_SCHEME });
                gatherLinks(links, text, WESTERN_DATE_KEYWORD_PATTERN, new String[]{ WESTERN_DATE_TIME_4_SCHEME });
                gatherLinks(links, text, WESTERN_TIME_KEYWORD_PATTERN, new String[]{ WESTERN_DATE_TIME_5_SCHEME });
            } else if ("hr".equals(currentLanguage)
            		|| "it".equals(currentLanguage)
            		|| "lv".equals(currentLanguage)
            		|| "lt".equals(currentLanguage)
            		|| "hu".equals(currentLanguage)
            		|| "nl".equals(currentLanguage)
            		|| "pl".equals(currentLanguage)
            		|| "pt".equals(currentLanguage)
            		|| "ro".equals(currentLanguage)
            		|| "sk".equals(currentLanguage)
            		|| "sl".equals(currentLanguage)
            		|| "fi".equals(currentLanguage)
            		|| "sv".equals(currentLanguage)
            		|| "tr".equals(currentLanguage)
            		|| "el".equals(currentLanguage)
            		|| "bg".equals(currentLanguage)
            		|| "ru".equals(currentLanguage)
            		|| "sr".equals(currentLanguage)
            		|| "uk".equals(currentLanguage)) {
            } else if (currentLanguage.equals(Locale.KOREAN.getLanguage())) {        
                /* Find Korean useful patterns */
                gatherLinks(links, text, KOREAN_ONLY_DATE_PATTERN, new String[]{ KOREAN_DATE_TIME_1_SCHEME });
                gatherLinks(links, text, KOREAN_DATE_TIME_PATTERN, new String[]{ KOREAN_DATE_TIME_2_SCHEME });
                gatherLinks(links, text, KOREAN_TIME_DATE_PATTERN, new String[]{ KOREAN_DATE_TIME_3_SCHEME });
                gatherLinks(links, text, KOREAN_DATE_KEYWORD_PATTERN, new String[]{ KOREAN_DATE_TIME_4_SCHEME });
                gatherLinks(links, text, KOREAN_ONLY_TIME_PATTERN, new String[]{ KOREAN_DATE_TIME_6_SCHEME });
            }
        }

        // After sorting, overlapping matches from different patterns are reduced so that a region
        // of text normally gets one link, the longest.
        pruneOverlaps(links);

        // With no match left, no span is added and no phone span is removed.
        if (links.size() == 0) {
            return false;
        }

        for (LinkSpec link: links) {
            // Resets the base time because the tomorrow and weekday branches of applyLink add days
            // to it; without the reset, a second "tomorrow" in the same memo would land two days
            // ahead.
            mModifiedTime = modifiedTime;
            applyLink(link.mUrl, link.mStart, link.mEnd, text);
            
            // if the link overlaps a telephone number, remove the tel URLSpan.
			String dateLink = link.mUrl.substring(link.mUrl.indexOf("://") + "://".length()).replaceAll("\\p{Space}", "");
            // Walks the spans found before linking and looks only at those whose URL is "tel:"
            // plus a number. Such a span is removed when its number appears in the compacted date
            // text (e.g. "tel:2014" against "2014/12/2510:00"), or when it starts at or before
            // this link's start and ends at or after it.
            for(int i=old.length-1; i>=0; i--) {
				String oldUrl = old[i].getURL();
				if (oldUrl.startsWith("tel:")) {
					oldUrl = oldUrl.substring("tel:".length());
					if (dateLink.contains(oldUrl) || (text.getSpanEnd(old[i]) >= link.mStart && text.getSpanStart(old[i]) <= link.mStart)) {
						text.removeSpan(old[i]);
						continue;
					}
				}
            }
        }

        return true;
    }

    /**
     * 
     * release Object
     */
    public static void releaseObject() {
    	// Drops the context references held by ResourceString and by this class. The built
    	// patterns and strings remain until the next addLinks rebuilds them.
    	ResourceString.releaseObject();
    	mContext = null;
    }

    /**
     * Returns an unshown dialog for the span created last by applyLink, or null when no link has
     * been applied since the class was loaded.
     */
    public static AlertDialog actionCalendar() {

        if(mInternalURLSpan == null)
            return null;

        return showPopup(mInternalURLSpan.mTime, mInternalURLSpan.mIsAllDay, mInternalURLSpan.mDesc);
    }

    /**
     * 
     * Builds the "add to calendar" confirmation dialog.
     * @return the created dialog
     */
    protected static AlertDialog showPopup(String mTime,boolean mIsAllDay,String mDesc) {
        // Reads the strings and builds the dialog from the static mContext, so addLinks must have
        // set it since the last releaseObject.
        String title = mContext.getString(R.string.add_to_calendar_title);
        String message = mContext.getString(R.string.add_to_calendar_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(title);
        builder.setMessage(message);
        // Consumes the menu key only on a long press; other keys and a short menu press fall
        // through to the dialog's default handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                boolean result = false;
                switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    result = event.isLongPress();
                    break;
                default:
                    break;
                }
                return result;
            }
        });
        // Copies the arguments into final locals for the anonymous listener; the time string is
        // parsed only when the user confirms.
        final String eventTime = mTime;
        final boolean eventAllDay = mIsAllDay;
        final String eventDesc = mDesc;
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // An ACTION_EDIT on the event item type opens a calendar event editor filled with
                // the start time, the all-day flag and the whole memo text as description.
                intent.setAction(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                // toDate turns the normalized string into the start time; a string it cannot parse
                // yields the current time instead.
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, toDate(eventTime).getTime());
                intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, eventAllDay);
                intent.putExtra(CalendarContract.Events.DESCRIPTION, eventDesc);
                
                mContext.startActivity(intent);
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            // Does nothing; the dialog closes on its own after a button click.
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Returned unshown: InternalURLSpan.onClick shows it, while actionCalendar leaves that to
        // its caller.
        AlertDialog addToCalendarConfirmDialog = builder.create();

        return addToCalendarConfirmDialog;

    }

    /**
     * Rewrites one scheme-prefixed match into the string later handed to toDate, usually
     * "yyyy/M/d" plus an optional time such as "10:00", "10:00am" or "8pm". It records whether the
     * event is all-day and attaches a new InternalURLSpan over start..end. The relative branches
     * read mModifiedTime and may advance it.
     */
    private static final void applyLink(String url, int start, int end, Spannable text) {

        String sTime = url;
        // Formats the base time as year/month/day for the relative and time-only branches. It uses
        // the default locale, unlike the day-name formatter below.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        // Gives the short weekday name in English. The weekday helpers match it against
        // mArrDayOfWeek.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.US);
        // Set only for date-only results and for a keyword with no time other than tonight.
        Boolean isAllDay = false;

        // Each call replaces the shared mInternalURLSpan with the new span.
        mInternalURLSpan = new InternalURLSpan(mContext);
        // The description is the full memo text, not just the matched part.
        mInternalURLSpan.setDescription(text.toString());
        if (sTime.startsWith(STANDARD_DATE_TIME_1_SCHEME)) { //date only : 2014/12/25
            // Gets a midnight time so that toDate always sees hour and minute fields, e.g.
            // "2014/12/25 00:00".
            isAllDay = true;
            sTime = sTime.substring(STANDARD_DATE_TIME_1_SCHEME.length()) + " 00:00";
        } else if (sTime.startsWith(STANDARD_DATE_TIME_2_SCHEME)) { //00:00 HH:mm
            sTime = sTime.substring(STANDARD_DATE_TIME_2_SCHEME.length());
            // Time only: the base date is put in front, e.g. "10:30" on a memo modified 2014/12/25
            // gives "2014/12/25 10:30".
            StringBuffer sbTime = new StringBuffer(dateFormat.format(mModifiedTime));
            sTime = sbTime.append(' ').append(sTime).toString();
        } else if (sTime.startsWith(STANDARD_DATE_TIME_3_SCHEME)) { //date time : 2014/12/25 00:00
            // Date then time is already in the order toDate expects, so only the scheme is
            // removed.
            sTime = sTime.substring(STANDARD_DATE_TIME_3_SCHEME.length());
        } else if (sTime.startsWith(STANDARD_DATE_TIME_4_SCHEME)) { //time date : 00:00 2014/12/25
            sTime = sTime.substring(STANDARD_DATE_TIME_4_SCHEME.length());
            // Joins am/pm to the time, turns commas into spaces and collapses runs of spaces, so
            // the split gives exactly two tokens, which are then swapped. E.g. "10:00 AM,
            // 12/25/2014" becomes "12/25/2014 10:00am".
            sTime = sTime.toLowerCase(Locale.US);
            sTime = sTime.replace(" am", "am");
            sTime = sTime.replace(" pm", "pm");
            sTime = sTime.replace(",", " ").trim().replaceAll("\\s+", " ");
            String[] temp = sTime.split(" ");
            sTime = temp[1] + " " + temp[0];
        } else if (sTime.startsWith(ENGLISH_DATE_TIME_1_SCHEME)) { //date only : January 25 2014
            isAllDay = true;
            String month = "";
            String day = "";
            sTime = sTime.substring(ENGLISH_DATE_TIME_1_SCHEME.length());
            // Commas and periods are dropped so the split gives exactly day, month and year
            // tokens, e.g. "25 Dec. 2014" becomes "25 Dec 2014".
            sTime = sTime.replace(",", "");
            sTime = sTime.replace(".", "");
            String[] temp = sTime.split(" ");
            // The month is the first or the second token, and the other one of the two is the day.
            // Math.abs(i - 1) picks index 1 when the month is at 0 and index 0 when it is at 1.
            for (int i = 0; i < 2; i++) {
            	if (getMonth(temp[i]) > 0) {
            		month = Integer.toString(getMonth(temp[i]));
            		day = temp[Math.abs(i - 1)];
            		// A day of three or more characters carries a two-letter ordinal suffix, which
            		// is cut off: "25th" gives "25" and "1st" gives "1".
            		if (day.length() >= 3) {
            			day = day.substring(0, day.length() - 2);
            		}
            		break;
            	}
            }
            String year = temp[2];
			// E.g. "January 25th 2014" gives "2014/1/25 00:00"; toDate pads the one-digit month.
			sTime = year + "/" + month + "/" + day + " 00:00";
        } else if (sTime.startsWith(ENGLISH_DATE_TIME_2_SCHEME)) { //date time : January 25 2014 10:00am
			sTime = englishDateTime2Scheme(sTime);
        } else if (sTime.startsWith(ENGLISH_DATE_TIME_3_SCHEME)) { //time date : 10:00am January 25 2014
			sTime = englishDateTime3Scheme(sTime);
        } else if (sTime.startsWith(ENGLISH_DATE_TIME_4_SCHEME)) { //Today, Tonight, Tomorrow..
        	sTime = sTime.substring(ENGLISH_DATE_TIME_4_SCHEME.length());
        	String[] temp = sTime.split(" ");
        	// Tomorrow adds one day (86,400,000 ms) to the base time before it is formatted.
        	if (sTime.toLowerCase(Locale.US).startsWith("tomorrow")) {
        		mModifiedTime += 24*60*60*1000;
        	}
        	// A keyword alone: tonight becomes 8pm on the base date, while today or tomorrow
        	// becomes an all-day event at midnight.
        	if (temp.length == 1) {
        		if (sTime.toLowerCase(Locale.US).startsWith("tonight")) {
        			sTime = (dateFormat.format(mModifiedTime)) + " 8pm";
        		} else {
        			sTime = (dateFormat.format(mModifiedTime)) + " 00:00";
        			isAllDay = true;
        		}
    		} else {
	        	// With a time, each token after the keyword is appended to the base date, e.g.
	        	// "Tomorrow 9pm" gives the next day's date followed by " 9pm".
	        	sTime = dateFormat.format(mModifiedTime);
	        	StringBuffer sbTime = new StringBuffer(sTime);
	        	for (int i = 1; i < temp.length; i++) {
	        		sbTime = sbTime.append(' ');
	        		sbTime = sbTime.append(temp[i]);
	        	}
	        	sTime = sbTime.toString();
        	}
        } else if (sTime.startsWith(ENGLISH_DATE_TIME_5_SCHEME)) { //Day Morning..
        	sTime = englishDateTime5Scheme(sTime, dateFormat, dayFormat);
        } else if (sTime.startsWith(KOREAN_DATE_TIME_1_SCHEME)) { //date only
            isAllDay = true;
            sTime = sTime.substring(KOREAN_DATE_TIME_1_SCHEME.length());
            // The year and month suffixes with their following spaces become slashes and the day
            // suffix is dropped, giving "yyyy/M/d 00:00".
            sTime = sTime.replace("년 ", "/");
            sTime = sTime.replace("월 ", "/");
            sTime = sTime.replace("일", "");
            sTime = sTime + " 00:00";
        } else if (sTime.startsWith(KOREAN_DATE_TIME_2_SCHEME)) { //date time
            sTime = sTime.substring(KOREAN_DATE_TIME_2_SCHEME.length());
            sTime = sTime.replace("년 ", "/");
            sTime = sTime.replace("월 ", "/");
            // The day suffix and its space become one space, the hour suffix becomes a colon and
            // the minute suffix is dropped. An hour without minutes leaves a trailing colon, which
            // toDate completes with "00".
            sTime = sTime.replace("일 ", " ");
            sTime = sTime.replace("시", ":");
            sTime = sTime.replace("분", "");
        } else if (sTime.startsWith(KOREAN_DATE_TIME_3_SCHEME)) { //time date
            sTime = sTime.substring(KOREAN_DATE_TIME_3_SCHEME.length());
            sTime = sTime.replace("년 ", "/");
            sTime = sTime.replace("월 ", "/");
            sTime = sTime.replace("일", " ");
            sTime = sTime.replace("시", ":");
            sTime = sTime.replace("분", "");
            // The date begins four characters before the first slash, at the four-digit year. The
            // date part moves to the front, and the time part follows without the one separator
            // character just before the year. toDate later strips the commas and extra spaces this
            // leaves.
            int sepIndex = sTime.indexOf('/') - 4;
            sTime = sTime.substring(sepIndex, sTime.length()) + " " + sTime.substring(0, sepIndex - 1);
        } else if (sTime.startsWith(KOREAN_DATE_TIME_4_SCHEME)) { //today, tomorrow..
            sTime = sTime.substring(KOREAN_DATE_TIME_4_SCHEME.length());
            // An hour suffix with a following space becomes a colon first, so "10시 30분" turns into
            // "10:30" rather than "10: 30"; a bare hour suffix then becomes a colon.
            sTime = sTime.replace("시 ", ":");
            sTime = sTime.replace("분", "");
            sTime = sTime.replace("시", ":");
            String[] temp = sTime.split(" ");
            // Tomorrow is found by a case-sensitive prefix match against the resource string.
            if (sTime.startsWith(ResourceString.mTomorrow)) {
        		mModifiedTime += 24*60*60*1000;
        	}
        	if (temp.length == 1) {
        		sTime = (dateFormat.format(mModifiedTime)) + " 00:00";
    			isAllDay = true;
        	} else {
	        	sTime = dateFormat.format(mModifiedTime);
	        	StringBuilder sb = new StringBuilder();
	        	sb.append(sTime);
	        	for (int i = 1; i < temp.length; i++) {
	        		sb.append(" ");
	        		sb.append(temp[i]);
	        	}
	        	sTime = sb.toString();
        	}
        } else if (sTime.startsWith(KOREAN_DATE_TIME_5_SCHEME)) { //Day Morning..
            sTime = koreanDateTime5Scheme(sTime, dateFormat, dayFormat);
        } else if (sTime.startsWith(KOREAN_DATE_TIME_6_SCHEME)) { //time only
            sTime = sTime.substring(KOREAN_DATE_TIME_6_SCHEME.length());
            sTime = sTime.replace("시 ", ":");
            sTime = sTime.replace("분", "");
            sTime = sTime.replace("시", ":");
            // Same suffix conversion as the keyword branch, with the base date put in front.
            sTime = dateFormat.format(mModifiedTime) + " " + sTime;
        } else if (sTime.startsWith(WESTERN_DATE_TIME_1_SCHEME)) { //date only
            isAllDay = true;
            String month = "";
            String day = "";
            sTime = sTime.substring(WESTERN_DATE_TIME_1_SCHEME.length());
            // Split on single spaces without removing periods or commas, since
            // ResourceString.getMonth also accepts an abbreviation with a trailing period or
            // comma.
            String[] temp = sTime.split(" ");
            for (int i = 0; i < 2; i++) {
            	if (ResourceString.getMonth(temp[i]) > 0) {
            		month = Integer.toString(ResourceString.getMonth(temp[i]));
            		day = temp[Math.abs(i - 1)];
            		if (day.length() >= 3) {
            			day = day.substring(0, day.length() - 2);
            		}
            		break;
            	}
            }
            String year = temp[2];
			sTime = year + "/" + month + "/" + day + " 00:00";
        } else if (sTime.startsWith(WESTERN_DATE_TIME_2_SCHEME)) { //date time
        	sTime = westernDateTime2Scheme(sTime);
        } else if (sTime.startsWith(WESTERN_DATE_TIME_3_SCHEME)) { //time date
        	sTime = westernDateTime3Scheme(sTime);
        } else if (sTime.startsWith(WESTERN_DATE_TIME_4_SCHEME)) { //Today, Tonight, Tomorrow..
        	sTime = sTime.substring(WESTERN_DATE_TIME_4_SCHEME.length());
        	String[] temp = sTime.split(" ");
        	// Tomorrow and tonight are compared after US-lowercasing both sides, so either case of
        	// the resource word is recognized.
        	if (sTime.toLowerCase(Locale.US).startsWith(ResourceString.mTomorrow.toLowerCase(Locale.US))) {
        		mModifiedTime += 24*60*60*1000;
        	}
        	if (temp.length == 1) {
        		if (sTime.toLowerCase(Locale.US).startsWith(ResourceString.mTonight.toLowerCase(Locale.US))) {
        			sTime = (dateFormat.format(mModifiedTime)) + " 8pm";
        		} else {
        			sTime = (dateFormat.format(mModifiedTime)) + " 00:00";
        			isAllDay = true;
        		}
    		} else {
	        	sTime = dateFormat.format(mModifiedTime);
	        	StringBuffer sbTime = new StringBuffer(sTime);
	        	for (int i = 1; i < temp.length; i++) {
	        		sbTime = sbTime.append(' ');
	        		sbTime = sbTime.append(temp[i]);
	        	}
	        	sTime = sbTime.toString();
        	}
        } else if (sTime.startsWith(WESTERN_DATE_TIME_5_SCHEME)) { //Day Morning..
        	sTime = westernDateTime5Scheme(sTime, dateFormat, dayFormat);
        }
        // The span keeps the raw string, with any day offset already applied; toDate parses it
        // only when the dialog is confirmed.
        mInternalURLSpan.setTimeString(sTime);
        mInternalURLSpan.setAllDay(isAllDay);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the match outside the link.
        text.setSpan(mInternalURLSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

	/**
	 * Resolves "<weekday> <time>" or "<weekday> <day-part> <h:mm>" in resource words to the next
	 * date with that weekday, counting the base day itself, and appends the time.
	 */
	private static String westernDateTime5Scheme(String sTime,
			SimpleDateFormat dateFormat, SimpleDateFormat dayFormat) {
		int curDayIndex = -1;
		int newDayIndex = -1;
		String sCurDay = dayFormat.format(mModifiedTime);
		// Commas become spaces and the split is on any whitespace run, so "<weekday>, 10:00" and
		// "<weekday>  10:00" both leave the weekday as token 0.
		String[] temp = sTime.substring(WESTERN_DATE_TIME_5_SCHEME.length()).replace(',', ' ').split("\\s+");
		// The localized weekday is mapped to its English name so that it can be found in
		// mArrDayOfWeek.
		String weekday = ResourceString.getEnglishWeekDay(temp[0]);
		temp[0] = weekday;
		// newDayIndex is the target weekday. curDayIndex comes from the base time's short English
		// day name, e.g. "Wed" is a prefix of "wednesday". Both count from Sunday as 0.
		for (int i = 0; i < mArrDayOfWeek.length; i++) {
			if(temp[0].toLowerCase(Locale.US).equals(mArrDayOfWeek[i]))
				newDayIndex = i;
			if (mArrDayOfWeek[i].startsWith(sCurDay.toLowerCase(Locale.US)))
				curDayIndex = i;
		}
		// delta is wrapped to 0 to 6 days ahead: a Wednesday base (3) and a Monday target (1) give
		// -2, so 5 days are added. The product is int arithmetic, at most 6 * 86,400,000 =
		// 518,400,000, which is within int range.
		int delta = (newDayIndex - curDayIndex);
		if (delta > 0) {
			mModifiedTime += 24*60*60*1000 * delta;
		} else if(delta < 0){
			mModifiedTime += 24*60*60*1000 * (delta + 7);
		}
		sTime = dateFormat.format(mModifiedTime);
		// Morning times are appended unchanged. Afternoon, evening and night times get "pm" so
		// that toDate adds 12 hours. Any other second token is a plain time, and all remaining
		// tokens are appended.
		if (temp[1].equalsIgnoreCase(ResourceString.mMorning)) {
			sTime = sTime + " " + temp[2];
		} else if (temp[1].equalsIgnoreCase(ResourceString.mAfternoon) || temp[1].equalsIgnoreCase(ResourceString.mEvening) || temp[1].equalsIgnoreCase(ResourceString.mNight)) {
			sTime = sTime + " " + temp[2] + "pm";
		} else {
    		StringBuffer sbTime = new StringBuffer(sTime);
        	for (int i = 1; i < temp.length; i++) {
        		sbTime = sbTime.append(' ');
        		sbTime = sbTime.append(temp[i]);
        	}
        	sTime = sbTime.toString();
		}
		return sTime;
	}

	/**
	 * Korean weekday conversion. It strips the hour and minute suffixes and maps the first token
	 * through getEnglishWeekDay. The remaining tokens are appended to the formatted base time when
	 * the chosen keyword is a morning resource string, and they are followed by " pm" for an
	 * afternoon, evening or tonight string.
	 */
	private static String koreanDateTime5Scheme(String sTime,
			SimpleDateFormat dateFormat, SimpleDateFormat dayFormat) {
		int curDayIndex = -1;
		int newDayIndex = -1;
		String sCurDay = dayFormat.format(mModifiedTime);
		String sTimeKeyword;
		// The hour suffix with its space becomes a colon, then the minute suffix and any remaining
		// hour suffix are removed, and the result is split on single spaces.
		String[] temp = sTime.substring(KOREAN_DATE_TIME_5_SCHEME.length()).replace(ResourceString.mHour + " ", ":").replace(ResourceString.mMinute, "").replace(ResourceString.mHour, "").split(" ");
		String weekday = ResourceString.getEnglishWeekDay(temp[0]);
		temp[0] = weekday;
		if (!temp[0].equals(weekday)) {
			for (int i = 0; i < mArrDayOfWeek.length; i++) {
				if(temp[0].toLowerCase(Locale.US).equals(mArrDayOfWeek[i]))
					newDayIndex = i;
				if (mArrDayOfWeek[i].startsWith(sCurDay.toLowerCase(Locale.US)))
					curDayIndex = i;
			}
			int delta = (newDayIndex - curDayIndex);
			if (delta > 0) {
				mModifiedTime += 24*60*60*1000 * delta;
			} else if(delta < 0){
				mModifiedTime += 24*60*60*1000 * (delta + 7);
			}
			sTimeKeyword = temp[1];
		} else {
			sTimeKeyword = temp[0];
		}
		sTime = dateFormat.format(mModifiedTime);
		if (sTimeKeyword.equals(ResourceString.mMorning) || sTimeKeyword.equals(ResourceString.mKrMorning2)
				|| sTimeKeyword.equals(ResourceString.mKrMorning3)) {
			StringBuffer sbTime = new StringBuffer(sTime);
	    		for (int i = 1; i < temp.length; i++) {
	    			sbTime = sbTime.append(' ');
	    			sbTime = sbTime.append(temp[i]);
	    		}
	    		sTime = sbTime.toString();
		} else if (sTimeKeyword.equals(ResourceString.mAfternoon) || sTimeKeyword.equals(ResourceString.mEvening) 
				|| sTimeKeyword.equals(ResourceString.mTonight)) {
			for (int i = 1; i < temp.length; i++) {
		    			sTime = sTime + " " + temp[i];
			}
			sTime = sTime + " pm";
		}
		return sTime;
	}

	/**
	 * English weekday conversion with the same next-weekday arithmetic as westernDateTime5Scheme,
	 * but the day-part words are compared as fixed English strings, ignoring case. E.g. "Friday
	 * evening 7:30" on a Wednesday base gives the base date plus two days and "7:30pm".
	 */
	private static String englishDateTime5Scheme(String sTime,
			SimpleDateFormat dateFormat, SimpleDateFormat dayFormat) {
		int curDayIndex = -1;
		int newDayIndex = -1;
		String sCurDay = dayFormat.format(mModifiedTime);
		// Unlike the western version, the weekday token is used as typed, US-lowercased before the
		// lookup.
		String[] temp = sTime.substring(ENGLISH_DATE_TIME_5_SCHEME.length()).replace(',', ' ').split("\\s+");
		for (int i = 0; i < mArrDayOfWeek.length; i++) {
			if(temp[0].toLowerCase(Locale.US).equals(mArrDayOfWeek[i]))
				newDayIndex = i;
			if (mArrDayOfWeek[i].startsWith(sCurDay.toLowerCase(Locale.US)))
				curDayIndex = i;
		}
		int delta = (newDayIndex - curDayIndex);
		if (delta > 0) {
			mModifiedTime += 24*60*60*1000 * delta;
		} else if(delta < 0){
			mModifiedTime += 24*60*60*1000 * (delta + 7);
		}
		sTime = dateFormat.format(mModifiedTime);
		StringBuffer sbTime = new StringBuffer(sTime);
		if (temp[1].equalsIgnoreCase("morning")) {
			sbTime = sbTime.append(' ');
			sbTime = sbTime.append(temp[2]);
		} else if (temp[1].equalsIgnoreCase("afternoon") || temp[1].equalsIgnoreCase("evening") || temp[1].equalsIgnoreCase("night")) {
			sbTime = sbTime.append(' ');
			sbTime = sbTime.append(temp[2]);
			sbTime = sbTime.append("pm");
		} else {
			for (int i = 1; i < temp.length; i++) {
	    			sbTime = sbTime.append(' ');
	    			sbTime = sbTime.append(temp[i]);
			}
		}
		sTime = sbTime.toString();
		return sTime;
	}

	/**
	 * Rebuilds "<time> <date> <year>" as "<year>/<month>/<day> <time>". It scans from the
	 * second-to-last token backwards for a month name. If the month sits just before the year, the
	 * day is the token before it; otherwise the month came first and the day sits just before the
	 * year.
	 */
	private static String englishDateTime3Scheme(String sTime) {
		String month = "";
		String day = "";
		String[] temp = sTime.substring(ENGLISH_DATE_TIME_3_SCHEME.length()).split(" ");
		for (int i = temp.length - 2; i > 0; i--) {
        	if (getMonth(temp[i]) > 0) {
        		month = Integer.toString(getMonth(temp[i]));
        		// E.g. "10:00 am 25 Jan 2014" finds "Jan" at index 3, so the day is index 2, "25";
        		// for "10:00am January 25th 2014" the month is at index 1, so the day is index 2,
        		// "25th".
        		day = temp[i == temp.length - 2 ? temp.length - 3 : temp.length - 2];
        		if (day.length() >= 3) {
        			day = day.substring(0, day.length() - 2);
        		}
        		break;
        	}
        }
        // The last token is the year and the date takes the last three tokens, so all earlier
        // tokens form the time, e.g. "2014/1/25 10:00 am".
        String year = temp[temp.length - 1];
		sTime = year + "/" + month + "/" + day;
		StringBuffer sbTime = new StringBuffer(sTime);
		for (int i = 0; i < temp.length - 3; i++) {
			sbTime = sbTime.append(' ');
			sbTime = sbTime.append(temp[i]);
		}
		sTime = sbTime.toString();
		return sTime;
	}

	/**
	 * Same rebuilding as englishDateTime3Scheme, with the month names looked up through
	 * ResourceString.getMonth.
	 */
	private static String westernDateTime3Scheme(String sTime) {
		String month = "";
		String day = "";
		String[] temp = sTime.substring(WESTERN_DATE_TIME_3_SCHEME.length()).split(" ");
		for (int i = temp.length - 2; i > 0; i--) {
        	if (ResourceString.getMonth(temp[i]) > 0) {
        		month = "" + ResourceString.getMonth(temp[i]);
        		day = temp[i == temp.length - 2 ? temp.length - 3 : temp.length - 2];
        		if (day.length() >= 3) {
        			day = day.substring(0, day.length() - 2);
        		}
        		break;
        	}
        }
        String year = temp[temp.length - 1];
		sTime = year + "/" + month + "/" + day;
		StringBuffer sbTime = new StringBuffer(sTime);
		for (int i = 0; i < temp.length - 3; i++) {
			sbTime = sbTime.append(' ');
			sbTime = sbTime.append(temp[i]);
		}
		sTime = sbTime.toString();
		return sTime;
	}

	/**
	 * Rebuilds "<month> <day> <year> <time>" or "<day> <month> <year> <time>" as
	 * "<year>/<month>/<day> <time>": the month is token 0 or 1, the year is token 2, and
	 * everything after it is the time.
	 */
	private static String englishDateTime2Scheme(String sTime) {
		String month = "";
		String day = "";
		// Inserts a space after the first comma that has none, so a comma separator as in
		// "2014,10:00am" still splits into a year token and a time token; toDate later removes the
		// comma left on the year.
		String[] temp = sTime.substring(ENGLISH_DATE_TIME_2_SCHEME.length()).replaceFirst(",(?! )", ", ").split(" ");
		for (int i = 0; i < 2; i++) {
        	if (getMonth(temp[i]) > 0) {
        		month = Integer.toString(getMonth(temp[i]));
        		day = temp[Math.abs(i - 1)];
        		if (day.length() >= 3) {
        			day = day.substring(0, day.length() - 2);
        		}
        		break;
        	}
        }
        String year = temp[2];
		sTime = year + "/" + month + "/" + day;
		StringBuffer sbTime = new StringBuffer(sTime);
		for (int i = 3; i < temp.length; i++) {
			sbTime = sbTime.append(' ');
			sbTime = sbTime.append(temp[i]);
		}
		sTime = sbTime.toString();
		return sTime;
	}

	/**
	 * Same as englishDateTime2Scheme, but the month names are looked up through
	 * ResourceString.getMonth.
	 */
	private static String westernDateTime2Scheme(String sTime) {
		String month = "";
		String day = "";
		String[] temp = sTime.substring(WESTERN_DATE_TIME_2_SCHEME.length()).split(" ");
		for (int i = 0; i < 2; i++) {
        	if (ResourceString.getMonth(temp[i]) > 0) {
        		month = Integer.toString(ResourceString.getMonth(temp[i]));
        		day = temp[Math.abs(i - 1)];
        		if (day.length() >= 3) {
        			day = day.substring(0, day.length() - 2);
        		}
        		break;
        	}
        }
        String year = temp[2];
		sTime = year + "/" + month + "/" + day;
		StringBuffer sbTime = new StringBuffer(sTime);
		for (int i = 3; i < temp.length; i++) {
			sbTime = sbTime.append(' ');
			sbTime = sbTime.append(temp[i]);
		}
		sTime = sbTime.toString();
		return sTime;
	}

	/**
	 * Clickable span holding the normalized time string, the all-day flag and the memo text; a
	 * click builds the calendar dialog from these values through showPopup.
	 */
	public static class InternalURLSpan extends ClickableSpan {
        String mTime;
        boolean mIsAllDay;
        String mDesc;
        Context mContext;

        public InternalURLSpan(Context context) {
            mContext = context;
        }

        public void setTimeString(String time)
        {
            mTime = time;
        }
        public void setDescription(String desc)
        {
            mDesc = desc;
        }
        public void setAllDay(boolean isAllDay)
        {
            mIsAllDay = isAllDay;
        }

        /**
         * Returns the stored string with a "time:" prefix, not a parsed Date.
         */
        public String getTime()
        {

            return "time:"+mTime;
        }
        public boolean getAllDay()
        {
            return mIsAllDay;
        }

        /**
         * Builds the dialog and shows it at once; showPopup uses the class-level context, not the
         * one given to this span.
         */
        @Override
        public void onClick(View widget)
        {
            showPopup(mTime,mIsAllDay,mDesc).show();
        }
        /**
         * Only calls ClickableSpan's implementation, which draws the text in the link color with
         * an underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
        }
    }

  /**
   * A new SimpleDateFormat on each call, so no formatter instance is shared between calls.
   */
  private static DateFormat getDateFormat(String pattern) {
    return new SimpleDateFormat(pattern);
  }

  /**
   * Parses a normalized string into a Date. The date may start with the year, month or day; the
   * time may be "H:mm", "H:" or a bare hour, with an optional am or pm. After normalization there
   * must be exactly five numeric tokens: year, month, day, hour and minute. A null input or a
   * ParseException gives the current time, and non-numeric tokens make Integer.parseInt throw
   * NumberFormatException, an IllegalArgumentException.
   */
  public static Date toDate(String dateStr)
    throws IllegalArgumentException
  {
    Date defalutDate = new Date();
    if (dateStr == null) return defalutDate;
    // Lowercased so that "PM" and "Pm" match the checks below.
    dateStr = dateStr.toLowerCase(Locale.US);
    boolean isPM = false;
    boolean isAM = false;
    // Only one marker is honored, with pm taking precedence over am, and every occurrence of that
    // marker is removed.
    if (dateStr.contains("pm")) {
      isPM = true;
      dateStr = dateStr.replace("pm", "");
    }
    else if (dateStr.contains("am")) {
      isPM = false;
      isAM = true;
      dateStr = dateStr.replace("am", "");
    }
    dateStr = dateStr.trim().replace('/', ' ');
    // No colon means an hour without minutes, e.g. "8" left from "8pm", so ":00" is appended; a
    // trailing colon, left by a Korean hour without minutes, gets "00".
    if (!(dateStr.contains(":")))
      dateStr = dateStr + ":00";
    else if (dateStr.endsWith(":")) {
      dateStr = dateStr + "00";
    }
    // Colons and commas become spaces and whitespace runs collapse, e.g. "2014 1 25 10:00" gives
    // the tokens 2014, 1, 25, 10 and 00.
    dateStr = dateStr.replace(':', ' ').replace(',', ' ').trim().replaceAll("\\s+", " ");
    String[] dateStrArr = dateStr.split(" ");
    String[] newDateStrArr = new String[5];
    System.arraycopy(dateStrArr, 0, newDateStrArr, 0, dateStrArr.length);
    // A first token shorter than four characters is a month or a day, so the year comes from token
    // 2 and the other two tokens are ordered; a value above 12 must be the day.
    if (dateStrArr[0].length() < 4) {
      newDateStrArr[0] = dateStrArr[2];
      // E.g. "12/25/2014" has 25 second, so the month is 12 and the day is 25.
      if (Integer.parseInt(dateStrArr[1]) > 12) {
        newDateStrArr[1] = dateStrArr[0];
        newDateStrArr[2] = dateStrArr[1];
      }
      else if (Integer.parseInt(dateStrArr[0]) > 12) {
        newDateStrArr[1] = dateStrArr[1];
        newDateStrArr[2] = dateStrArr[0];
      }
      else {
        // Both values are 12 or less: month first by default, so "03/04/2014" is March 4.
        newDateStrArr[1] = dateStrArr[0];
        newDateStrArr[2] = dateStrArr[1];

        String curDateFormat = null;
        if(mContext != null) {
        	curDateFormat = Settings.System.getString(mContext.getContentResolver(), Settings.System.DATE_FORMAT);
        }
        // The system date format setting "dd-MM-yyyy" switches the ambiguous case to day first, so
        // "03/04/2014" becomes April 3.
        if (curDateFormat != null && curDateFormat.equals("dd-MM-yyyy")) {
          newDateStrArr[1] = dateStrArr[1];
          newDateStrArr[2] = dateStrArr[0];
        }
      }
    }
    // Pads one-digit month, day, hour and minute fields to two digits; the year at index 0 is left
    // alone.
    for (int i = 1; i < newDateStrArr.length; i++) {
      if (newDateStrArr[i].length() == 1) {
        newDateStrArr[i] = "0" + newDateStrArr[i];
      }
    }
    // pm adds 12 to hours 1 to 11, e.g. "7:30pm" gives 19:30; a 24-hour value with pm, such as
    // "14:00pm", stays 14.
    if (isPM) {
      int hour = Integer.parseInt(newDateStrArr[3]);
      // 12pm is already noon
      if (hour < 12) {
        hour += 12;
      }
      newDateStrArr[3] = ""+hour;
    } else if (isAM && "12".equals(newDateStrArr[3])) {
      newDateStrArr[3] = "00";
    }

    // Joined as "yyyy/MM/dd HH:mm", e.g. "2014/01/25 10:00", which matches the parser below.
    dateStr = (newDateStrArr[0] + "/" + newDateStrArr[1] + "/" + newDateStrArr[2] + " " + newDateStrArr[3] + ":" + newDateStrArr[4]).trim();
    DateFormat dateFormat = getDateFormat("yyyy/MM/dd HH:mm");
    try {
      // SimpleDateFormat is lenient by default, so out-of-range values such as hour 24 roll over
      // into the next day instead of failing.
      Date date = dateFormat.parse(dateStr);
      "Asia/Shanghai".equals(Time.getCurrentTimezone());
      return date;
    } catch (ParseException ex) {
    	// An unparsable string falls back to the time taken on entry.
    	return defalutDate;
    }
   
  }

    /**
     * Prepends the first scheme to the url if it doesn't have one of the schemes already.
     * Returns the possibly modified url.
     */
    private static final String makeUrl(String url, String[] prefixes) {
        boolean hasPrefix = false;

        for (int i = 0; i < prefixes.length; i++) {
            // The comparison ignores case; a prefix found in another case is rewritten to the
            // exact scheme so that applyLink's case-sensitive startsWith checks still match.
            if (url.regionMatches(true, 0, prefixes[i], 0, prefixes[i].length())) {
                hasPrefix = true;
                // Fix capitalization if necessary
                if (!url.regionMatches(false, 0, prefixes[i], 0, prefixes[i].length())) {
                    url = prefixes[i] + url.substring(prefixes[i].length());
                }

                break;
            }
        }

        if (!hasPrefix) {
            url = prefixes[0] + url;
        }
        return url;
    }

    /**
     * Gather all links to a Spannable.
     *
     * @param links    List of LinkSpecs to add to
     * @param s        String to search
     * @param pattern  Pattern to use for scanning
     * @param schemes  Schemes to prefix the matched text with
     */
    private static final void gatherLinks(ArrayList<LinkSpec> links,
            Spannable s, Pattern pattern, String[] schemes) {
        // find() resumes after the previous match, so matches of one pattern never overlap each
        // other; overlaps between patterns are left to pruneOverlaps.
        Matcher m = pattern.matcher(s);

        while (m.find()) {
            int start = m.start();
            int end = m.end();
            LinkSpec spec = new LinkSpec();
            spec.mUrl = makeUrl(m.group(0) , schemes);
            spec.mStart = start;
            spec.mEnd = end;

            links.add(spec);
        }
    }

    /**
     * Prune out any overlapping links. We do not want the same source text
     * to be linked twice.
     */
    private static final void pruneOverlaps(ArrayList<LinkSpec> links) {
        // Orders by start ascending and, for equal starts, by end descending, so the longest link
        // from a position comes first.
        Comparator<LinkSpec> c = new Comparator<LinkSpec>() {
            public final int compare(LinkSpec a, LinkSpec b) {
                if (a.mStart < b.mStart) return -1;
                if (a.mStart > b.mStart) return 1;
                if (a.mEnd < b.mEnd) return 1;
                if (a.mEnd > b.mEnd) return -1;
                return 0;
            }
        };

        Collections.sort(links, c);

        int len = links.size();
        int i = 0;
        // Only neighbours in sorted order are compared. After a removal the index stays put, so
        // the remaining link is also compared with the next one.
        while (i < len - 1) {
            int a = i;
            int b = i + 1;
            int remove = -1;

            // Check if a and b overlap
            if (links.get(a).mStart <= links.get(b).mStart && links.get(a).mEnd > links.get(b).mStart) {
                // b lies entirely inside a, e.g. a covers 0..18 and b covers 0..10, so b is
                // dropped.
                if (links.get(b).mEnd <= links.get(a).mEnd) {
                    remove = b;
                } else if (links.get(a).mEnd - links.get(a).mStart > links.get(b).mEnd - links.get(b).mStart) {
                    // Partial overlap: the shorter link is removed, whichever side it is on.
                    remove = b;
                } else if (links.get(a).mEnd - links.get(a).mStart < links.get(b).mEnd - links.get(b).mStart) {
                    remove = a;
                }

                // Partial overlaps of equal length, e.g. 0..10 and 5..15, set no removal, and both
                // links stay.
                if (remove != -1) {
                    links.remove(remove);
                    len--;
                    continue;
                }

            }

            i++;
        }
    }

    /**
     * Maps an English month token to 1 to 12, or to -1 when nothing matches. Matching is
     * case-sensitive and accepts the full name, the three-letter abbreviation, or the abbreviation
     * with a trailing period or comma; May is accepted only as "May".
     */
    static int getMonth(String sMonth) {
    	int month = -1;
    	if (sMonth.equals("January") || sMonth.equals("Jan") || sMonth.equals("Jan.") || sMonth.equals("Jan,") ) {
    		month = 1;
    	} else if (sMonth.equals("February") || sMonth.equals("Feb") || sMonth.equals("Feb.") || sMonth.equals("Feb,")) {
    		month = 2;
    	} else if (sMonth.equals("March") || sMonth.equals("Mar") || sMonth.equals("Mar.") || sMonth.equals("Mar,")) {
    		month = 3;
    	} else if (sMonth.equals("April") || sMonth.equals("Apr") || sMonth.equals("Apr.") || sMonth.equals("Apr,")) {
    		month = 4;
    	} else if (sMonth.equals("May")) {
    		month = 5;
    	} else if (sMonth.equals("June") || sMonth.equals("Jun") || sMonth.equals("Jun.") || sMonth.equals("Jun,")) {
    		month = 6;
    	} else if (sMonth.equals("July") || sMonth.equals("Jul") || sMonth.equals("Jul.") || sMonth.equals("Jul,")) {
    		month = 7;
    	} else if (sMonth.equals("August") || sMonth.equals("Aug") || sMonth.equals("Aug.") || sMonth.equals("Aug,")) {
    		month = 8;
    	} else if (sMonth.equals("September") || sMonth.equals("Sep") || sMonth.equals("Sep.") || sMonth.equals("Sep,")) {
    		month = 9;
    	} else if (sMonth.equals("October") || sMonth.equals("Oct") || sMonth.equals("Oct.") || sMonth.equals("Oct,")) {
    		month = 10;
    	} else if (sMonth.equals("November") || sMonth.equals("Nov") || sMonth.equals("Nov.") || sMonth.equals("Nov,")) {
    		month = 11;
    	} else if (sMonth.equals("December") || sMonth.equals("Dec") || sMonth.equals("Dec.") || sMonth.equals("Dec,")) {
    		month = 12;
    	}
    	return month;
    }

	/**
	 * Static holder for the localized words read from app resources. init must run before any
	 * field, getMonth or getEnglishWeekDay is used. It also builds the outer class's Korean
	 * keyword formats and pattern from those words.
	 */
	static class ResourceString {
		static Context mContext;
		static String mDayFormat;
		static String mTimePm;
		static String mToday;
		static String mTomorrow;
		static String mTonight;

		static String mMorning;
		static String mAfternoon;
		static String mEvening;
		static String mNight;

		static String mHour;
		static String mMinute;
		static String mKrMorning2;
		static String mKrMorning3;


		static String mMonth01;
		static String mMonth01_abb;
		static String mDay01;
		static String mDay01_abb;
		static String mDay04_abb;
		static String mMonth04;
		static String mMonth04_abb;
		static String mMonth02;  
		static String mMonth02_abb; 

		static String mMonth03_abb;
		static String mMonth07_abb; 
		static String mMonth07;  
		static String mMonth03;   
		static String mMonth05_abb ;
		static String mMonth08_abb;
		static String mMonth10_abb ;
		static String mMonth12_abb ;
		static String mMonth05   ;  
		static String mMonth08  ;
		static String mMonth10     ;
		static String mMonth12;

		static String mDay02   ;
		static String mDay03     ;
		static String mDay04     ;
		static String mDay05    ;
		static String mDay06   ;                                               
		static String mDay07_abb ;
		static String mDay07;
		static String mMonth06_abb ;
		static String mMonth09_abb  ;
		static String mMonth11_abb ;
		static String mMonth06 ;
		static String mMonth09   ;
		static String mMonth11 ;
		static String mDay03_abb ;
		static String mDay05_abb;
		static String mDay06_abb  ;                                      
		static String mDay02_abb;



		/**
		 * Reloads every string from the given context on each call, so a locale change takes
		 * effect the next time addLinks runs.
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
			mHour = mContext.getString(R.string.kr_hour);
			mMinute = mContext.getString(R.string.kr_minute);
			mKrMorning2 = mContext.getString(R.string.kr_morning2);
			mKrMorning3 = mContext.getString(R.string.time_am);

			mDayFormat = mContext.getString(R.string.kr_day_format);
			mTimePm = mContext.getString(R.string.time_pm);

			// The Korean weekday keyword is the single kr_day_format resource, used as a regex
			// fragment.
			KOREAN_DAY_KEYWORD_FORMAT = "(" + mDayFormat + ")";
			// A day-part word followed by an hour with suffix and optional minutes, or by h:mm,
			// with hour limits per word: the kr_morning2 word 1 to 5, morning and the time_am word
			// 6 to 11, the time_pm word 12 or 1 to 5, evening 6 to 10, tonight 8 to 12.
			KOREAN_TIME_KEYWORD_FORMAT = "(((" + mKrMorning2 + ") (([0][1-5]|[1-5])" + mHour + "([ ]([0-5][0-9]|[1-9])" + mMinute + ")?|"
					+ "([0][1-5]|[1-5])(\\:)([0-5][0-9]|[1-9])))"
					+ "|((" + mMorning + ") ("
					+ "([0][6-9]|[1][0-1]|[6-9])" + mHour + "([ ]([0-5][0-9]|[1-9])" + mMinute + ")?|"
					+ "([0][6-9]|[1][0-1]|[6-9])(\\:)([0-5][0-9]|[1-9])))"
					+ "|((" + mKrMorning3 + ") ("
					+ "([0][6-9]|[1][0-1]|[6-9])" + mHour + "([ ]([0-5][0-9]|[1-9])" + mMinute + ")?|"
					+ "([0][6-9]|[1][0-1]|[6-9])(\\:)([0-5][0-9]|[1-9])))"
					+ "|((" + mTimePm + ") ("
					+ "([0][1-5]|[1][2]|[1-5])" + mHour + "([ ]([0-5][0-9]|[1-9])" + mMinute + ")?|"
					+ "([0][1-5]|[1][2]|[1-5])(\\:)([0-5][0-9]|[1-9])))"
					+ "|((" + mEvening + ") ("
					+ "([0][6-9]|[1][0]|[6-9])" + mHour + "([ ]([0-5][0-9]|[1-9])" + mMinute + ")?|"
					+ "([0][6-9]|[1][0]|[6-9])(\\:)([0-5][0-9]|[1-9])))"
					+ "|((" + mTonight + ") ("
					+ "([0][8-9]|[1][0-2]|[8-9])" + mHour + "([ ]([0-5][0-9]|[1-9])" + mMinute + ")?|"
					+ "([0][8-9]|[1][0-2]|[8-9])(\\:)([0-5][0-9]|[1-9])))"
					+ ")";
			// Today or tomorrow, the separator, then a Korean or standard time.
			KOREAN_DATE_KEYWORD_FORMAT = "((" + mToday + "|" + mTomorrow + ")[ \\,][ ]?(" + KOREAN_TIME_FORMAT + "|" + STANDARD_TIME_FORMAT + "))";



			// The compiled pattern allows a second optional time after the required one.
			KOREAN_DATE_KEYWORD_PATTERN = Pattern.compile("(" + KOREAN_DATE_KEYWORD_FORMAT + "(" + SEPERATOR_FORMAT + "(" + KOREAN_TIME_FORMAT + "|" + STANDARD_TIME_FORMAT + "))?)");
		}
		
		/**
		 * The same matching as the outer getMonth, but against the loaded resource names; returns
		 * -1 when no month matches.
		 */
		public static int getMonth(String sMonth) {
	    	int month = -1;
	    	if (sMonth.equals(mMonth01) || sMonth.equals(mMonth01_abb) || sMonth.equals(mMonth01_abb + ".") || sMonth.equals(mMonth01_abb + ",") ) {
	    		month = 1;
	    	} else if (sMonth.equals(mMonth02) || sMonth.equals(mMonth02_abb) || sMonth.equals(mMonth02_abb + ".") || sMonth.equals(mMonth02_abb + ",")) {
	    		month = 2;
	    	} else if (sMonth.equals(mMonth03) || sMonth.equals(mMonth03_abb) || sMonth.equals(mMonth03_abb + ".") || sMonth.equals(mMonth03_abb + ",")) {
	    		month = 3;
	    	} else if (sMonth.equals(mMonth04) || sMonth.equals(mMonth04_abb) || sMonth.equals(mMonth04_abb + ".") || sMonth.equals(mMonth04_abb + ",")) {
	    		month = 4;
	    	} else if (sMonth.equals(mMonth05) || sMonth.equals(mMonth05_abb) || sMonth.equals(mMonth05_abb + ".") || sMonth.equals(mMonth05_abb + ",")) {
	    		month = 5;
	    	} else if (sMonth.equals(mMonth06) || sMonth.equals(mMonth06_abb) || sMonth.equals(mMonth06_abb + ".") || sMonth.equals(mMonth06_abb + ",")) {
	    		month = 6;
	    	} else if (sMonth.equals(mMonth07) || sMonth.equals(mMonth07_abb) || sMonth.equals(mMonth07_abb + ".") || sMonth.equals(mMonth07_abb + ",")) {
	    		month = 7;
	    	} else if (sMonth.equals(mMonth08) || sMonth.equals(mMonth08_abb) || sMonth.equals(mMonth08_abb + ".") || sMonth.equals(mMonth08_abb + ",")) {
	    		month = 8;
	    	} else if (sMonth.equals(mMonth09) || sMonth.equals(mMonth09_abb) || sMonth.equals(mMonth09_abb + ".") || sMonth.equals(mMonth09_abb + ",")) {
	    		month = 9;
	    	} else if (sMonth.equals(mMonth10) || sMonth.equals(mMonth10_abb) || sMonth.equals(mMonth10_abb + ".") || sMonth.equals(mMonth10_abb + ",")) {
	    		month = 10;
	    	} else if (sMonth.equals(mMonth11) || sMonth.equals(mMonth11_abb) || sMonth.equals(mMonth11_abb + ".") || sMonth.equals(mMonth11_abb + ",")) {
	    		month = 11;
	    	} else if (sMonth.equals(mMonth12) || sMonth.equals(mMonth12_abb) || sMonth.equals(mMonth12_abb + ".") || sMonth.equals(mMonth12_abb + ",")) {
	    		month = 12;
	    	}
	    	return month;
	    }
		
		/**
		 * Maps the localized names day01 to day07 to "sunday" through "saturday"; any other input
		 * is returned unchanged.
		 */
		static String getEnglishWeekDay(String sDay){

	    	if (sDay.equals(mDay01)) {
	    		sDay = mArrDayOfWeek[0];
	    	} else if (sDay.equals(mDay02)) {
	    		sDay = mArrDayOfWeek[1];
	    	} else if (sDay.equals(mDay03)) {
	    		sDay = mArrDayOfWeek[2];
	    	} else if (sDay.equals(mDay04)) {
	    		sDay = mArrDayOfWeek[3];
	    	} else if (sDay.equals(mDay05)) {
	    		sDay = mArrDayOfWeek[4];
	    	} else if (sDay.equals(mDay06)) {
	    		sDay = mArrDayOfWeek[5];
	    	} else if (sDay.equals(mDay07)) {
	    		sDay = mArrDayOfWeek[6];
	    	}

	    	return sDay;
	    }

		/**
		 * Clears only the context; the loaded strings stay until the next init.
		 */
		public static void releaseObject() {
			mContext = null;
		}
	}
}
