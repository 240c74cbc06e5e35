/*
 * Tests HeuristicStackTraceGrouper, which files each added trace into a StackTraceGroup. A trace
 * joins a group when it has the same exception class and message as a member, shares a frame
 * outside platform packages, matches through a nested cause, or, when the grouper is built with
 * MockingbirdTestExceptionHeuristic, carries the same Mockingbird test exception. add returns the
 * group that getGroup later reports for the same trace. A trace that matches nothing gets a group
 * of its own with no heuristic type, described by its exception header.
 */
package com.lanvotro.common.stacktrace.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.lanvotro.common.stacktrace.StackTrace;
import com.lanvotro.common.stacktrace.StackTraceParser;

import org.junit.Test;

public class HeuristicStackTraceGrouperTest {

    /**
     * Builds a trace named "t" from a compact form in which each "|" becomes newline, tab and "at
     * ". For example, "E: m|p.C.f(C.java:1)" becomes a header plus one frame line.
     */
    private static StackTrace trace(String text) throws Exception {
        return StackTraceParser.parse("t", text.replaceAll("\\|", "\n\tat "));
    }

    @Test
    public void groupsRelatedTraces() throws Exception {
        HeuristicStackTraceGrouper grouper = new HeuristicStackTraceGrouper();
        StackTrace msg1 = trace("java.io.IOException: disk full|org.a.Writer.write(Writer.java:10)");
        StackTrace msg2 = trace("java.io.IOException: disk full|org.b.Saver.save(Saver.java:20)");
        StackTrace msg3 = trace("java.io.IOException: disk full|org.c.Log.flush(Log.java:30)");
        StackTrace at1 = trace("java.lang.NullPointerException: x is null"
                + "|java.util.HashMap.get(HashMap.java:1)|org.d.Service.load(Service.java:42)");
        StackTrace at2 = trace("java.lang.NullPointerException: y is null"
                + "|org.d.Service.load(Service.java:42)|org.d.Main.main(Main.java:5)");
        StackTrace alone = trace("java.lang.Error: other|org.e.Other.run(Other.java:1)");
        // The traces are added in mixed order, so the groups must form whatever order the traces
        // arrive in.
        StackTrace[] all = {msg1, at1, msg2, alone, at2, msg3};
        for (int i = 0; i < all.length; i++) {
            assertSame(grouper.add(all[i]), grouper.getGroup(all[i]));
        }
        // Three groups: the three "disk full" IOExceptions; the two NullPointerExceptions, which
        // share Service.java:42 despite different messages and different frame positions; and the
        // lone Error.
        assertEquals(3, grouper.getGroups().size());

        StackTraceGroup byMessage = grouper.getGroup(msg1);
        assertSame(byMessage, grouper.getGroup(msg2));
        assertSame(byMessage, grouper.getGroup(msg3));
        // Reason constants are compared by identity, not by value.
        assertSame(MessageGroupingHeuristic.REASON_MESSAGE_MATCH, byMessage.getHeuristicType());
        assertEquals("Same message: \"disk full\"", byMessage.getDescription());

        StackTraceGroup byFrame = grouper.getGroup(at1);
        assertSame(byFrame, grouper.getGroup(at2));
        assertSame(StackFrameGroupingHeuristic.REASON_COMMON_ORIGIN, byFrame.getHeuristicType());
        // The description names the shared frame by file and line, not by class and method.
        assertEquals("Common origin: Service.java:42", byFrame.getDescription());

        StackTraceGroup single = grouper.getGroup(alone);
        assertEquals(null, single.getHeuristicType());
        assertEquals("java.lang.Error: other", single.getDescription());
    }

    @Test
    public void onlyUserFramesAndSameClassMessagesMatch() throws Exception {
        HeuristicStackTraceGrouper grouper = new HeuristicStackTraceGrouper();
        // Every frame here is in java., junit., sun., javax. or com.lanvotro.common code, so the
        // five traces share no frame that counts as a common origin.
        String platform = "|java.lang.Thread.run(Thread.java:833)|junit.framework.TestCase.run(TestCase.java:1)"
                + "|sun.misc.X.y(X.java:1)|javax.swing.J.k(J.java:1)|com.lanvotro.common.Z.z(Z.java:1)";
        StackTrace a = trace("java.lang.Error: one" + platform);
        StackTrace b = trace("java.lang.Error: two" + platform);
        StackTrace c = trace("java.lang.Exception: one" + platform);
        StackTrace d = trace("java.lang.Exception: |org.x.A.a(A.java:1)");
        StackTrace e = trace("java.lang.Exception:|org.x.B.b(B.java:1)");
        grouper.add(a);
        grouper.add(b);
        grouper.add(c);
        grouper.add(d);
        grouper.add(e);
        // Five groups: a and b differ in message; a and c differ in class although their messages
        // match; d and e share nothing; and their empty messages, after a space or after none, are
        // not matched.
        assertEquals(5, grouper.getGroups().size());
    }

