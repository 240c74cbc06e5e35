package com.lanvotro.common.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ExecArgsParserTest {

    @Test
    public void quotesGroupWords() {
        assertArrayEquals(new String[] {"a", "b c", "d"}, ExecArgsParser.split("a \"b c\" d"));
    }

    @Test
    public void blanksBackslashesAndAnOpenQuote() {
        // a backslash does not escape a quote; an open quote ends with the input
        assertArrayEquals(new String[] {"x\\y z", "w", "a\tb "}, ExecArgsParser.split(" x\\\"y z\"\tw \"a\tb "));
        // A quote inside a word joins it with the quoted part that follows.
        assertArrayEquals(new String[] {"pre mid", "x"}, ExecArgsParser.split("pre\" mid\" x"));
        // Input of blanks and tabs only gives no arguments.
        assertArrayEquals(new String[0], ExecArgsParser.split(" \t "));
    }
}
