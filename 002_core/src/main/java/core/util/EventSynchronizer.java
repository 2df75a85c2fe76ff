package core.util;

import core.base.BaseEvt;
import core.base.Core;
import core.base.Module;
import core.event.ModuleEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidEvtHandlerXcp;
import core.exception.InvalidModuleEvtXcp;
import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;
import core.exception.UnknownEvtXcp;

import java.util.Enumeration;
import java.util.Vector;

import us.ihmc.util.ThreadPool;

/**
 * The EventSynchronizer object is used to post one or more events and then
 * wait, or pause, until one or more reply events are received, or until a
 * specified timeout expires. The synchronizer works in conjunction with a
 * module's Core object. If the reply event(s) are not received within the
 * specified timeout, the execution of the application continues.
 */
public class EventSynchronizer {

    /** The timeout value, specified in seconds. */
    int _timeoutInSecs = -1;

    /** The number of replies that this instance will wait on. */
    int _expectedReplyCount = 0;

    /**
     * flag to see if the classnames of both received and expected replies
     * should
     */
    // exactly match, or be of a descendant class
    boolean _bExactReplyMatch = true;

    /** The number of replies received so far... */
    int _nrReplies = 0;

    /**
     * A convenience flag that is set to true when the wake up thread has
     * execute the notify call for a particular EventSynchronizer object.
     */
    boolean _repliesReceived = false;

    /** A convenient reference to the current Core object instance. */
    Core _core;

    /** A convenient reference to the module owning this EventSynchronizer. */
    Module _module;

    /** This references iself. */
    EventSynchronizer _eventSync;

    /** The events that this object will post to the Core. */
    Vector _evtsToPost = new Vector(10);

    /** The reply events that instances of this class are expecting. */
    Vector _expectedReplies = new Vector(10);

    /** The reply events that instances of this class received. */
    Vector _replies = new Vector(10);

    /** A static threadpool used by instances of this class. */
    private static ThreadPool _threadPool = new ThreadPool("EventSynch Pool",
            3, 10, 5000, true, Thread.NORM_PRIORITY);

    /**
     * Defines who's responsible for unregistering the EventSynchronizer as the
     * handler for module event.
     */
    boolean _needToUnregisterModEvts = false;

    /**
     * Creates a synchronizer with neither event to post nor reply to wait for.
     * 
     * @param core
     *            a reference to the current Core object.
     * @param sourceMod
     *            a reference to the current Module that owns the instance of
     *            this EventSync.
     * @exception core.exception.InvalidParameterXcp
     *                the core and/or module parameters are null.
     */
    public EventSynchronizer(Core core, Module sourceMod)
            throws InvalidParameterXcp {
        // Every later run needs both references: registering, posting and bug reports all go
        // through _core on behalf of _module.
        if ((core == null) || (sourceMod == null)) {
            throw new InvalidParameterXcp();
        } else {
            _core = core;
            _module = sourceMod;

            // handleEvt wakes the waiter through _eventSync, so every constructor must set it to
            // this instance.
            _eventSync = this;
        }
    }

    /**
     * Creates a synchronizer that does not need to wait: it sends an event and
     * waits for one reply.
     * 
     * @param timeoutInSecs
     *            the number of second to wait for the reply event.
     */
    public EventSynchronizer(Core core, Module sourceMod, ModuleEvt evtToPost,
            ModuleEvt replyEvent, int timeoutInSecs, int exptdReplyCount)
            throws InvalidParameterXcp {

        if ((core == null) || (sourceMod == null) || (evtToPost == null)
                || (replyEvent == null)) {
            throw new InvalidParameterXcp();
        } else {
            _core = core;
            _module = sourceMod;

            _evtsToPost.addElement(evtToPost);
            _expectedReplies.addElement(replyEvent);
            _timeoutInSecs = timeoutInSecs;
            _expectedReplyCount = exptdReplyCount;

            _eventSync = this;
        }
    }

