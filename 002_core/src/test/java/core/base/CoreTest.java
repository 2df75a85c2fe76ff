/*
 * Tests Core's module event dispatch: a handler is registered with a prototype event, a target
 * object, a method name and a number, and postModuleEvt calls the named methods of matching
 * registrations. The cases cover subclass matching, run order by that number, failures collected
 * into one exception, the originating event set on a reply, and unregistering.
 */
package core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import core.event.ModuleEvt;
import core.exception.EvtHandlersFailedXcp;

import java.util.Vector;

import org.junit.Test;

public class CoreTest
{
    /**
     * BaseTestEvt and SubTestEvt form a hierarchy; OtherEvt is unrelated, so it must not reach a
     * BaseTestEvt handler.
     */
    public static class BaseTestEvt extends ModuleEvt {}
    public static class SubTestEvt extends BaseTestEvt {}
    public static class OtherEvt extends ModuleEvt {}

    public static class Handler
    {
        public Vector _got = new Vector();
        public Vector _log;

        public Handler(Vector log) { _log = log; }

        public void handleBase(BaseTestEvt evt) { _got.addElement(evt); _log.addElement("base"); }
        public void handleAny(BaseEvt evt) { _got.addElement(evt); _log.addElement("any"); }
        /**
         * It logs before throwing, so the log shows it ran even though it failed.
         */
        public void fail(BaseTestEvt evt) throws Exception { _log.addElement("fail"); throw new IllegalStateException("boom"); }
    }

    @Test
    public void handlerOfBaseClassGetsPostedSubclassOnly() throws Exception
    {
        Core core = new Core(null);
        Vector log = new Vector();
        Handler h = new Handler(log);
        // Registered for BaseTestEvt; the posted SubTestEvt should match, the OtherEvt should not.
        core.registerForModuleEvt(null, new BaseTestEvt(), h, "handleBase", 17);
        SubTestEvt sub = new SubTestEvt();
        core.postModuleEvt(sub);
        core.postModuleEvt(new OtherEvt());
        assertEquals(1, h._got.size());
        assertSame(sub, h._got.elementAt(0));
    }

    @Test
    public void failingHandlerComesBackAfterAllHandlersRanInExecTypeOrder() throws Exception
    {
        Core core = new Core(null);
        Vector log = new Vector();
        Handler h = new Handler(log);
        core.registerForModuleEvt(null, new BaseTestEvt(), h, "handleAny", 17);
        // Both handlers numbered 17 run in registration order, any before fail, as the expected
        // log shows.
        core.registerForModuleEvt(null, new BaseTestEvt(), h, "fail", 17);
        core.registerForModuleEvt(null, new SubTestEvt(), h, "handleBase", 5);
        try
        {
            core.postModuleEvt(new SubTestEvt());
            fail("no EvtHandlersFailedXcp");
        }
        catch(EvtHandlersFailedXcp x)
        {
            // Exactly one exception, the one fail threw, is carried by EvtHandlersFailedXcp.
            assertEquals(1, x.getXcps().size());
            assertEquals("boom", ((Exception) x.getXcps().elementAt(0)).getMessage());
        }
        // execType 5 runs before 17; the failure does not stop the other handlers
        assertEquals("[base, any, fail]", log.toString());
    }

    @Test
    public void eventPostedByHandlerGetsHandledEventAsOrigin() throws Exception
    {
        final Core core = new Core(null);
        final ModuleEvt[] reply = new ModuleEvt[1];
        Object replier = new Object() {
            public void handle(BaseTestEvt evt) throws Exception
            {
                reply[0] = new OtherEvt();
                // Posted while handle runs, so Core records the request being handled as the
                // reply's origin.
                core.postModuleEvt(reply[0]);
            }
        };
        core.registerForModuleEvt(null, new BaseTestEvt(), replier, "handle", 17);
        BaseTestEvt request = new BaseTestEvt();
        core.postModuleEvt(request);
        assertSame(request, reply[0].getOriginatingEvt());
        // outside any handler nothing is set
        OtherEvt lone = new OtherEvt();
        core.postModuleEvt(lone);
        assertEquals(null, lone.getOriginatingEvt());
    }

    @Test
    public void unregisteredHandlerGetsNothing() throws Exception
    {
        Core core = new Core(null);
        Handler h = new Handler(new Vector());
        BaseTestEvt proto = new BaseTestEvt();
        core.registerForModuleEvt(null, proto, h, "handleBase", 17);
        // Unregistering names the same prototype instance, target and method used at registration.
        core.unregisterForModuleEvt(proto, h, "handleBase");
        core.postModuleEvt(new BaseTestEvt());
        assertEquals(0, h._got.size());
    }
}
