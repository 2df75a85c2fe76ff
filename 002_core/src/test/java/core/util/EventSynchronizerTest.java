/*
 * Tests EventSynchronizer against a real Core. A Replier registered for RequestEvt posts a fresh
 * ReplyEvt, and the synchronizer must count only replies whose originating event is its own
 * request. The second test has four threads feed ready-made replies straight into handleEvt, so
 * the count shows whether concurrent updates are lost.
 */
package core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import core.base.Core;
import core.event.ModuleEvt;

import org.junit.Test;

public class EventSynchronizerTest
{
    public static class RequestEvt extends ModuleEvt {}
    public static class ReplyEvt extends ModuleEvt {}

    /** Answers each request with a new ReplyEvt, as modules do (no reference to the request). */
    public static class Replier
    {
        public Replier(Core core) { _core = core; }
        public void handleRequest(RequestEvt evt) throws Exception { _core.postModuleEvt(new ReplyEvt()); }
        Core _core;
    }

    @Test(timeout = 10000)
    public void getsTheReplyToItsOwnRequestOnly() throws Exception
    {
        final Core core = new Core(null);
        core.registerForModuleEvt(null, new RequestEvt(), new Replier(core), "handleRequest", 17);

        RequestEvt request = new RequestEvt();
        EventSynchronizer es = new EventSynchronizer(core, new CoreTestModule(), request, new ReplyEvt(), 5, 1);
        es.go(0, 17);
        assertEquals(1, es.getReplyCount());
        // The Replier never sets the originating event itself, so this passes only if the posted
        // reply gets linked to the request that caused it.
        assertSame(request, es.getReplyEvent().getOriginatingEvt());

        // a reply to somebody else's request is not taken
        EventSynchronizer es2 = new EventSynchronizer(core, new CoreTestModule(), new ModuleEvt(), new ReplyEvt(), 1, 1);
        es2.go(0, 17);
        // This RequestEvt is not es2's request, so the reply the Replier posts for it points
        // elsewhere and must not be counted.
        core.postModuleEvt(new RequestEvt());
        assertEquals(0, es2.getReplyCount());
    }

    /** Replies handled at once on several handler threads (as Core's pool runs them) are all counted. */
    @Test(timeout = 120000)
    public void repliesHandledOnSeveralThreadsAreAllCounted() throws Exception
    {
        // Ten rounds of 400000 concurrent calls give a lost update from unsynchronised counting
        // more chances to show.
        for (int round = 0; round < 10; round++)
        {
            RequestEvt request = new RequestEvt();
            final EventSynchronizer es = new EventSynchronizer(new Core(null), new CoreTestModule(), request, new ReplyEvt(), 5, 400000);
            final ReplyEvt reply = new ReplyEvt();
            // Set by hand because handleEvt is called directly here, with no Core posting
            // involved.
            reply.setOriginatingEvt(request);
            Thread[] threads = new Thread[4];
            for (int i = 0; i < threads.length; i++)
            {
                // Four threads times 100000 calls each gives 400000, the total asserted below and
                // also passed to the constructor.
                threads[i] = new Thread() { public void run() { for (int k = 0; k < 100000; k++) es.handleEvt(reply); } };
                threads[i].start();
            }
            for (int i = 0; i < threads.length; i++) threads[i].join();
            assertEquals(400000, es.getReplyCount());
        }
    }
}