    /**
     * Creates a synchronizer that sends an event and waits for the given
     * reply events.
     * 
     * @param timeoutInSecs
     *            the number of second to wait for the reply event.
     */
    public EventSynchronizer(Core core, ModuleEvt evtToPost,
            ModuleEvt[] replyEvents, int timeoutInSecs, int exptdReplyCount)
            throws InvalidParameterXcp {

        if ((core == null) || (evtToPost == null) || (replyEvents == null)) {
            throw new InvalidParameterXcp();
        } else {
            // This form takes no module, so _module stays null and null is the module passed when
            // this instance registers handlers or reports bugs.
            _core = core;

            _evtsToPost.addElement(evtToPost);
            for (int i = 0; i < replyEvents.length; i++) {
                // A null entry aborts construction with InvalidParameterXcp; the half-built object
                // is never returned.
                if (replyEvents[i] == null) {
                    throw new InvalidParameterXcp();
                }
                _expectedReplies.addElement(replyEvents[i]);
            }
            _timeoutInSecs = timeoutInSecs;
            _expectedReplyCount = exptdReplyCount;

            _eventSync = this;
        }
    }

    /**
     * Creates a synchronizer that sends an event and waits for the given
     * reply events.
     * 
     * @param timeoutInSecs
     *            the number of second to wait for the reply event.
     */
    public EventSynchronizer(Core core, Module sourceMod,
            ModuleEvt evtToPost, Vector replyEvents, int timeoutInSecs,
            int exptdReplyCount) throws InvalidParameterXcp {

        if ((core == null) || (sourceMod == null) || (evtToPost == null)) {
            throw new InvalidParameterXcp();
        } else {
            _core = core;
            _module = sourceMod;

            _evtsToPost.addElement(evtToPost);
            // replyEvents itself is not checked, so a null vector throws NullPointerException. An
            // element that is not a ModuleEvt is turned into InvalidParameterXcp.
            for (Enumeration e = replyEvents.elements(); e.hasMoreElements();) {
                try {
                    _expectedReplies.addElement((ModuleEvt) e.nextElement());
                } catch (ClassCastException cce) {
                    throw new InvalidParameterXcp();
                }
            }
            _timeoutInSecs = timeoutInSecs;
            _expectedReplyCount = exptdReplyCount;

            _eventSync = this;
        }
    }

    /**
     * Adds an event to be posted to the specified synchronizer. An event might
     * need to be posted for one or more other module to initiate the production
     * of one or more required reply events.
     * 
     * @param evtToPost
     *            a reference to the new event that needs to be posted.
     */
    public synchronized void addEventToPost(ModuleEvt evtToPost)
            throws InvalidParameterXcp {
        if (evtToPost == null) {
            throw new InvalidParameterXcp();
        } else {
            _evtsToPost.addElement(evtToPost);
        }
    }

    /**
     * Adds a set of evtToPost to be posted to the specified synchronizer. A set
     * of event might need to be posted for one or more other module to
     * initiate, individually, the production of one or more required reply
     * event(s).
     * 
     * @param a
     *            reference to the array of events that need to be posted.
     */
    public synchronized void addEventsToPost(ModuleEvt[] evtsToPost)
            throws InvalidParameterXcp {
        // Entries before a null one are already queued when the exception is thrown, so a failed
        // call can leave a partial batch. A null array throws NullPointerException.
        for (int i = 0; i < evtsToPost.length; i++) {
            if (evtsToPost[i] == null) {
                throw new InvalidParameterXcp();
            }
            _evtsToPost.addElement(evtsToPost[i]);
        }
    }

    /**
     * Adds a set of evtToPost to be posted to the specified synchronizer. A
     * vector of events needs to be posted for one or more other module to
     * initiate the production of one or more required reply event(s).
     * 
     * @param a
     *            reference to the vector of events that need to be posted.
     */
    public synchronized void addEventsToPost(Vector evtsToPost)
            throws InvalidParameterXcp {
        Object obj_i;
        // A null or non-ModuleEvt element aborts with InvalidParameterXcp; elements before it stay
        // queued.
        for (Enumeration e = evtsToPost.elements(); e.hasMoreElements();) {
            try {
                obj_i = (ModuleEvt) e.nextElement();
                if (obj_i == null) {
                    throw new InvalidParameterXcp();
                }
                _evtsToPost.addElement(obj_i);
            } catch (ClassCastException cce) {
                throw new InvalidParameterXcp();
            }
        }
    }

