/*
 * A Callback that adds its command to the owner when opened and reports errors through
 * owner.showError; closing does nothing.
 */
import javax.microedition.lcdui.Command;

final class CommandAction implements Callback {
	private final AppHelper owner;
	private final Command command;

	public CommandAction(AppHelper owner, Command command) {
		this.owner = owner;
		this.command = command;
	}

	public final void onOpen() {
		owner.addCommand(command);
	}

	public final void onClose() {
	}

	public final void onError(Exception e) {
		owner.showError(e);
	}
}
