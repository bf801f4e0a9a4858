/*
 * Opens a TCP socket channel to a server on a background thread and passes each XML answer it
 * receives to an acknowledge sink. The constructor starts the connector thread. sendRequest waits
 * on the channel's monitor, which connect notifies once connected, and then writes the request as
 * UTF-8 XML. The reader splits incoming text on the closing command tag, turns each piece into an
 * Acknowledge and reports successes and failures through the sink. When reading stops, the channel
 * is closed, onDisconnect is called and the connection marks itself closed.
 */
package com.alvotro.ds.private_impl;

import com.alvotro.ds.Acknowledge;
import com.alvotro.ds.AcknowledgeSink;
import com.alvotro.ds.Controller;
import com.alvotro.ds.DSException;
import com.alvotro.ds.TreeNode;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.util.Scanner;

public class Connection
{
    private final String ServerHost;
    private final int    ServerPort;

    /**
     * Shared by the connector thread and callers of sendRequest; its monitor is used to wake
     * threads waiting for the connection.
     */
    private SocketChannel mSocketChannel;
    private Thread mThread;
    private Scanner mScanner;
    private AcknowledgeSink mAcknowledgeSink;
    /**
     * Volatile so that isClosed, called from any thread, sees the flag set by close.
     */
    private volatile boolean mClosed = false;
    /**
     * Serves as the socket timeout and as the longest time sendRequest waits for the connection to
     * come up.
     */
    public int TimeOutMillis;

    /**
     * Returns before the connection exists: connecting and reading run on the started thread, so
     * callers learn of success through onConnect or by calling sendRequest.
     */
    public Connection (final String serverHost, final int serverPort, final int timeOutMillis, AcknowledgeSink ac) throws IOException
    {
        this.ServerHost = serverHost;
        this.ServerPort = serverPort;
        this.mSocketChannel = SocketChannel. open ();
        this.mAcknowledgeSink = ac;
        this.TimeOutMillis = timeOutMillis;
        Controller.mLogger.info ("Connection: " + serverHost + ":" + serverPort +
                ", timeout " + TimeOutMillis + "ms");
        mThread = new Thread (new Runnable () {
            @Override
            public  void run ()
            {
                Connection.this.connect (serverHost, serverPort);
            }
        }, "Connector (" + serverHost + ")");
        mThread. start ();
    }

    /**
     * Interrupts the connector thread so its read loop stops at its next check. It then wakes any
     * sendRequest caller still waiting on the channel, so that caller rechecks at once instead of
     * waiting out the timeout.
     */
    public synchronized void close ()
    {
        Controller.mLogger.info ("Connection.close");
        if (mThread != null)
        {
            mThread. interrupt ();
        }
        mClosed = true;
        mThread = null;
            synchronized (mSocketChannel)
        {
            mSocketChannel.notify ();
        }
    }

