/*
 * Keeps a note's text in the entity's table under TEXT_KEY, turning null into an empty string on
 * both write and read, and marks the entity modified on every change.
 */
package nlk.annotate;

import nlk.base.Entity;

/**
 * A free text note placed on a map.
 */
public class AnnotateEntity extends Entity
{
    public AnnotateEntity(String text)
    {
        super(1);
        setAnnotationText(text);
    }

    public String getAnnotationText()
    {
        String s = (String) get(TEXT_KEY);
        return (s == null) ? "" : s;
    }

    public void setAnnotationText(String text)
    {
        put(TEXT_KEY, (text == null) ? "" : text);
        setModified();
    }

    protected static final String TEXT_KEY = "_annotation_text";

    private static final long serialVersionUID = 1L;
}
