package edu.cyverix.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One connection between a client and a service. Lines and objects are read straight from the
 * socket without read-ahead, so a service handed this helper can go on reading raw bytes from
 * getSocket().getInputStream().
 */
public class CommHelper
{
    public CommHelper(Socket socket)
    {
        _socket = socket;
    }

    public Socket getSocket()
    {
        return _socket;
    }

    /** Sends one line (UTF-8, ended by '\n'). */
    public void sendLine(String line) throws IOException
    {
        OutputStream out = _socket.getOutputStream();
        out.write((line + "\n").getBytes("UTF-8"));
        out.flush();
    }

    /** Reads one line byte by byte; null at the end of the stream. */
    public String receiveLine() throws IOException
    {
        InputStream in = _socket.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n')
            buf.write(b);
        if (b == -1 && buf.size() == 0)
            return null;
        String line = buf.toString("UTF-8");
        if (line.endsWith("\r"))
            line = line.substring(0, line.length() - 1);
        return line;
    }

    /** Sends one serialized object (each object carries its own stream header). */
    public void sendObject(Object obj) throws IOException
    {
        OutputStream out = new BufferedOutputStream(new FilterOutputStream(_socket.getOutputStream()) {
            public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
            public void close() throws IOException { flush(); }
        }, 8192);
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(obj);
        oos.flush();
    }

    /** Reads one object written by sendObject. */
    public Object receiveObject() throws IOException, ClassNotFoundException
    {
        ObjectInputStream ois = new ObjectInputStream(_socket.getInputStream());
        return ois.readObject();
    }

    public void closeConnection()
    {
        try {
            _socket.close();
        }
        catch (IOException e) {
        }
    }

    private Socket _socket;
}
