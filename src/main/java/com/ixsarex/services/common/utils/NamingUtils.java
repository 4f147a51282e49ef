/*
 * Converts identifiers such as camelCase or PascalCase names into lower-case underscore form, and
 * into spaced, title-cased display names. convertToUnderscore builds a doubly linked list of
 * classified characters between sentinel tokens. It walks that list in order, emitting lower-cased
 * letters and digits and adding an underscore where the character class changes.
 * convertToDisplayName splits that result on underscores and capitalizes the words.
 */
package com.ixsarex.services.common.utils;

import com.google.common.collect.ImmutableSet;

import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public final class NamingUtils {

    private static final Set<String> DO_NOT_CAPITALIZE = ImmutableSet.of(
            "and", "as", "at", "but", "by", "for", "from", "if", "in", "into",
            "like", "near", "nor", "of", "off", "on", "once", "onto", "or",
            "over", "past", "so", "than", "that", "till", "to", "up", "upon",
            "with", "when", "yet", "a", "an", "the");

    /**
     * Character classes. convert gives the character to emit, or null for classes that emit
     * nothing. Only ASCII letters and digits count, so an accented letter is GARBAGE and is
     * dropped.
     */
    enum TokenType {

        LOWER(letter -> letter),
        UPPER(Character::toLowerCase),
        DIGIT(digit -> digit),
        GARBAGE(any -> null),
        VOID(any -> null);

        private Function<Character, Character> convert;

        TokenType(Function<Character, Character> convert) {
            this.convert = convert;
        }

        static TokenType of(int character) {
            if (character == 0) {
                return TokenType.VOID;
            }
            if ('a' <= character && character <= 'z') {
                return TokenType.LOWER;
            }
            if ('A' <= character && character <= 'Z') {
                return TokenType.UPPER;
            }
            if ('0' <= character && character <= '9') {
                return TokenType.DIGIT;
            }
            return TokenType.GARBAGE;
        }
    }

    private static class Token {

        private final TokenType type;
        private final char letter;
        private Token next = this;
        private Token previous = this;

        Token(int letter) {
            this.letter = (char) letter;
            this.type = TokenType.of(letter);
        }

        private Token link(Token next) {
            this.next = next;
            next.previous = this;
            return this;
        }

        Token addToOutput(Consumer<Character> output) {
            Optional.ofNullable(type.convert.apply(letter))
                    .ifPresent(output);
            return this;
        }

        /**
         * A break follows this token when the next class differs, except when an upper letter is
         * followed by a lower one, or when the next token is a sentinel or garbage.
         */
        boolean isWordBreakRequired() {
            return type != next.type && (type != TokenType.UPPER || next.type != TokenType.LOWER) && next.type != TokenType.VOID && next.type != TokenType.GARBAGE;
        }

        /**
         * Detects the last capital of an acronym that is followed by a capitalized word, such as
         * the S in HTTPServer.
         */
        boolean isPreviousUpperCurrentUpperAndNextLower() {
            return previous.type == TokenType.UPPER && type == TokenType.UPPER && next.type == TokenType.LOWER;
        }

        /**
         * Links characters back to front onto a trailing VOID token, then puts a VOID token in
         * front so the first character has a previous. An empty input returns the trailing VOID
         * token.
         */
        static Token tokenize(String input) {
            Token head = new Token(0);
            for (int index = input.length() - 1; index >= 0 ; index--) {
                head = new Token(input.charAt(index)).link(head);
            }
            new Token(0).link(head);
            return head;
        }

        /**
         * Recurses once per token, including the trailing VOID, and stops there because that
         * token's next is itself.
         */
        void forEach(Consumer<Token> consumer) {
            consumer.accept(this);
            if (next.type != TokenType.VOID || next != this) {
                next.forEach(consumer);
            }
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                    .append("type", type)
                    .append("letter", letter)
                    .toString();
        }
    }

    /**
     * Traced: fooBar gives foo_bar; HTTPServer gives http_server because S takes a leading
     * underscore; version2Beta gives version_2_beta; foo-bar gives foo_bar, since the dash emits
     * nothing but breaks before b. The length check keeps an underscore off the start, so -foo
     * gives foo.
     */
    public static String convertToUnderscore(String input) {
        StringBuilder output = new StringBuilder();
        Token.tokenize(input)
                .forEach(token -> {
                    if (token.isPreviousUpperCurrentUpperAndNextLower()) {
                        output.append('_');
                        token.addToOutput(output::append);
                    } else {
                        token.addToOutput(output::append);
                        if (token.isWordBreakRequired() && output.length() > 0) {
                            output.append('_');
                        }
                    }
                });
        return output.toString();
    }

    public static String convertToDisplayName(String name) {
        String underscored = convertToUnderscore(name);
        // numberOfItems becomes number_of_items and then Number of Items; the first and last words
        // are capitalized even when they are in the small-word list.
        String[] words = underscored.split("_");
        return IntStream.range(0, words.length)
                .mapToObj(i -> shouldCapitalize(words, i) ? StringUtils.capitalize(words[i]) : words[i])
                .collect(Collectors.joining(" "));
    }

    private static boolean shouldCapitalize(String[] words, int index) {
        return index == 0 || index == words.length - 1 || !DO_NOT_CAPITALIZE.contains(words[index]);
    }

    private NamingUtils() {}
}
