/*
 * Holds a cell's display options: a header caption with text, colour, alignment, font, location
 * and timing, and a border with on/off state, width and colour. Both parts start null and are
 * filled in by callers. clone builds new THeader and TBorder objects from the current values, so
 * both parts must be set before it is called.
 */
package com.alvotro.ds;

import java.awt.Color;

/**
 *
 * @brief The class that describes cell appearance
 *
 */
public class Appearance {

    /**
     * Default header colour, parsed from a base-16 string into an RGB int.
     */
    public final static Color defColor = new Color(Integer.parseInt("555555", 16));

    public static class THeader {

        public String Text = "";
        public Color RGB = defColor;
        public String Align = "Center";
        public String FontFamily = "Times";
        public int FontSize = 18;
        public String Location = "Top";
        public String Timing = "None";

        public THeader(String Text, String Align, String FontFamily, int FontSize, Color RGB,
                       String Location, String Timing) {
            this.Text = Text;
            this.Align = Align;
            this.RGB = RGB;
            this.FontSize = FontSize;
            this.FontFamily = FontFamily;
            this.Location = Location;
            this.Timing = Timing;
        }

        /**
         * Align, FontFamily, Location and Timing keep their field defaults.
         */
        public THeader(String Text, int FontSize, Color RGB) {
            this.Text = Text;
            this.RGB = RGB;
            this.FontSize = FontSize;
        }

        public THeader(String Text) {
            this.Text = Text;
            this.RGB = defColor;
        }

        /**
         * Colour, font family and size keep their defaults: defColor, Times and 18.
         */
        public THeader(String Text, String Align, String Location) {
            this.Text = Text;
            this.Align = Align;
            this.Location = Location;
        }
    }

    public static class TBorder {

        public enum TState {On, Off}

        public TState State = TState.Off;
        public int Width = 0;
        public Color RGB = Color.BLACK;

        public TBorder(TState state, int width, Color rgb) {
            this.State = state;
            this.Width = width;
            this.RGB = rgb;
        }

        /**
         * Matches the field initialisers: the border is off, with zero width and black colour.
         */
        public TBorder( ) {
            State = TState.Off;
            Width = 0;
            RGB = Color.BLACK;
        }
    }

    public THeader Header = null;
    public TBorder Border = null;

    public Appearance clone() {

        Appearance copy = new Appearance();

        // The Color instances are shared with the original rather than copied, and a null Header
        // or Border throws NullPointerException here.
        copy.Header = new THeader(Header.Text, Header.Align, Header.FontFamily, Header.FontSize,
                               Header.RGB, Header.Location, Header.Timing);

        copy.Border = new TBorder(Border.State, Border.Width, Border.RGB);

        return copy;
    }

}
