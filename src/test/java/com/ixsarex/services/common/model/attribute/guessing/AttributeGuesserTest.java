/*
 * Checks that AttributeGuesser infers one attribute per column from a list of row maps, and that
 * ValueParser converts raw values to the guessed types. The first test builds three rows in which
 * each column exercises one typing rule. It keys the guessed attributes by source name and checks
 * the names, the key flag, the types and the text size, then parses values against them. The other
 * two tests call the parser on single values: lenient against strict, and an ISO instant read
 * under a pinned default time zone.
 */
package com.ixsarex.services.common.model.attribute.guessing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsarex.services.common.model.EntityUtils;
import com.ixsarex.services.spi.data.type.BaseDataType;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

class AttributeGuesserTest {

    /**
     * Builds a row from alternating key and value arguments. An odd count fails at i + 1, and a
     * non-String key fails the cast. A repeated key keeps its last value. HashMap is used because
     * it accepts the null values the rows below need.
     */
    private static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    @Test
    void guessesAttributeTypesFromRowsAndParsesTheirValues() throws Exception {
        // Exactly 300 characters, so the Note column's text size can be asserted as 300.
        String longText = StringUtils.repeat('x', 300);
        // Each column targets one rule. Visits: 3000000000 is above the int maximum of 2147483647.
        // Mixed: Integer 1 then String "one". Empty: present only in the first row, and null
        // there. Code: "5", "true" and "7" mix number and boolean text. Qty: starts with "". Who:
        // "42" comes after names. Count: "n/a" comes after numbers.
        List<Map<String, Object>> rows = Arrays.asList(
                row("Id", "1", "Visits", "5", "Amount", "3", "Order Date", "2024-01-15", "Note", "", "Paid", true, "Mixed", 1, "Empty", null, "Code", "5", "Qty", "", "Who", "Alice", "Count", "100"),
                row("Id", "2", "Visits", "3000000000", "Amount", "2.5", "Order Date", "2024-02-01", "Note", longText, "Paid", false, "Mixed", "one", "Code", "true", "Qty", "42", "Who", "Bob", "Count", "200"),
                row("Id", "3", "Visits", null, "Amount", "7", "Order Date", "01/15/2024", "Note", "hello", "Paid", null, "Mixed", 2, "Code", "7", "Qty", "9", "Who", "42", "Count", "n/a"));

        // toMap throws on a repeated source name, so this also requires one guess per column. The
        // normalizer yields the db-style names checked below.
        Map<String, GuessedAttribute> guessed = new AttributeGuesser(EntityUtils::normalizeNameForDb).guess(rows).stream()
                .collect(Collectors.toMap(GuessedAttribute::getSourceAttributeName, Function.identity()));

        // Sorting makes the assertion independent of the order in which the guesser returns
        // columns.
        assertEquals(List.of("Amount", "Code", "Count", "Id", "Note", "Order Date", "Paid", "Qty", "Visits", "Who"),
                guessed.keySet().stream().sorted().collect(Collectors.toList()),
                "a column of mixed value classes or only nulls is left out");
        assertEquals("order_date", guessed.get("Order Date").name());
        assertTrue(guessed.get("Id").isPrimaryKey());
        assertEquals(BaseDataType.INTEGER, guessed.get("Id").getGuessedDataType());
        assertEquals(BaseDataType.LONG, guessed.get("Visits").getGuessedDataType(), "an integer column widens to long");
        assertEquals(BaseDataType.FLOAT, guessed.get("Amount").getGuessedDataType(), "and stays float after a later integer");
        assertEquals(BaseDataType.DATETIME, guessed.get("Order Date").getGuessedDataType());
        // Calls TypeParser on a single value rather than through a column.
        assertEquals(BaseDataType.DATETIME, new TypeParser().guessBaseDataTypeOf("September 12, 2020"), "a full month name");
        assertEquals(BaseDataType.BOOLEAN, guessed.get("Paid").getGuessedDataType());
        assertEquals(BaseDataType.STRING, guessed.get("Code").getGuessedDataType(), "unrelated types give text for good");
        assertEquals(BaseDataType.INTEGER, guessed.get("Qty").getGuessedDataType(), "an empty first value does not fix the type");
        assertEquals(BaseDataType.STRING, guessed.get("Who").getGuessedDataType(), "a later number does not turn text into a number");
        assertEquals(BaseDataType.STRING, guessed.get("Count").getGuessedDataType(), "a later text turns numbers into text");
        GuessedAttribute note = guessed.get("Note");
        assertEquals(BaseDataType.STRING, note.getGuessedDataType());
        assertEquals(300, note.type().getTextSize(), "text size follows the longest value");
        assertEquals("Note:STRING", note.serviceData());
        // Rebuilding a guessed attribute from itself must give an equal object.
        assertEquals(note, GuessedAttribute.fromAttribute(note));

        ValueParser parser = new ValueParser();
        assertEquals(3000000000L, parser.parse(guessed.get("Visits"), "3000000000"));
        assertEquals(2.5, parser.parse(guessed.get("Amount"), "2.5"));
        // SimpleDateFormat gives midnight in the default zone, so the ISO date must be parsed to
        // that same local midnight.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").parse("01/15/2024"), parser.parse(guessed.get("Order Date"), "2024-01-15"));
        // A non-String value for a text column comes back as its string form, while null stays
        // null.
        assertEquals("12", parser.parse(note, 12));
        assertNull(parser.parse(note, null));
    }

