/*
 * Stores a drawing made over the map as an untyped Object, which getImage hands back unchanged.
 */
package nlk.util.storableEvents;

/**
 * A drawing made over the map.
 */
public class EntityDrawingAction extends Action
{
    public EntityDrawingAction(String actionId, String clientUserName, Object image)
    {
        super(actionId, clientUserName);
        _image = image;
    }

    public Object getImage()
    {
        return _image;
    }

    protected Object _image;

    private static final long serialVersionUID = 1L;
}
