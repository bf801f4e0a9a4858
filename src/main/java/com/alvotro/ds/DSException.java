/*
 * Checked exception family for the client. The base class carries a message and an optional cause,
 * and four nested subclasses tag XML, network, cell and protocol failures, so callers can catch
 * one kind or the base.
 */
package com.alvotro.ds;

public class DSException extends Exception
{
    public DSException( String message )
    {
        super( message );
    }

    public DSException( String message, Throwable cause )
    {
        super( message, cause );
    }

    static public class XMLError extends DSException
    {
        public XMLError( String message )
        {
            super( message );
        }
    }

    static public class NetError extends DSException
    {
        public NetError( String message )
        {
            super( message );
        }
    }

    static public class CellError extends DSException
    {
        public CellError( String message )
        {
            super( message );
        }
    }

    static public class ProtocolError extends DSException
    {
        public ProtocolError( String message )
        {
            super( message );
        }
    }
}