    /**
     * If set to true, this forces the synchronizer to consider only reply
     * events whose class name is exactly the same as one of the registered
     * expected replies. By default, the exact match of class names is
     * mandatory. If set to false, received reply events will generate a wake
     * up of the calling thread if the received event is an instance of one of
     * the expected reply events.
     * 
     * @param bExact
     *            where to force the exact match of replies or not *
     */
    public synchronized void setExactReplyMatch(boolean bExact) {
        _bExactReplyMatch = bExact;
    }

    /**
     * Adds a reply event to be expected by the specified synchronizer. The
     * event added to the synchronizer will be used to determine if the event is
     * relevant or not, and it may be used to wake up a thread that issued a
     * wait on an instance of EventSynchronizer.
     */
    public synchronized void addExpectedReplyEvent(ModuleEvt reply)
            throws InvalidParameterXcp {
        if (reply == null) {
            throw new InvalidParameterXcp();
        } else {
            _expectedReplies.addElement(reply);
        }
    }

    /**
     * Adds an array of reply event to be expected by the specified
     * synchronizer. The event added to the synchronizer will be used to
     * determine if the event is relevant or not, and it may be used to wake up
     * a thread that issued a wait on.
     */
    public synchronized void addExpectedReplyEvents(ModuleEvt[] replies)
            throws InvalidParameterXcp {
        // The same partial-add rule applies: entries before a null one stay in the expected list.
        for (int i = 0; i < replies.length; i++) {
            if (replies[i] == null) {
                throw new InvalidParameterXcp();
            }
            _expectedReplies.addElement(replies[i]);
        }
    }

    /**
     * Adds an array of reply event to be expected by the specified
     * synchronizer. The event added to the synchronizer will be used to
     * determine if the event is relevant or not, and it may be used to wake up
     * a thread that issued a wait on.
     */
    public synchronized void addExpectedReplyEvents(Vector replies)
            throws InvalidParameterXcp {
        ModuleEvt evt_i;
        for (Enumeration e = replies.elements(); e.hasMoreElements();) {
            try {
                evt_i = (ModuleEvt) e.nextElement();
                if (evt_i == null) {
                    throw new InvalidParameterXcp();
                } else {
                    _expectedReplies.addElement(evt_i);
                }
            } catch (ClassCastException cce) {
                throw new InvalidParameterXcp();
            }
        }
    }

    /**
     * This method actually launches the sequence consisting in waiting for the
     * expected reply(ies). Contrarily to the <i>go()</i> method, this command
     * will return as soon as the procedure has started. Its results will be
     * reported through the event system.
     * 
     * @param pause
     *            the number of milliseconds to pause between each posted Event.
     */
    public synchronized void start(long pause, int execType) {
        // We'll start the operation right away, and return
        // immediately to the calling method.
        Thread thread = new Thread(new ESHelper(pause, execType),
                "EventSynchronizer-Start");

        // This uses a fresh thread rather than the shared pool and never waits. The outcome
        // arrives only through handleEvt and wakeUp, for example by calling sleep() afterwards.
        thread.start();
    }

    /**
     * Posts and then blocks. The helper is queued before waiting. Because this method holds the
     * monitor and handleEvt() and wakeUp() are synchronized, a completion that comes before wait()
     * blocks there until wait() releases the monitor, so the notify is not lost.
     */
    public synchronized void go(long pause, int execType) {
        // Send this object to the thread pool:
        _threadPool.execute(new ESHelper(pause, execType));

        // A wakeUp from an earlier run leaves this flag set, so go() returns at once until reset()
        // clears it.
        if (_repliesReceived) {
            return;
        }

        try {
            // A timeout of 0 or less waits until wakeUp(). Otherwise seconds become milliseconds,
            // e.g. 30 gives 30000. The product is an int, so values above 2147483 seconds wrap.
            // Returning on timeout does not mean replies arrived; check getReplyCount().
            if (_timeoutInSecs <= 0) {
                this.wait();
            } else {
                this.wait(_timeoutInSecs * 1000);
            }
        } catch (InterruptedException ie) {
            // An interrupt is reported, and the method then returns as if the wait had ended.
            _core
                    .reportBug(
                            _module,
                            "Unexpected interruption when waiting"
                                    + "for reply events in an instance of EventSynchronizer.",
                            ie, true);
        }
    }

