/*
 * A Command that carries extra key, hint and tag strings; the label passed to Command is the value
 * argument.
 */
import javax.microedition.lcdui.Command;

final class LabeledCommand extends Command {
	private final String key;
	private final String hint;
	private final String tag;
	private final Runnable action;

	private LabeledCommand(String key, int type, int priority, String tag, String hint, String value, Runnable action) {
		super(value, type, priority);
		this.key = key;
		this.tag = tag;
		this.hint = hint;
		this.action = null;
	}

	public LabeledCommand(String key, int type, int priority, String tag, String hint, String value) {
		this(key, type, priority, tag, hint, value, null);
	}

	/**
	 * In this short form, the hint argument becomes the command's label, while key and the hint
	 * field stay null.
	 */
	public LabeledCommand(String tag, String hint, int type, int priority) {
		this(null, type, priority, tag, null, hint, null);
	}

	public final String getKey() {
		return key;
	}

	public final String getHint() {
		return hint;
	}

	public final String getTag() {
		return tag;
	}

	public final Runnable getAction() {
		return action;
	}
}
