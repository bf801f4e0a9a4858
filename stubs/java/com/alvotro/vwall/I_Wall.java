// Replacement for the wall model (com.alvotro.vwall is not served by any registry): tours, the
// saved state of a monitor, walls and layouts.
package com.alvotro.vwall;

import com.alvotro.VSDK.I_ParamData;
import com.alvotro.VSDK.SDKException;
import com.alvotro.VSDK.SDKType.SIDHolder;

import java.util.ArrayList;

public interface I_Wall {
  I_Layout read_layout(SIDHolder sid, int layoutid) throws SDKException;

  WallInfo[] get_wallmaps(SIDHolder sid) throws SDKException;

  /** A tour of sources in one cell of a monitor; delay in seconds, pos the current source. */
  abstract class TourInfo {
    public int monitorOBJID;
    public String cellID;
    public int delay;
    public int pos;
    public boolean started;

    public static class TourSrcInfo {
      public int srcid;
      public String option;
      public int presetid;
    }

    public abstract TourSrcInfo[] get_sources();

    public abstract void set_sourceInfo(int srcid, String option, int presetid);

    public abstract void remove_sources();

    public abstract I_ParamData.I_Param toParam();

    public abstract void fromParam(I_ParamData.I_Param p);
  }

  /** The state of a monitor and its cells, as listed to clients and saved in configurations. */
  abstract class MonitorInfo {
    public enum e_state { connected, disconnected, notlicensed }

    public int id;
    public String name;
    public String descr;
    public int hres;
    public int vres;
    public int statenum;
    public int cellcount;
    public e_state state_flag;

    public static class MonCell {
      public String cellid;
      public int x, y, w, h;
      public int sourceOBJID;
      public long arc_from, arc_to, arc_pos;
      public String streamState;
      public String scale;
      public int groupid;
      public int eventid;
      public String vncURL;
      public int analytics;
      public int streamnum;
      public int audioObjid;
      public int volume;
      public String webURL;
      public int refresh;
      public int bufferLength;
      public boolean rtpOverTCP;
      public int playTimeout;
      public boolean indication;
      public String text;
      public TourInfo tourInfo;
    }

    public abstract MonCell[] getCells();

    public abstract MonCell addCell(String cellid, int x, int y, int w, int h, int sourceOBJID,
        long arc_from, long arc_to, long arc_pos, String streamState, String scale, int groupid,
        int eventid, String vncURL, int analytics, int streamnum, int audioObjid, int volume,
        String webURL, int refresh, int bufferLength, boolean rtpOverTCP, int playTimeout,
        boolean indication);

    public abstract I_ParamData.I_Param toParam();
  }

  /** A wall: a grid of rows x cols positions, each maybe holding a monitor (0-based). */
  class WallInfo {
    public int id;
    public int rows;
    public int cols;
    public ArrayList<WallCell> cells = new ArrayList<WallCell>();

    public static class WallCell {
      public int row;
      public int col;
      public int monid;
      public MonitorInfo moninfo;
    }

    public WallInfo(int id) {
      this.id = id;
    }

    /** Adds a position, growing the grid to hold it. */
    public WallCell addCell(int row, int col, int monid, MonitorInfo moninfo) {
      WallCell c = new WallCell();
      c.row = row;
      c.col = col;
      c.monid = monid;
      c.moninfo = moninfo;
      cells.add(c);
      rows = Math.max(rows, row + 1);
      cols = Math.max(cols, col + 1);
      return c;
    }

    public WallCell getCellAt(int row, int col) {
      for (WallCell c : cells) {
        if (c.row == row && c.col == col) {
          return c;
        }
      }
      return null;
    }
  }

  /** A saved layout: the wall it was saved for and a saved monitor state per wall position. */
  interface I_Layout {
    int getWallID();

    WallInfo getWallInfo();
  }
}