    /**
     * Runnable wrapper so the same posting sequence can run on a pool thread (go) or on a
     * dedicated thread (start).
     */
    private class ESHelper implements Runnable {
        long _pause;
        int _executionType;

        public ESHelper(long pause, int execType) {
            _pause = pause;
            _executionType = execType;
        }

        public void run() {
            runEventSynchronizer(_pause, _executionType);
        }
    }

    /**
     * Runs on a helper thread without holding this object's monitor.
     */
    private void runEventSynchronizer(long pause, int execType) {
        ModuleEvt evt_i;

        // First register this EventSynchronizer object as a listener
        // for each of the reply events specified for this object:
        for (Enumeration e = _expectedReplies.elements(); e.hasMoreElements();) {
            // Handlers are registered before any event is posted, so a reply produced while
            // postModuleEvt is still running already reaches handleEvt.
            _core.registerForModuleEvt(_module, (ModuleEvt) e.nextElement(),
                    this, "handleEvt", execType);
        }

        // From here on, cancel() or the final reply in handleEvt must unregister the handlers.
        // Whichever clears this flag first does it, and only once.
        _needToUnregisterModEvts = true;

        // Then post each of the originating events, one by one
        // with a small pause in between each posting:
        for (Enumeration e = _evtsToPost.elements(); e.hasMoreElements();) {
            try {
                evt_i = (ModuleEvt) e.nextElement();
                // A failed post is reported and the loop goes on to the next event instead of
                // stopping.
                _core.postModuleEvt(evt_i);
            } catch (EvtHandlersFailedXcp ehfx) {
                _core.reportBug(_module,
                        "Cannot register event handler in Event Synchronizer.",
                        ehfx, true);
            } catch (InvalidParameterXcp ipx) {
                _core.reportBug(_module,
                        "Cannot register event handler in Event Synchronizer.",
                        ipx, true);
            }

            // Let's pause a little between events:
            if (pause > 0) {
                // The pause is in milliseconds and also follows the last event. A value of 0 or
                // less posts the events back to back.
                try {
                    Thread.sleep(pause);
                } catch (InterruptedException ie) {
                    _core.reportBug(_module,
                            "Unexpected interruption when"
                                    + "waiting for a brief moment after posting an event.",
                            ie, true);
                }
            }
        }

        // The waiting thread will be woken up by notify()
        // when the handleEvt() method has received all replies.
    }

    /**
     * This method lets the calling thread wait until on of the the registered
     * EventSynchronizer reply events is posted.
     */
    public synchronized void sleep() {
        // Replies may have completed before the caller got here, and wait() does not remember an
        // earlier notify, so the flag is checked first.
        if (_repliesReceived) {
            return;
        }

        try {
            // Same timeout rule as go(): 0 or less waits without limit, otherwise seconds times
            // 1000.
            if (_timeoutInSecs <= 0) {
                this.wait();
            } else {
                this.wait(_timeoutInSecs * 1000);
            }
        } catch (InterruptedException ie) {
            _core
                    .reportBug(
                            _module,
                            "Unexpected interruption when waiting"
                                    + "for reply events in an instance of EventSynchronizer.",
                            ie, true);
        }
    }

    /**
     * Returns the number of reply events received by this object.
     * 
     * @return an int indicating the number of received reply events *
     */
    public synchronized int getReplyCount() {
        return _nrReplies;
    }

    /**
     * The <i>getReplyEvent()</i> method returns the first of the received reply
     * events that caused a reply to be sent by the wake up thread.
     * 
     * @return the earliest reply event received by this EventSynchronizer
     *         object.
     * @exception core.exception.NoReplyEvtXcp
     *                no reply event has been received by the EventSync.
     */
    public synchronized ModuleEvt getReplyEvent() throws NoReplyEvtXcp {
        // handleEvt grows _nrReplies and _replies together, so a zero count means the vector is
        // empty and firstElement() would throw.
        if (_nrReplies == 0) {
            throw new NoReplyEvtXcp();
        } else {
            return (ModuleEvt) _replies.firstElement();
        }
    }

