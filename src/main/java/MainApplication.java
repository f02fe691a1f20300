/*
 * Builds the screens once in startApp and then routes the commands it receives. The loading canvas
 * shows first and is linked to the card canvas, which it hands over to. The recipient and message
 * text boxes write their text back into the card canvas's fields on OK. startApp must run before
 * showLoadingText or any command, since both use the screens it creates.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the loading screen and the card screens, joins them and
 * shows the text boxes for the recipient and the message.
 */
public final class MainApplication extends MIDlet implements CommandListener {
    Display       display;
    LoadingCanvas loadingCanvas;
    CardCanvas    cardCanvas;
    TextBox       recipientBox, messageBox;
    Command       okCommand;

    public void startApp() {
        if(display != null)
            return; // resumed after a pause: the current screen shows again
        display       = Display.getDisplay(this);
        loadingCanvas = new LoadingCanvas(display);
        // The card canvas gets this MIDlet twice plus the loading canvas's gauge, and the loading
        // canvas is then pointed back at it, so both objects exist before either link is set.
        cardCanvas    = new CardCanvas(this, loadingCanvas.progressGauge, this);
        loadingCanvas.cardCanvas      = cardCanvas;
        loadingCanvas.nextDisplayable = cardCanvas;
        display.setCurrent(loadingCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void showLoadingText(String text) {
        loadingCanvas.message = text;
    }

    public void commandAction(Command command, Displayable displayable) {
        // Commands are told apart by identity, against CardCanvas's static commands and the latest
        // okCommand; any other command falls through unhandled.
        if(command == CardCanvas.actionCommand) {
            // a long load starts; the loading screen returns by itself
            display.setCurrent(loadingCanvas);
        } else if(command == CardCanvas.recipientCommand) {
            recipientBox = textBox(cardCanvas.strings[18], cardCanvas.recipient,
                                   TextField.PHONENUMBER);
            display.setCurrent(recipientBox);
        } else if(command == CardCanvas.messageCommand) {
            messageBox = textBox(cardCanvas.strings[19], cardCanvas.messageDraft,
                                 TextField.ANY);
            display.setCurrent(messageBox);
        } else if(command == CardCanvas.backCommand) {
            // Back from state 1 moves the card canvas to state 21 instead of ending the MIDlet.
            if(cardCanvas.screenState == 1) {
                // the exit box with the advert
                cardCanvas.screenState = 21;
            } else {
                destroyApp(true);
                notifyDestroyed();
            }
        } else if(command == okCommand) {
            // Only the two text boxes carry okCommand, so an OK not from the recipient box is
            // taken as the message box.
            if(displayable == recipientBox)
                cardCanvas.recipient = recipientBox.getString();
            else
                cardCanvas.messageDraft = messageBox.getString();
            display.setCurrent(cardCanvas);
        }
    }

    /**
     * Holds at most 160 characters; okCommand is replaced on every call, so only the box built
     * last carries the command commandAction matches.
     */
    private TextBox textBox(String title, String text, int constraints) {
        TextBox box = new TextBox(title, text, 160, constraints);
        okCommand = new Command(cardCanvas.strings[20], Command.OK, 1);
        box.addCommand(okCommand);
        box.setCommandListener(this);
        return box;
    }
}
