package rs.lib.ui;

/**
 * A control around an optional content container, placed after paddingLeft; the panel takes
 * the content's size. doContentLayout() lays out anything else.
 */
public class Panel extends Control {
	public float paddingLeft;
	private final Container content;

	public Panel(Container content) {
		this.content = content;
		if (content != null) addChild(content);
	}

	public Container getContent() {
		return content;
	}

	@Override
	protected void doLayout() {
		if (content != null) {
			// Validate the content first, so its size is final before the panel copies it:
			// paddingLeft 8 and a content 100 wide give a width of 108.
			content.validate();
			content.setX(paddingLeft);
			setSize(paddingLeft + content.getWidth(), content.getHeight());
		}
		doContentLayout();
	}

	protected void doContentLayout() {
	}
}