    /**
     * Reply events are stored in the EventSynchronizer object. The
     * <i>getReplyEvents()</i> method can be called to retrieve the vector of
     * events that woke up the thread.
     * 
     * @return a vector of reply events.
     */
    public synchronized Vector getReplyEvents() {
        // The internal vector itself is returned. Replies that arrive later show up in it, and
        // changes made by the caller alter this object's state.
        return _replies;
    }

    /**
     * Reply events are stored in the EventSynchronizer object. The
     * <i>getReplyEventsEnum()</i> method can be called to retrieve an
     * enumeration of the events that woke up the thread.
     * 
     * @return an enumeration of reply events.
     */
    public synchronized Enumeration getReplyEventsEnum() {
        return _replies.elements();
    }

    /**
     * Returns the current event that was posted by this instance of
     * EventSynchronizer.
     * 
     * @return the currently posted module event.
     * @exception core.exception.UnknownEvtXcp
     *                no event has been posted by this instance of
     *                EventSynchronizer.
     */
    public synchronized ModuleEvt getPostedEvt() throws UnknownEvtXcp {
        // This is the first queued event, whether or not a run has posted it yet.
        if (_evtsToPost.size() == 0) {
            throw new UnknownEvtXcp();
        } else {
            return (ModuleEvt) _evtsToPost.firstElement();
        }
    }

    /**
     * Returns the events that have posted by this instance of
     * EventSynchronizer.
     * 
     * @return the events posted by this instance of EventSynchronizer.
     */
    public synchronized Enumeration getPostedEvts() {
        return _evtsToPost.elements();
    }

    /**
     * The <i>wakeUp()</i> method is called by the handleEvt call when it's
     * received enough replies. This event can be called externally in some
     * cases, for example if one of the expected reply events cannot be
     * produced.
     */
    public synchronized void wakeUp() {
        try {
            // The flag is set before notify so a thread that has not reached wait() yet sees it
            // and returns. notify wakes only one waiting thread.
            _repliesReceived = true;
            this.notify();
        } catch (IllegalMonitorStateException imse) {
            _core.reportBug(_module,
                    "Cannot wake up thread in event synchronizer.", imse, true);
        }
    }

    /**
     * Sets the number of expected replies for this instance of
     * EventSynchronizer. By default, the number of expected replies is set to
     * 0.
     * 
     * @param numberOfReplies
     *            the number of reply expected by this instance of
     *            EventSynchronizer.
     */
    public synchronized void setNrExpectedReplies(int numberOfReplies) {
        _expectedReplyCount = numberOfReplies;
    }

    /**
     * Sets the timeout value for this instance of EventSynchronizer.
     * 
     * @param timeout
     *            the timeout value expected by this instance of
     *            EventSynchronizer.
     */
    public synchronized void setTimeout(int timeout) {
        _timeoutInSecs = timeout;
    }

    /**
     * This method is used to cancel the event synchronizer. It will unregister
     * this EventSynchronizer object as a listener and wake up the waiting
     * thread.
     */
    public synchronized void cancel() {
        // Unregister us as an event handler, if we didn't already do so:
        if (_needToUnregisterModEvts) {
            // The flag is cleared before unregistering so a repeated cancel() or the completion
            // branch in handleEvt does not unregister a second time.
            _needToUnregisterModEvts = false;

            // One unregister per expected reply, mirroring the one registration per expected reply
            // in runEventSynchronizer. A failure is reported and the loop continues.
            for (int i = 0; i < _expectedReplies.size(); i++) {
                try {
                    _core.unregisterForModuleEvt(
                            (ModuleEvt) (_expectedReplies.elementAt(i)),
                            this, "handleEvt");
                } catch (InvalidEvtHandlerXcp iehx) {
                    _core.reportBug(_module,
                            "InvalidHandlerXcp: "
                                    + "Cannot unregister event handler in Event Synchronizer.",
                            iehx, true);
                } catch (InvalidModuleEvtXcp imex) {
                    _core.reportBug(_module,
                            "InvalidModuleEvtXcp: "
                                    + "Cannot unregister event handler in Event Synchronizer.",
                            imex, true);
                }
            }
        }

        // Now let's wake up the possibly waiting thread.
        wakeUp();
    }