    @Test
    public void reflectionFramesOfJava17AreNotCommonOrigin() throws Exception {
        HeuristicStackTraceGrouper grouper = new HeuristicStackTraceGrouper();
        // These are the reflection frames through which a test method is invoked.
        String invoke = "|jdk.internal.reflect.NativeMethodAccessorImpl.invoke0(Native Method)"
                + "|jdk.internal.reflect.DelegatingMethodAccessorImpl.invoke(DelegatingMethodAccessorImpl.java:43)"
                + "|java.lang.reflect.Method.invoke(Method.java:568)";
        grouper.add(trace("java.lang.IllegalStateException: closed|org.a.Shop.buy(Shop.java:7)"
                + "|org.a.ShopTest.testBuy(ShopTest.java:12)" + invoke));
        grouper.add(trace("java.lang.IllegalStateException: no stock|org.b.Stock.take(Stock.java:3)"
                + "|org.b.StockTest.testTake(StockTest.java:9)" + invoke));
        // The two traces differ in message and in user frames and share only the reflection
        // frames. Two groups therefore means the jdk.internal and java.lang.reflect frames are not
        // taken as a common origin.
        assertEquals(2, grouper.getGroups().size());
    }

    @Test
    public void traceWithoutFramesIsGroupedOnItsCause() throws Exception {
        HeuristicStackTraceGrouper grouper = new HeuristicStackTraceGrouper();
        StackTrace first = trace("java.io.IOException: closed|org.a.Io.read(Io.java:4)");
        // The wrapper has no frames of its own, but its cause shares Io.java:4 with first, so add
        // puts it in first's group.
        StackTrace bare = trace("java.lang.RuntimeException: wrapper"
                + "\nCaused by: java.io.IOException: disk|org.a.Io.read(Io.java:4)|org.a.Main.main(Main.java:2)");
        grouper.add(first);
        assertSame(grouper.getGroup(first), grouper.add(bare));
    }

    @Test
    public void nestedMessagesAndMockingbirdFailures() throws Exception {
        HeuristicStackTraceGrouper grouper = new HeuristicStackTraceGrouper();
        StackTrace a = trace("java.lang.RuntimeException: wrapped|org.a.A.a(A.java:1)"
                + "\nCaused by: java.sql.SQLException: no table|org.a.Db.q(Db.java:2)");
        StackTrace b = trace("java.lang.IllegalStateException: other|org.b.B.b(B.java:1)"
                + "\nCaused by: java.sql.SQLException: no table|org.b.Db.q(Db.java:3)");
        // a and b differ at the top level, but their causes share class and message, so the
        // message heuristic also looks at nested traces. The description quotes the cause's
        // message.
        assertSame(grouper.add(a), grouper.add(b));
        assertEquals("Same message: \"no table\"", grouper.getGroup(a).getDescription());
        StackTrace c = trace("java.lang.Error: third|org.c.C.c(C.java:1)"
                + "\nCaused by: java.sql.SQLException: no table|org.c.Db.q(Db.java:4)");
        assertSame(grouper.getGroup(a), grouper.add(c));

        // Every trace below gets this cause with the message "expected call", followed by a frame
        // that differs each time, so only the cause itself can join them.
        String mock = "\nCaused by: com.lanvotro.mockingbird.MockingbirdTestException: expected call|";
        StackTrace m1 = trace("java.lang.AssertionError: x|org.m.T1.t(T1.java:1)" + mock + "org.m.U.u(U.java:1)");
        StackTrace m2 = trace("java.lang.AssertionError: y|org.m.T2.t(T2.java:1)" + mock + "org.m.V.v(V.java:1)");
        StackTrace m3 = trace("java.lang.Error: z|org.m.T3.t(T3.java:1)" + mock + "org.m.W.w(W.java:1)");
        // This grouper is built with the Mockingbird heuristic. m3's outer class and message
        // differ from m1's, yet all three land in one group.
        HeuristicStackTraceGrouper mocks = new HeuristicStackTraceGrouper(new MockingbirdTestExceptionHeuristic());
        StackTraceGroup group = mocks.add(m1);
        assertSame(group, mocks.add(m2));
        assertSame(group, mocks.add(m3));
        assertSame(MockingbirdTestExceptionHeuristic.TYPE, group.getHeuristicType());
        assertEquals("Same test failure: expected call", group.getDescription());
        // A trace equal to m1's outer part but without the Mockingbird cause is not put into m1's
        // group.
        assertNotSame(group, mocks.add(trace("java.lang.AssertionError: x|org.m.T1.t(T1.java:1)")));
    }
}
