package javax.microedition.lcdui;

/**
 * Test helper: reads the commands a screen shows and presses one, as the phone's soft keys do.
 * It sits in this package because Displayable keeps its commands and listener package-private.
 */
public final class SoftKeys {
    public static Command find(Displayable screen, String label) {
        for (int i = 0; i < screen.getCommands().size(); i++) {
            Command command = (Command) screen.getCommands().elementAt(i);
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        return null;
    }

    public static void press(Displayable screen, String label) {
        Command command = find(screen, label);
        if (command == null) {
            throw new AssertionError(screen.getTitle() + " shows no " + label);
        }
        screen.getCommandListener().commandAction(command, screen);
    }
}
