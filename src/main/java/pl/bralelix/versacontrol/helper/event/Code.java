/*
 * Immutable holder for one event definition built by EventCodeProvider: numeric code, restore
 * flag, type index for colouring and the component number EventDetails uses to pick labels.
 */
package pl.bralelix.versacontrol.helper.event;

public class Code {
	
	private int code;
	private boolean restore;
	private int type;
	private int component;
	
	public Code(int code, boolean restore, int type, int component) {
		super();
		this.code = code;
		this.restore = restore;
		this.type = type;
		this.component = component;
	}

	public int getCode() {
		return code;
	}

	public boolean getRestore() {
		return restore;
	}

	public int getType() {
		return type;
	}
	
	public int getComponent() {
		return component;
	}
	
}
