package nlk.base;

import java.util.Date;

/**
 * A date stored in entity tables (milliseconds since 1970).
 */
public class ExtDate extends Date
{
    public ExtDate()
    {
        super();
    }

    public ExtDate(long time)
    {
        super(time);
    }

    public boolean before(ExtDate d)
    {
        return super.before(d);
    }

    private static final long serialVersionUID = 1L;
}