    /**
     * This methods resets certain parameters of the EventSynchronizer.
     * 
     * The following information is reset: timeout, nb of replies, and the
     * arrays containing expected replies etc.
     */
    public synchronized void reset() {
        _replies.removeAllElements();
        _evtsToPost.removeAllElements();
        _expectedReplies.removeAllElements();

        _nrReplies = 0;
        _repliesReceived = false;
        // Handlers registered by an earlier run are not unregistered here, and clearing this flag
        // stops a later cancel() from doing it; call cancel() first if a run is active. The
        // expected reply count and the exact-match setting survive reset.
        _needToUnregisterModEvts = false;

        // -1 selects the unbounded wait in go() and sleep().
        _timeoutInSecs = -1; // no timeout...
    }

    /**
     * This method is the one the Core will access when it produces one of the
     * expected reply events by this EventSynchronizer. The method will look at
     * what the produced event is and increase the reply counter if it was one
     * of the expected evt events. It will send the wake up events if the
     * counter reaches the number of expected replies.
     * 
     * @param evt
     *            the event that was produced. The event will be tested for
     *            validity.
     */
    public synchronized void handleEvt(BaseEvt evt) {
        // Only ModuleEvt instances are handled; any other BaseEvt throws ClassCastException here.
        ModuleEvt modEvt = (ModuleEvt) evt;
        ModuleEvt originatingEvt, exptdReplyEvt;

        // Since several EventSynchronizer objects may have
        // been registered with the same event handler string, we must
        // first verify whether the event that just arrived corresponds
        // to the event originating from the current instance of
        // EventSynchronizer. If the originating event is unknown (i.e.
        // it's null), then we cannot waste any more time to discover
        // whether this reply fits within this listener.
        originatingEvt = modEvt.getOriginatingEvt();
        if (originatingEvt == null) {
            return; // we can forget this reply, it's not ours...
        }

        // Now, we'll make sure we actually posted this type
        // of originating event.
        if (!_evtsToPost.contains(originatingEvt)) {
            return; // we didn't post this event...
        }

        // Now let's see if this is any of the reply expected by
        // this EventSynchronizer. If it is, then we can increase
        // the number of matches.

        for (int i = 0; i < _expectedReplies.size(); i++) {
            // Exact mode compares class names, so a subclass of an expected reply is ignored; the
            // other mode uses isInstance and accepts subclasses. The break counts each reply once,
            // against the first expected reply it matches.
            exptdReplyEvt = (ModuleEvt) _expectedReplies.elementAt(i);

            // First let's try the case of a class-exact match of
            // the received reply to an expected reply:
            if (_bExactReplyMatch
                    && (modEvt.getClass().getName().equals(exptdReplyEvt
                            .getClass().getName()))) {
                _replies.addElement(modEvt); // !!! not other stuff...
                _nrReplies++;
                break;
            } else if (!_bExactReplyMatch
                    && (exptdReplyEvt.getClass().isInstance(modEvt))) {
                _replies.addElement(modEvt); // !!! not other stuff...
                _nrReplies++;
                break;
            }
        }

        // This check runs even when the event matched nothing, and it uses ==. With an expected
        // count of 0, the first event traced to a posted event wakes the waiter, and replies past
        // the count never wake it again.
        if (_nrReplies == _expectedReplyCount) {
            // When all replies have been received, all relevant
            // handler strings are unregistered...
            if (_needToUnregisterModEvts) {
                // Cleared before unregistering, as in cancel(), so the handlers are removed only
                // once.
                _needToUnregisterModEvts = false;

                for (int i = 0; i < _expectedReplies.size(); i++) {
                    try {
                        _core.unregisterForModuleEvt((ModuleEvt) _expectedReplies
                                .elementAt(i), this, "handleEvt");
                    } catch (InvalidEvtHandlerXcp iehx) {
                        _core
                                .reportBug(
                                        _module,
                                        "InvalidHandlerXcp: "
                                                + "Cannot unregister event handler in Event Synchronizer.",
                                        iehx, true);
                    } catch (InvalidModuleEvtXcp imex) {
                        _core
                                .reportBug(
                                        _module,
                                        "InvalidModuleEvtXcp: "
                                                + "Cannot unregister event handler in Event Synchronizer.",
                                        imex, true);
                    }
                }
            }

            // This method is synchronized, so it waits for the monitor, which go() and sleep()
            // release while they wait.
            _eventSync.wakeUp();
        }
    }
}
