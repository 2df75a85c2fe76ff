package edu.cyverix.utils;

import edu.cyverix.exception.GenericXcp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Settings of a program: named values, read from a properties file when one is given.
 * put() keeps a value and, when a file is set, writes the settings (values as text) to it;
 * putTransient() keeps a value for this run only.
 */
public class AppSettings
{
    public AppSettings()
    {
    }

    /** Reads the settings from the file if it exists; later put()s are saved to it. */
    public AppSettings(String fileName) throws IOException
    {
        _file = new File(fileName);
        if(_file.exists())
        {
            InputStream in = new FileInputStream(_file);
            try
            {
                Properties p = new Properties();
                p.load(in);
                _values.putAll(p);
            }
            finally
            {
                in.close();
            }
        }
    }

    public Object get(String key)
    {
        return(key == null ? null : _values.get(key));
    }

    /** The value, which must be set. */
    public Object getRequired(String key) throws GenericXcp
    {
        Object value = get(key);
        if(value == null) throw new GenericXcp("Required setting missing: " + key);
        return(value);
    }

    public synchronized void put(String key, Object value)
    {
        putTransient(key, value);
        _transientKeys.remove(key);
        if(_file != null) save();
    }

    public synchronized void putTransient(String key, Object value)
    {
        if(value == null) _values.remove(key);
        else
        {
            _values.put(key, value);
            _transientKeys.put(key, key);
        }
    }

    public synchronized void remove(String key)
    {
        put(key, null);
    }

    public Enumeration keys()
    {
        return(_values.keys());
    }

    /** Writes the values not put as transient, as text; a failure is printed. */
    public synchronized void save()
    {
        if(_file == null) return;
        Properties p = new Properties();
        Enumeration e = _values.keys();
        while(e.hasMoreElements())
        {
            Object k = e.nextElement();
            Object v = _values.get(k);
            if(!_transientKeys.containsKey(k)) p.put(String.valueOf(k), String.valueOf(v));
        }
        try
        {
            if(_file.getAbsoluteFile().getParentFile() != null) _file.getAbsoluteFile().getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(_file);
            try { p.store(out, null); } finally { out.close(); }
        }
        catch(IOException x)
        {
            System.out.println("AppSettings: cannot save " + _file + ": " + x);
        }
    }

    public File getFile()
    {
        return(_file);
    }

    protected Hashtable _values = new Hashtable();
    protected Hashtable _transientKeys = new Hashtable();
    protected File _file = null;
}
