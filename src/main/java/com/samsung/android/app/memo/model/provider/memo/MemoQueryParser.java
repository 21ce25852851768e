package com.samsung.android.app.memo.model.provider.memo;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the query of a search_suggest_regex_query request into its words. The query may come
 * as a list, "[word1, word2]", or as words joined by spaces, '&amp;' or '+'. The result lists the
 * words at the even indexes with the joining operator AND between them, e.g. "[milk & eggs]"
 * gives {"milk", "&amp;", "eggs"}; searchRegex matches a memo only if it holds every word.
 */
class MemoQueryParser {

    static final String AND = "&";

    /**
     * One word: a quoted phrase, or a run of characters that are neither separators nor
     * brackets.
     */
    private static final Pattern WORD_PATTERN = Pattern.compile("\"([^\"]*)\"|([^\\s,&+\\[\\]\"]+)");

    /**
     * Never returns null: a query without words gives one empty word, which matches every memo.
     */
    public String[] regexParser(String query) {
        ArrayList<String> tokens = new ArrayList<String>();
        if (query != null) {
            Matcher m = WORD_PATTERN.matcher(query);
            while (m.find()) {
                String word = (m.group(1) != null) ? m.group(1).trim() : m.group(2);
                if (word.isEmpty()) {
                    continue;
                }
                if (!tokens.isEmpty()) {
                    tokens.add(AND);
                }
                tokens.add(word);
            }
        }
        if (tokens.isEmpty()) {
            tokens.add("");
        }
        return tokens.toArray(new String[tokens.size()]);
    }
}
