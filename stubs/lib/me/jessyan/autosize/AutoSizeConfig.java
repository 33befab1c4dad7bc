/*
 * Stand-in for AndroidAutoSize (not served by any registry here): only the members the app calls.
 * Holds the design width that AutoSize scales the screen's density to.
 */
package me.jessyan.autosize;

public final class AutoSizeConfig {
    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();

    private boolean log;
    private boolean baseOnWidth = true;
    private int designWidthInDp = 360;

    private AutoSizeConfig() {}

    public static AutoSizeConfig getInstance() { return INSTANCE; }

    public AutoSizeConfig setLog(boolean log) { this.log = log; return this; }

    public AutoSizeConfig setBaseOnWidth(boolean baseOnWidth) { this.baseOnWidth = baseOnWidth; return this; }

    public AutoSizeConfig setDesignWidthInDp(int designWidthInDp) { this.designWidthInDp = designWidthInDp; return this; }

    public boolean isLog() { return log; }

    public boolean isBaseOnWidth() { return baseOnWidth; }

    public int getDesignWidthInDp() { return designWidthInDp; }
}
