package core.base;

import java.awt.AWTEventMulticaster;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * A component class from which all other Core components descend.
 */
public class CoreCnt extends JComponent implements AncestorListener
{
    public CoreCnt()
    {
        Reset();

        // Initialize "internal" listeners to null, the dragging flag to
        // false and the click count to one.

        _mListener = null;
        _mMotionListener = null;
        _bDragging = false;
        _iNumClicks = 1;
        _iLastClick = 0;
    }

    /************/
    /* Methods: */
    /************/

    /**
     * Set the area, in pixels, around the mouse that must be traversed before
     * the component will think you are dragging.
     */
    private static int _iClickZone = 2;
    /**
     * This is static, so it affects every instance. The value is not validated.
     */
    public static void setClickZone(int iPixels)
    {
        _iClickZone = iPixels;
    }

    /**
     * Set the amount of time allowed between clicks of a multi-click.
     */
    private static int _iClickTime = 600;
    /**
     * This is static and shared by all instances.
     */
    public static void setMultiClickTime(int iMilliseconds)
    {
        _iClickTime = iMilliseconds;
    }

    /*****************************************/
    /* Mouse/Mouse Motion Listener Handling: */
    /*****************************************/

    // NOTE:  Listeners added through addMouseListener() and
    // addMouseMotionListener() are not registered with the component
    // directly; the internal listeners below forward events to them.

    /**
     * Transient keeps the listener lists out of serialization.
     */
    transient MouseListener _mListener;
    transient MouseMotionListener _mMotionListener;
    // The outside listeners that CleanUp takes out; Reset gives them back.
    transient MouseListener _mListenerCleaned;
    transient MouseMotionListener _mMotionListenerCleaned;

    public class MyMouseListener implements MouseListener
    {
        public void mousePressed(MouseEvent e)
        {
            if (_mListener != null)
            {
                // A press within _iClickTime ms of the previous press raises the count; otherwise
                // the count restarts at 1. With the default 600, presses at 1000, 1400 and 1900
                // count 1, 2, 3, because each gap is measured from the last press.
                if ((e.getWhen() - _iLastClick) < _iClickTime)
                    ++_iNumClicks;
                else
                    _iNumClicks = 1;
                _iLastClick = e.getWhen();

                // The press is rebuilt so listeners receive this component's own click count
                // instead of the platform's.
                MouseEvent evt = new MouseEvent(e.getComponent(),
                                                MouseEvent.MOUSE_PRESSED,
                                                e.getWhen(), e.getModifiers(),
                                                e.getX(), e.getY(),
                                                _iNumClicks, e.isPopupTrigger(),
                                                e.getButton() );
                _mListener.mousePressed(evt);
            }

            // Get the point at which it was pressed:
            _ptStart = e.getPoint();

            // Set the _bPressed member.
            _bPressed = true;
        }

        public void mouseReleased(MouseEvent e)
        {
            if (_mListener != null)
            {
                MouseEvent evt = new MouseEvent(e.getComponent(),
                                                MouseEvent.MOUSE_RELEASED,
                                                e.getWhen(), e.getModifiers(),
                                                e.getX(), e.getY(),
                                                _iNumClicks, e.isPopupTrigger(),
                                                e.getButton() );
                _mListener.mouseReleased(evt);
            }

            // A click is built here, on release, only when no drag was detected. The platform's
            // own mouseClicked is ignored, so clicks are never delivered twice.
            if (!_bDragging)
            {
                // Send it if we have an actual listener.
                if (_mListener != null)
                {
                    MouseEvent evt = new MouseEvent(e.getComponent(),
                                                    MouseEvent.MOUSE_CLICKED,
                                                    e.getWhen(), e.getModifiers(),
                                                    e.getX(), e.getY(),
                                                    _iNumClicks, e.isPopupTrigger(),
                                                    e.getButton() );
                    _mListener.mouseClicked(evt);
                }
            }

            // Turn off dragging flag after processing the event.
            _bDragging = false;

            // Reset the press flag.
            _bPressed = false;
        }

        public void mouseEntered(MouseEvent e)
        {
            if (_mListener != null)
                _mListener.mouseEntered(e);
        }
        public void mouseExited(MouseEvent e)
        {
            if (_mListener != null)
                _mListener.mouseExited(e);
        }
        public void mouseClicked(MouseEvent e)
        {
        }
    };

    public class MyMouseMotionListener implements MouseMotionListener
    {
        public void mouseDragged(MouseEvent e)
        {
            // Get the point at which it was moved:
            Point pt = e.getPoint();

            // See if we have received this event because the mouse was
            // dragged, as opposed to a click event.

            // We're in a drag if:
            if (_ptStart == null)
                _ptStart = pt;

            // A drag starts once the pointer moves more than _iClickZone pixels from the press
            // point on either axis. With a press at (10,10) and the default zone of 2, (12,10) is
            // still a click and (13,10) starts a drag. Once _bDragging is set, every later drag
            // event is forwarded.
            if ( _bDragging ||                                  // DRAGGED
                 (pt.x > _ptStart.x + _iClickZone) ||    // MOVED RIGHT
                 (pt.y > _ptStart.y + _iClickZone) ||    // MOVED DOWN
                 (pt.x < _ptStart.x - _iClickZone) ||    // MOVED LEFT
                 (pt.y < _ptStart.y - _iClickZone)   )   // MOVED UP
            {
                if (_mMotionListener != null)
                    _mMotionListener.mouseDragged(e);

                _bDragging = true;
                // A zero last-click time makes the next press's gap far exceed _iClickTime, so
                // counting restarts at 1.
                _iLastClick = 0; // Reset it after a drag
            }
        }

