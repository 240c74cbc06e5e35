/*
 * Stack of char array segments kept as a doubly linked list from head at the bottom to last at the
 * top. push copies the given range, pop drops the top, and getString joins all segments from
 * bottom to top with a separator, e.g. a, b, c with '/' gives a/b/c.
 */
package com.lanvotro.common.util;

class SStack
{
    private LinkedElement head;
    private LinkedElement last;
    
    SStack()
    {
    }

    void push(char[] obj, int start, int length)
    {
        // The copy lets callers reuse their buffer after push.
        char[] newobj = new char[length];
        System.arraycopy(obj, start, newobj, 0, length);
        if (last != null)
        {
            last.next = new LinkedElement(newobj, last);
            last = last.next;
        }
        else
        {
            head = new LinkedElement(newobj, null);
            last = head;
        }
    }

    void pop()
    {
        // Popping an empty stack does nothing.
        if (last != null)
        {
            if (last.previous != null)
            {
                last.previous.next = null;
            }
            else
            {
                head = null;
            }
            last = last.previous;
        }
    }

    // joins the elements, separated by the given character
    String getString(char slash)
    {
        LinkedElement le = head;
        StringBuffer res = new StringBuffer(256);
        while (le != null)
        {
            res.append(le.element).append(slash);
            le = le.next;
        }
        int len = res.length();
        if (len > 0)
        {
            // Removes the separator added after the last segment; an empty stack gives an empty
            // string.
            res.deleteCharAt(len - 1);
        }
        return res.toString();
    }
}
