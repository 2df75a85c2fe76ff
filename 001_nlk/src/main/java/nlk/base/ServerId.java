package nlk.base;

/**
 * The id of a resource server.
 */
public class ServerId extends ObjectId
{
    public ServerId()
    {
        super();
    }

    public ServerId(String id)
    {
        super(id);
    }

    private static final long serialVersionUID = 1L;
}
