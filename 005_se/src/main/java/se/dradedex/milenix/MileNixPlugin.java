package se.dradedex.milenix;

/**
 * A plugin of the program. It is initialized once the main window is up and may add menu items,
 * tool bar buttons and import actions through the context.
 */
public interface MileNixPlugin {

    void init(PluginContext context);

    /**
     * Called when the program is about to end.
     *
     * @return false to keep the program from ending
     */
    boolean onExit();
}
