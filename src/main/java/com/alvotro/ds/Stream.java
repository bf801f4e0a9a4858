/*
 * Models one video stream: its URL, playback state, playback settings, archive time range and
 * optional input/output statistics. The constructors turn HTML-escaped ampersands in the URL back
 * into plain ones. They also pull start= and end= numbers out of the URL into From and To, and
 * Position defaults to From. empty() and isArchive() classify the stream, getDevId() and
 * hasAuthId() query the URL with the shared regexes, and merge() copies another stream's settings
 * into this one. All fields are public and mutable, so request encoders read and change them
 * directly.
 */
package com.alvotro.ds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Stream {
    
    /**
     * The constructors that take the state as a string resolve it with valueOf, so the name must
     * match one of these constants exactly, case included.
     */
    public enum TState
    {
        None, Play, Pause, Reload, Stop, Opening, Closing, Empty, Invalid, Destroyed;
    }
    
    /**
     * Statistic values are kept as the strings they arrive as; toString puts a percent sign after
     * Lost, e.g. "duration 10, fps 25, lost 0%".
     */
    public static class TStat
    {
        String Duration;
        String FPS;
        String Lost;
        public TStat(String aDuration, String aFPS, String aLost)
        {
            Duration = aDuration;
            FPS = aFPS;
            Lost = aLost;
        }
        public String toString()
        {
            return String.format("duration %s, fps %s, lost %s%%",
                        Duration, FPS, Lost);
        }
    };
    
    public static class TStatistics
    {
        TStat Input;
        TStat Output;
        public TStatistics(String aDuration_I, String aFPS_I, String aLost_I,
                String aDuration_O, String aFPS_O, String aLost_O)
        {
            Input = new TStat(aDuration_I, aFPS_I, aLost_I);
            Output = new TStat(aDuration_O, aFPS_O, aLost_O);
        }
        public String toString()
        {
            return String.format("input (%s) output (%s)", Input.toString(), Output.toString());
        }
    }
    
    public final static int DEFAULT_STREAMNUM = -1;
    public final static int DEFAULT_ANL_MODE = -1;
    
    /**
     * Each pattern is compiled once and shared by all instances; find() returns the first match
     * anywhere in the URL, and CASE_INSENSITIVE also accepts forms such as "START=" or "Dev=".
     */
    private static Pattern findArcFrom = Pattern.compile("start=(\\d+)", Pattern.CASE_INSENSITIVE);
    private static Pattern findArcTo = Pattern.compile("end=(\\d+)", Pattern.CASE_INSENSITIVE);
    private static Pattern findDevid = Pattern.compile("dev=(\\d+)", Pattern.CASE_INSENSITIVE);
    private static Pattern findAuthid = Pattern.compile("authorizationid=(\\w*)", Pattern.CASE_INSENSITIVE);

    //
    // convert urls such as: 
    //      rtsp://10.120.200.10/vod/?dev=1&amp;authorizationid=master
    // to:
    //      rtsp://10.120.200.10/vod/?dev=1&authorizationid=master
    //
    private String normalizeURL(String aURL)
    {
        if (aURL == null)
            return aURL;
        
        // This loops because a single pass can leave new entities: "&amp;amp;" becomes "&amp;" on
        // the first pass and "&" on the second.
        while (aURL.indexOf("&#38;") > 0 || aURL.indexOf("&amp;") > 0)
        {
            aURL = aURL.replaceAll("&#38;", "&");
            aURL = aURL.replaceAll("&amp;", "&");
        }
        
        return aURL;
    }
    
    /**
     * Leaves the stream in a state that empty() reports as true.
     */
    public void clear()
    {
        URL = "";
        State = TState.Empty;
    }
    
    /**
     * Any one of these conditions makes the stream empty, so a stream with a non-empty URL but
     * state None still counts as empty.
     */
    public boolean empty()
    {
        return URL == null 
               || URL.length() == 0
               
               || State == null
               || State == TState.Empty
               || State == TState.None
               || State == TState.Destroyed;
    }
    
    /**
     * Archive means a From greater than zero; From stays 0 for URLs without start=, which marks a
     * live stream.
     */
    public boolean isArchive()
    {
        return !empty() && From > 0;
    }
    
    public Stream(String aURL, TState aState)
    {
        URL = normalizeURL(aURL);
        State = aState;
        
        if (URL != null && URL.indexOf("start=") > 0)
        {
            Matcher m = findArcFrom.matcher(URL);
            if (m.find())
                From = Long.parseLong(m.group(1));

            m = findArcTo.matcher(URL);
            if (m.find())
                To = Long.parseLong(m.group(1));
        }
        
        // Starting Position at From means an archive stream built without an explicit position
        // plays from the start of its range.
        if (From > 0)
            Position = From;
    }
    
    /**
     * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
     * null.
     */
    public Stream(String aURL, String aState)
    {
        this(aURL, TState.valueOf(aState));
    }

    public Stream(String aURL, String aState, long aPos)
    {
        this(aURL, aState);

        // Set after the delegated constructor runs, so an explicit position overrides the one
        // taken from start=.
        Position = aPos;
    }
    
    public Stream(String aURL, String aState, long aPos, 
            int aVolume, int aBufferLength,
                    boolean aRTPOverTCP, int aPlayTimeout,
                            boolean aIndication)
    {
        // OpenTimeout is not a parameter here and keeps its field default of 10.
        this(aURL, aState);
        Position = aPos;
        Volume = aVolume;
        BufferLength = aBufferLength;
        RTPOverTCP = aRTPOverTCP;
        PlayTimeout = aPlayTimeout;
        Indication = aIndication;
    }

    /**
     * Unlike the constructor, this sets the range without touching the URL, so the URL's
     * start=/end= and From/To can disagree afterwards.
     */
    public void setArchiveParams(long from, long to, long pos)
    {
        this.Position = pos;
        this.From = from;
        this.To = to;
    }

    public String toString()
    {
        String aRet = String.format("URL %s", URL);
        
        // A negative PlayTimeout is left out; encodeStream uses the same >= 0 test when writing
        // the stream into a request.
        if (PlayTimeout >= 0)
            aRet += String.format(", PlayTimeout %s sec", PlayTimeout);

        if (State != null)
            aRet += String.format(", state %s", State);
        if (Statistics != null)
            aRet += ", statistics: " + Statistics;
        
        aRet += String.format(",timestamps: Pos (%d) From (%d) To (%d)", Position, From, To);
        return aRet;
    }

    /**
     * Example: for "...?dev=12&authorizationid=master" this returns "12"; a URL with no dev=
     * followed by digits gives null.
     */
    public String getDevId()
    {
        if (URL == null || URL.length() == 0)
            return null;

        Matcher m = findDevid.matcher(URL);
        if (m.find())
            return m.group(1);

        return null;
    }

    /**
     * Because \w* may match nothing, "authorizationid=&..." still matches with an empty group and
     * returns false; only a value of two or more word characters returns true.
     */
    public boolean hasAuthId()
    {
        if (URL == null || URL.length() == 0)
            return false;

        Matcher m = findAuthid.matcher(URL);
        if (m.find())
            return m.group(1).length()>1;

        return false;
    }

    /**
     * State and URL are taken only when the source has them, while every config and archive field
     * is overwritten unconditionally; Statistics is not copied.
     */
    public void merge(Stream aThat)
    {
        if (aThat == null)
            return;

        if (aThat.State != null)
            State = aThat.State;
        if (aThat.URL != null)
            URL = aThat.URL;

        OpenTimeout = aThat.OpenTimeout;
        PlayTimeout = aThat.PlayTimeout;
        BufferLength = aThat.BufferLength;
        RTPOverTCP = aThat.RTPOverTCP;
        Indication = aThat.Indication;
        Volume = aThat.Volume;

        Position = aThat.Position;
        From = aThat.From;
        To = aThat.To;
    }

    //
    // config
    //
    public int OpenTimeout = 10;
    public int PlayTimeout = 10;
    public int BufferLength = 0;
    public boolean RTPOverTCP = true;
    public boolean Indication = true;
    public int Volume = 0;
    
    //
    // status of stream
    //
    public TState State = null;
    public TStatistics Statistics = null;
    
    //
    // definition of stream
    //
    public String URL;

    /**
     * Equal to the default Volume, so a stream built without a volume is muted.
     */
    public final static int MUTE_SOUND = 0;

    //
    // archive stuff
    //
    public long Position = 0;

    // valid only for archive streams, 0 otherwise
    public long From = 0;
    public long To = 0;
}
