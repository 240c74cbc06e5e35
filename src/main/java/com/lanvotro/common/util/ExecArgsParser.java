package com.lanvotro.common.util;

import java.util.ArrayList;

// This class supports parsing emulating the behavior of how the windows command interpretters work.

/**
 * Escaped quotes (\") are not handled: a backslash is kept as an ordinary character and a quote
 * following it still opens or closes a quoted block. A quote left open at the end of the input is
 * closed implicitly.
 */
public class ExecArgsParser
{
    /**
     * A state variable used during the parsing to indicate if we are in the middle of a word or not.
     */
    boolean inWord = false;
    /**
     * A state variable used during the parsing to indicate if we are in the middle of a quoted
     * block.
     */
    boolean inQuotes = false;

    /**
     * Toggled on every backslash, but never read.
     */
    boolean slash = false;
    /**
     * Within the current word, this is the built up representation of it.
     */
    protected StringBuffer curWord = new StringBuffer(50);
    /**
     * This collects the parsed text so that the command line options can be separated out.
     */
    protected ArrayList oldWords = new ArrayList();

    /**
     * Invoked from outside to do the split.
     * @param args the command line to split
     * @return argument list
     */
    public static String[] split(String args)
    {
        ExecArgsParser parser = new ExecArgsParser();
        char[] pieces = args.toCharArray();

        for (int i = 0; i < pieces.length; i++)
        {
            parser.ch(pieces[i]);
        }
        return parser.finished(args);
    }

    /**
     * Hide the constructor.
     */
    protected ExecArgsParser()
    {
        super();
    }

    /** the magic that happens for each character */
    protected void ch(char ch)
    {
        switch (ch)
        {
        case ' ':
        case '\t':
            if (inWord && !inQuotes)
            {
                oldWords.add(curWord.toString());
                inWord = false;
            }
            else if (inQuotes)
            {
                curWord.append(ch);
            }
            break;
        case '\"':
            if (inQuotes)
            {
                inQuotes = false;
            }
            else
            {
                if (!inWord)
                {
                    curWord = new StringBuffer(50);
                    inWord = true;
                }
                inQuotes = true;
            }
            break;
        case '\\':
            if (!inWord)
            {
                curWord = new StringBuffer(50);
                inWord = true;
            }
            curWord.append(ch);
            slash = !slash;
            break;
        default:
            if (!inWord)
            {
                curWord = new StringBuffer(50);
                inWord = true;
            }
            curWord.append(ch);
            break;
        }
    }

    /** at the end of processing method */
    protected String[] finished(String args)
    {
        if (inQuotes)
        {
            slash = false;
            ch('"'); // close out the args.
        }

        if (inWord)
        {
            oldWords.add(curWord.toString());
        }
        return StringUtility.strings(oldWords);
    }

    /**
     * Indicates a command string with mismatched quotes.
     */
    public static final class MismatchedQuotesException extends Exception
    {
        /**
         * Constructs a MismatchedQuotesException with the given detail message.
         * @param detail The detailed error message.
         */
        MismatchedQuotesException(String detail)
        {
            super(detail);
        }
    }
}