    /**
     * Runs on the connector thread for the whole life of the connection: it connects, notifies
     * waiters and the sink, then reads until the input ends, a token is empty or the thread is
     * interrupted.
     */
    private void connect (final String serverHost, final int serverPort)
    {
        try
        {
            try
            {
                mSocketChannel.socket (). setSoTimeout (TimeOutMillis);
                Controller.mLogger.info ("connect to: " + serverHost + ":" + serverPort +
                                ", timeout " + TimeOutMillis + "ms");
                mSocketChannel.connect (new InetSocketAddress (serverHost, serverPort));
                Controller.mLogger.info ("connect: mSocketChannel " + mSocketChannel);
                // Wakes sendRequest callers that found the channel not yet connected.
                synchronized (mSocketChannel)
                {
                    mSocketChannel.notify ();
                }
                mAcknowledgeSink. onConnect ();
                mScanner = new Scanner (mSocketChannel, "UTF-8");
                // Each token is one command's text up to, but not including, its closing tag,
                // which is appended back below.
                mScanner. useDelimiter ("</DSCMD>");
                while (!Thread. currentThread (). isInterrupted ()  &&  mScanner. hasNext ())
                {
                    String data = mScanner. next ();
                    if (data. length () > 0)
                    {
                        data += "</DSCMD>";
                        // If a token holds two "<DSCMD" openings, the delimiter only closed the
                        // inner element. A second closing tag is appended, and the next token, the
                        // text between the two closing tags, is read and dropped.
                        if (data. indexOf ("<DSCMD") < data. lastIndexOf ("<DSCMD"))
                        {
                            data += "</DSCMD>";
                            mScanner. next ();
                        }
                    } else
                    {
                        // An empty token ends the read loop as if the stream had closed.
                        break;
                    }
                    try
                {
                    // A failed answer is logged and still handed to the sink, so the sink sees
                    // failures too; any other error is logged and reading goes on with the next
                    // token.
                    processData (data);
                } catch (final Acknowledge. Failure failure)
                {
                    Controller.mLogger.error (
                            serverHost + ": Command Failure! Server answer -> " + failure. ServerAnswer. Message);
                    mAcknowledgeSink. onReceive (failure. ServerAnswer);
                } catch (final Exception e)
                {
                    StringWriter sw = new StringWriter ();
                    e. printStackTrace (new PrintWriter (sw));
                    Controller.mLogger.error (serverHost + ": Exception: " + e + "\n" + sw);
                }
            }
            } finally
            {
                Controller.mLogger.info (serverHost + ": mSocketChannel.close: Thread.currentThread ().isInterrupted ()=" + Thread. currentThread (). isInterrupted ());
                // Runs however the read loop ended, so the socket is closed before the outer
                // handler logs any exception.
                mSocketChannel. close ();
            }
        } catch (final Exception e)
        {
            StringWriter sw = new StringWriter ();
            e. printStackTrace (new PrintWriter (sw));
            Controller.mLogger.error (serverHost + ": Exception: " + e + "\n" + sw);
        }
        // Reached even when connecting threw, so the sink always gets onDisconnect after the
        // thread starts.
        mAcknowledgeSink. onDisconnect ();
        close ();
    }

    /**
     * Strips one leading line break left over after the previous delimiter and parses the XML into
     * an Acknowledge. Unsuccessful answers are thrown as Acknowledge.Failure for connect to
     * report; successful ones go to the sink.
     */
    private void processData (final String data)  throws DSException
    {
        TreeNode root = TreeNode. importFromString (data.replaceFirst ("^(\r\n|\n)", ""));
        final Acknowledge ack = new Acknowledge (root);
        if (ack == null)
        {
            throw new DSException. ProtocolError ("Empty answer");
        } else if (!ack.Succeed)
        {
            throw new Acknowledge. Failure (ack);
        }
        mAcknowledgeSink. onReceive (ack);
    }

    /**
     * Waits at most TimeOutMillis for the connector thread, or less if connect or close notifies
     * sooner. If the channel is still unconnected it throws NetError; otherwise it writes an XML
     * declaration followed by the exported request.
     */
    public void sendRequest (final TreeNode request)
            throws InterruptedException, IOException, DSException
    {
        if (!mSocketChannel.isConnected ())
        {
            synchronized (mSocketChannel)
            {
                mSocketChannel. wait (TimeOutMillis);
            }
        }
        if (!mSocketChannel.isConnected ())
        {
            throw new DSException. NetError ("Could not connect to " + ServerHost + ":" + ServerPort);
        }
        String requestString = "<?xml version=\"1.0\" ?>" + request.exportToXML ();
        final OutputStream out = Channels. newOutputStream (mSocketChannel);
        out. write (requestString. getBytes ("UTF8"));
        out. flush ();
        // QUERY requests are sent without being logged.
        if (!request.attrByName ("REQUEST").Value.equalsIgnoreCase ("QUERY"))
        {
            Controller.mLogger.info ("Connection -> sendRequest : " + request. attrByName ("REQUEST").Value);
            Controller.mLogger.debug ("sendRequest:\n" + request.exportToXML ());
        }
    }

    public boolean isClosed ()
    {
        return mClosed;
    }
}