        public void mouseMoved(MouseEvent e)
        {
            // While a drag is in progress, plain moves arrive as drags.
            if (_bDragging)
            {
                // While a drag is in progress, plain moves are forwarded
                // to the motion listener as drag events.
                MouseEvent evtNew = new MouseEvent( e.getComponent(),
                                                    MouseEvent.MOUSE_DRAGGED,
                                                    e.getWhen(), e.getModifiers(),
                                                    e.getX(), e.getY(),
                                                    _iNumClicks, e.isPopupTrigger(),
                                                    e.getButton() );

                if (_mMotionListener != null)
                    _mMotionListener.mouseDragged(evtNew);
            }
            else if ((_mMotionListener != null) && !_bPressed)
            {
                _mMotionListener.mouseMoved(e);
                _iLastClick = 0; // A move ends any multi-click sequence.
            }
        }
    };
    private MyMouseListener _ml;
    private MyMouseMotionListener _mml;
    protected boolean _bDragging;


    /*
     * Allow us to add a different set of mouse/motion event-listeners.
     */
    public synchronized void addMouseListener(MouseListener l)
    {
        // Outside listeners are kept only in this chain and are never registered with the
        // component. After CleanUp removes _ml and _mml, they receive nothing until Reset.
        _mListener = AWTEventMulticaster.add(_mListener, l);
    }
    public synchronized void removeMouseListener(MouseListener l)
    {
        _mListener = AWTEventMulticaster.remove(_mListener, l);
    }
    public synchronized void addMouseMotionListener(MouseMotionListener l)
    {
        _mMotionListener = AWTEventMulticaster.add(_mMotionListener, l);
    }
    public synchronized void removeMouseMotionListener(MouseMotionListener l)
    {
        _mMotionListener = AWTEventMulticaster.remove(_mMotionListener, l);
    }


    /*******************************************/
    /* Constructor-type Cleanup and Restart: */
    /*******************************************/
    /*
     * Clean up/Reset - make sure to set these guys to null, so that they
     * can be garbage collected!
     */
    public void Reset()
    {
        // Only do this if we need to init or reinit after a cleanup()
        if (_bCleanedUp)
        {
            // Add our mouse listeners
            _ml = new MyMouseListener();
            _mml = new MyMouseMotionListener();
            // super is called directly because this class's overrides would chain the internal
            // listeners into _mListener, and they would forward to themselves.
            super.addMouseListener(_ml);
            super.addMouseMotionListener(_mml);
            addMouseListener(_mListenerCleaned);
            addMouseMotionListener(_mMotionListenerCleaned);
            _mListenerCleaned = null;
            _mMotionListenerCleaned = null;

            // Listen for our parents incase they are frames
            addAncestorListener(this);

            // The flag makes Reset a no-op until CleanUp runs, so the internal listeners are never
            // registered twice.
            _bCleanedUp = false;
        }
    }
    public void CleanUp()
    {
        if (!_bCleanedUp)
        {
            System.out.println("&&& CoreCnt Cleanup Was called.");

            super.removeMouseListener(_ml);
            super.removeMouseMotionListener(_mml);
            _mListenerCleaned = _mListener;
            _mMotionListenerCleaned = _mMotionListener;
            removeMouseListener(_mListener); // Get old listeners out of the
            removeMouseMotionListener(_mMotionListener); // causality loop
            _ml = null;
            _mml = null;
            _mListener = null;
            _mMotionListener = null;

            // Take off our ancestor listener
            removeAncestorListener(this);

            _bCleanedUp = true;
        }
    }


    /**
     * Set between press and release. It suppresses forwarding of plain moves.
     */
    protected boolean _bPressed = false;

    // Store the starting point at which the mouse was pressed, so that we can
    // tell the difference between a mouse click and a drag.
    protected Point _ptStart;

    // Number of clicks in the current multi-click sequence.
    protected int _iNumClicks;

    // Keep track of the last time an event was fired, so that we can
    // keep track of the number of clicks we encounter.
    protected long _iLastClick;


    /****************************************/
    /* JavaDoc: CoreCnt.AncestorListener Methods */
    /****************************************/
    /**
     * Invoked when an ancestor is added to the hierarchy.
     */
    public void ancestorAdded(AncestorEvent event)
    {
    }

    /**
     * Invoked just before an ancestor is removed from the hierarchy.
     * If the ancestor is us, or a frame, get it handled
     */
    public void ancestorRemoved(AncestorEvent event)
    {
        // Cleanup runs when this component or a CoreFrame ancestor is removed. Events stay
        // unforwarded until Reset is called again.
        if (event.getAncestor() == this || event.getAncestor() instanceof CoreFrame)
            CleanUp();
    }

    /**
     * Invoked when an ancestor is moved.
     */
    public void ancestorMoved(AncestorEvent event)
    {
    }

    /**
     * This starts true so that the Reset call in the constructor installs the internal listeners.
     */
    protected boolean _bCleanedUp = true;
}