    @Test
    void valueParserConvertsLooseValuesOrRefusesThem() {
        ValueParser lenient = new ValueParser();
        // The currency sign and grouping commas are stripped, so "$1,234.50" becomes 1234.5.
        assertEquals(1234.5, lenient.parse(BaseDataType.FLOAT, "$1,234.50"));
        assertEquals(12.5, lenient.parse(BaseDataType.FLOAT, "12.5%"));
        assertEquals(-1234.5, lenient.parse(BaseDataType.FLOAT, "(1,234.50)"), "parentheses mark a negative amount");
        assertEquals(Boolean.TRUE, lenient.parse(BaseDataType.BOOLEAN, "1"));
        // A Long is taken as epoch milliseconds, so 5L becomes new Date(5).
        assertEquals(new java.util.Date(5), lenient.parse(BaseDataType.DATETIME, 5L));
        // Comparing getClass rejects subclasses, so a java.sql.Date must come back as a plain
        // java.util.Date.
        assertEquals(java.util.Date.class, lenient.parse(BaseDataType.DATE, new java.sql.Date(5)).getClass());
        assertNull(lenient.parse(BaseDataType.INTEGER, "abc"));
        assertNull(lenient.parse(BaseDataType.BOOLEAN, "maybe"));
        assertEquals("raw", lenient.parse(BaseDataType.BINARY, "raw"), "types without a parser pass through");

        // With the strict flag, input that cannot be converted throws IllegalArgumentException
        // where the lenient parser returns null.
        ValueParser strict = new ValueParser(true);
        assertThrows(IllegalArgumentException.class, () -> strict.parse(BaseDataType.INTEGER, "abc"));
        assertThrows(IllegalArgumentException.class, () -> strict.parse(BaseDataType.DATE, "someday"));
    }

    @Test
    void aTrailingZMarksUtcWhateverTheLocalZone() {
        // The default zone is JVM-wide state, so it is saved here and restored in finally so that
        // later tests are not affected.
        TimeZone local = TimeZone.getDefault();
        try {
            // New York is UTC-5 in January. A parser that ignored the Z would read 10:00 as local
            // time and produce 15:00Z instead of 10:00Z.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            assertEquals(Date.from(Instant.parse("2024-01-15T10:00:00Z")), new ValueParser().parse(BaseDataType.DATETIME, "2024-01-15T10:00:00Z"));
        } finally {
            TimeZone.setDefault(local);
        }
    }
}
